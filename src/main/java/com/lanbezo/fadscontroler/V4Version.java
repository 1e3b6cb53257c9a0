/*
 * Adapts the Version contract onto the static FAdsAdmob API as version 4, and also turns library
 * callbacks into calls on a stored FadsProxyDelegate. setDelegate keeps the delegate and registers
 * admobMediationListener with FAdsAdmob. Each callback then goes through runOnDelegate, which
 * drops it while no delegate is set. Two event callbacks skip the delegate and log straight to
 * analytics. The other methods follow the pattern of V3Version: support-gated queries with fixed
 * defaults, and try/catch-wrapped actions that log under Proxy_android.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lanbezo.admobmediation.FAdsAdmob;
import com.lanbezo.admobmediation.FAdsAdmobMediationListener;
import com.lanbezo.fadscontroler.analytics.FAdsProxyAnalytics;

import java.util.HashMap;

public class V4Version extends Version {
    /**
     * Target of every forwarded callback; null until setDelegate runs, and written there even when
     * v4 is unsupported.
     */
    public FadsProxyDelegate delegate = null;

    /**
     * Reads delegate once into a local, so the null check and the call use the same object even if
     * setDelegate replaces or clears the field in between. With no delegate the callback is
     * discarded, not queued.
     */
    public final void runOnDelegate(FadsProxy.SafeCallFunction<FadsProxyDelegate> fn) {
        FadsProxyDelegate current = delegate;
        if (current != null) {
            fn.run(current);
        }
    }

    /**
     * Bridge registered with FAdsAdmob in setDelegate; it is created once per instance, so
     * registering again hands the library the same object.
     */
    public final FAdsAdmobMediationListener admobMediationListener = new FAdsAdmobMediationListener() {
        @Override
        public void FAdsAdjustReporting(double value, String currency, String eventId, String eventToken) {
            runOnDelegate((d) -> d.FAdsAdjustReporting(value, currency, eventId, eventToken));
        }

        @Override
        public void FAdsBannerPosition(View bannerView, int bannerWidth, int bannerHeight) {
            // Adds FadsProxy.isBannerOnTop() to the library's view, width and height, so the
            // delegate gets the current top/bottom setting in the same call.
            runOnDelegate((d) -> d.FAdsBannerPosition(bannerView, bannerWidth, bannerHeight, FadsProxy.isBannerOnTop()));
        }

        @Override
        public void FAdsEndedFullscreen() {
            runOnDelegate(FadsProxyDelegate::FAdsEndedFullscreen);
        }

        @Override
        public void FAdsEvent(String event, HashMap eventObject, int flag) {
            // Converts the raw map with buildEventParams, passing false, before the delegate sees
            // it; flag is passed through untouched.
            runOnDelegate((d) -> d.FAdsEvent(event, FadsProxyObjectExtensionsKt.buildEventParams(event, eventObject, false), flag));
        }

        @Override
        public void FAdsEventImmediately(String event, HashMap eventObject, int flag) {
            // Bypasses the delegate: Firebase analytics is initialised from the activity weak
            // reference on every call before logging. Params are built with true instead of false
            // as in FAdsEvent, and flag is not used.
            FAdsProxyAnalytics.Companion.initFirebaseAnalytics(FadsProxy.activityWeakReference());
            FAdsProxyAnalytics.Companion.logFirebaseEvent(event, FadsProxyObjectExtensionsKt.buildEventParams(event, eventObject, true));
        }

        @Override
        public void FAdsEventImmediatelyAdjust(String event, HashMap eventObject, int flag) {
            // Sends the raw map, not built params, straight to Adjust logging, again ignoring flag
            // and any delegate.
            FAdsProxyAnalytics.Companion.logAdjustEvent(event, eventObject);
        }

        @Override
        public void FAdsInterstitialReportingOverThreshold() {
            runOnDelegate(FadsProxyDelegate::FAdsInterstitialReportingOverThreshold);
        }

        @Override
        public void FAdsOnUpdateLTVRevenue(double ltvRevenue) {
            runOnDelegate((d) -> d.FAdsOnUpdateLTVRevenue(ltvRevenue));
        }

        @Override
        public void FAdsShouldReward() {
            runOnDelegate(FadsProxyDelegate::FAdsShouldReward);
        }

        @Override
        public void FAdsStartedFullscreen() {
            runOnDelegate(FadsProxyDelegate::FAdsStartedFullscreen);
        }

        @Override
        public void FAdsAdMobInitialized() {

        }
    };

    @Override
    public void setDelegate(FadsProxyDelegate delegate) {
        this.delegate = delegate;

        if (FadsProxyMediationSupport.isV4Supported()){
            FAdsAdmob.setListener(admobMediationListener);
        }
    }

    @Override
    public void setAdContent(String contentUrl, String... neighboringContentUrls) {
        if(FadsProxyMediationSupport.isV4Supported()){
            FAdsAdmob.setAdContent(contentUrl, neighboringContentUrls);
        }
    }

    @Override
    public void setAdjustEventToken(String eventName, String eventToken) {
        if(FadsProxyMediationSupport.isV4Supported()){
            FAdsAdmob.setAdjustEventToken(eventName, eventToken);
        }
    }

    @Override
    public void setAdjustInitialized(boolean adjustInit) {
        if(FadsProxyMediationSupport.isV4Supported()){
            FAdsAdmob.setAdjustInitialized(adjustInit);
        }
    }

    @Override
    public int getBannerHeight(Activity activity, double coef) {
        if (FadsProxyMediationSupport.isV4Supported()) {
            return FAdsAdmob.fAdsApplyBannerHeight(activity, coef);
        } else {
            return isTablet(activity) ? 90 : 50;
        }
    }

    @Override
    public boolean isBannerAdaptive() {
        if (FadsProxyMediationSupport.isV4Supported()) {
            return FAdsAdmob.fAdsIsBannerAdaptive();
        }
        return false;
    }

    @Override
    public void hideBanner() {
        try {
            FAdsAdmob.bannerHide();
        } catch (Throwable e) {
            Log.e("Proxy_android", "hideBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void showBanner(Activity activity, String bannerId, String placement) {
        try {
            FAdsAdmob.bannerShow(activity, bannerId, placement);
        } catch (Throwable e) {
            Log.e("Proxy_android", "showBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void enableBanner(Activity activity, boolean enable) {
        try {
            FAdsAdmob.fadsEnableBanner(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "enableBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setBannerFlag(boolean enable) {

    }

    @Override
    public void setInterstitialFlag(boolean enable) {

    }

    @Override
    public void enableInterstitial(Activity activity, boolean enable) {
        try {
            FAdsAdmob.fadsEnableInterstitial(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "enableInterstitial error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void enableRewarded(Activity activity, boolean enable) {
        try {
            FAdsAdmob.fadsEnableRewarded(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "enableRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String getConnectionName(Activity activity) {
        if(FadsProxyMediationSupport.isV4Supported()){
            return FAdsAdmob.getConnectionName(activity);
        } else {
            return "";
        }
    }

    @Override
    public String getLogStackTrace() {
        if(FadsProxyMediationSupport.isV4Supported()){
            return FAdsAdmob.getLogStackTrace();
        } else {
            return "";
        }
    }

    @Override
    public void grantConsent(Activity activity, boolean grant) {
        try {
            FAdsAdmob.grantConsent(activity, grant);
        } catch (Throwable e) {
            Log.e("Proxy_android", "grantConsent error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int getInterstitialReadyStatus(String interstitialId) {
        if (FadsProxyMediationSupport.isV4Supported()) {
            return FAdsAdmob.interstitialReadyStatus();
        } else {
            return -1;
        }
    }

    @Override
    public void showInterstitial(String interstitialId, String placement) {
        try {
            FAdsAdmob.interstitialShow(interstitialId, placement);
        } catch (Throwable e) {
            Log.e("Proxy_android", "showInterstitial error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isTablet(Activity activity) {
        if(FadsProxyMediationSupport.isV4Supported()){
            return FAdsAdmob.isTabletScreen(activity);
        } else {
            return false;
        }
    }

    @Override
    public int getRewardedReadyStatus() {
        if (FadsProxyMediationSupport.isV4Supported()) {
            return FAdsAdmob.rewardedReadyStatus();
        } else {
            return -1;
        }
    }

    @Override
    public void showRewarded(String rewardedId, String placement) {
        try {
            FAdsAdmob.rewardedShow(rewardedId, placement);
        } catch (Throwable e) {
            Log.e("Proxy_android", "showRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setCcpa(Activity activity, boolean businessCase, boolean state) {
        try {
            FAdsAdmob.setCCPA(activity, businessCase, state);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setCcpa error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setDayFromInstall(Activity activity, int day) {
        FAdsAdmob.fadsSetDayFromInstall(day);
    }

    @Override
    public void setTablet(boolean tablet) {
        try {
            FAdsAdmob.setTablet(tablet);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setTablet error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setLog(boolean enable) {
        try {
            FAdsAdmob.setLog(enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setLog error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            FAdsAdmob.fadsSetUserId(userId);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setUserId error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setBannerBackground(int color) {
        if (FadsProxyMediationSupport.isV4Supported()){
            FAdsAdmob.fadsApplyBannerBackground(color);
        }
    }

    @Override
    public boolean isInit() {
        return FAdsAdmob.isInit();
    }

    @Override
    public double getLtvRevenue(Activity activity) {
        return FAdsAdmob.getLTVRevenue(activity);
    }

    @Override
    public int getVersion() {
        return 4;
    }
}
