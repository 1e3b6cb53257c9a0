/*
 * Adapts the Version contract to the FAdsAdmob mediation SDK by forwarding each call to a static
 * FAdsAdmob method. Query methods check FadsProxyMediationSupport.isV4mediationSupport() first and
 * return a fixed fallback ("", false or -1) when it is off. Most commands instead wrap the call in
 * a try/catch on Throwable and only log failures under PROXY_TAG. Callbacks flow back the other
 * way: intFAdsDelegates stores a FadsProxyDelegate and registers fAdsAdmobMediationListener, whose
 * handlers pass each event to that delegate through safeCallSDK or send it straight to
 * FAdsProxyAnalytics.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.admobmediation.FAdsAdmob;
import com.almedex.admobmediation.FAdsAdmobMediationListener;
import com.almedex.fadscontroler.analytics.FAdsProxyAnalytics;

import java.util.HashMap;

public class V4Version extends Version {

    /**
     * Target of the listener's delegate-bound callbacks; while it is null those callbacks are
     * dropped. It is public and mutable, so it can also change outside intFAdsDelegates.
     */
    @Nullable
    public FadsProxyDelegate fadsProxyDelegate = null;

    @Override
    public int getVersion() {
        return FadsProxyValuesKt.ADMOB_MEDIATION;
    }

    @Override
    public void fAdsProxySetLog(boolean value) {
        // Catching Throwable covers Errors as well as Exceptions; the failure is logged with its
        // localized message and the method returns normally. The other try blocks in this class
        // follow the same pattern.
        try {
            FAdsAdmob.setLog(value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxySetLog error: " + e.getLocalizedMessage());
        }
    }


    public String fAdsProxyGetLogStackTrace() {
        // With support off the SDK is not called and an empty string is returned. There is no
        // try/catch here, so an exception from getLogStackTrace reaches the caller.
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.getLogStackTrace();
        }
        return "";
    }

    public void fAdsProxyEnableCustomAdRevenueReporting(boolean value) {
        return;
    }

    public void fAdsProxyEnableCustomNetworkAdRevenueReporting(boolean value) {
        return;
    }


    public String fAdsProxyGetConnectionType(Activity activity) {
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.getConnectionName(activity);
        }
        return "";
    }


    public boolean fAdsProxyIsTablet(Activity activity) {
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.isTabletScreen(activity);
        }
        return false;
    }


    public void fAdsProxySetIsTablet(boolean value) {
        try {
            FAdsAdmob.setTablet(value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxySetIsTablet error: " + e.getLocalizedMessage());
        }
    }


    public void fAdsProxySetCCPA(Activity activity, boolean isApply, boolean isOptOut) {
        try {
            FAdsAdmob.setCCPA(activity, isApply, isOptOut);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxySetCCPA error: " + e.getLocalizedMessage());
        }
    }


    public void fAdsProxyGrantConsent(Activity activity, boolean value) {
        try {
            FAdsAdmob.grantConsent(activity, value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyGrantConsent error: " + e.getLocalizedMessage());
        }
    }


    public void fAdsProxyEnableBanner(Activity activity, boolean value) {
        try {
            FAdsAdmob.fadsEnableBanner(activity, value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyEnableBanner error: " + e.getLocalizedMessage());
        }
    }


    public void fAdsProxyBannerShow(Activity activity, String adUnit, String bannerPosition) {
        try {
            FAdsAdmob.bannerShow(activity, adUnit, bannerPosition);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyBannerShow error: " + e.getLocalizedMessage());
        }
    }

    public void fAdsProxyBannerHide() {
        try {
            FAdsAdmob.bannerHide();
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyBannerHide error: " + e.getLocalizedMessage());
        }
    }

    public void fAdsProxyEnableInterstitial(Activity activity, boolean value) {
        try {
            FAdsAdmob.fadsEnableInterstitial(activity, value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyEnableInterstitial error: " + e.getLocalizedMessage());
        }
    }


    public int fAdsProxyInterstitialReadyState(String adUnit) {
        // Returns -1 without asking the SDK when support is off; otherwise the value comes
        // straight from interstitialReadyStatus.
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.interstitialReadyStatus();
        }
        return -1;
    }


    public void fAdsProxyInterstitialShow(String adUnit, String value) {
        try {
            FAdsAdmob.interstitialShow(adUnit, value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyInterstitialShow error: " + e.getLocalizedMessage());
        }
    }

    public void fAdsProxyEnableRewarded(Activity activity, boolean value) {
        try {
            FAdsAdmob.fadsEnableRewarded(activity, value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyEnableRewarded error: " + e.getLocalizedMessage());
        }
    }


    public int fAdsProxyRewardedReadyState() {
        // Same scheme as the interstitial check: -1 when support is off, the SDK's rewarded status
        // otherwise.
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.rewardedReadyStatus();
        }
        return -1;
    }


    public void fAdsProxyRewardedShow(String adUnit, String value) {
        try {
            FAdsAdmob.rewardedShow(adUnit, value);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxyRewardedShow error: " + e.getLocalizedMessage());
        }
    }


    public void fAdsProxySetUserId(String userId) {
        try {
            FAdsAdmob.fadsSetUserId(userId);
        } catch (Throwable e) {
            Log.e(PROXY_TAG, "fAdsProxySetUserId error: " + e.getLocalizedMessage());
        }
    }


    /**
     * The delegate is stored before the listener is registered, so a callback that fires during or
     * right after setListener already finds it. A null delegate still registers the listener, and
     * its events are then discarded by safeCallSDK. Without mediation support only the field
     * changes.
     */
    public void intFAdsDelegates(@Nullable FadsProxyDelegate delegate) {
        fadsProxyDelegate = delegate;
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            FAdsAdmob.setListener(fAdsAdmobMediationListener);
        }
    }

    public int fAdsApplyBannerHeight(Activity activity) {
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.fAdsApplyBannerHeight(activity);
        }
        // Fallback height when support is off: 90 if fAdsProxyIsTablet reports a tablet, otherwise
        // 50.
        return fAdsProxyIsTablet(activity) ? 90 : 50;
    }


    public boolean fAdsIsBannerAdaptive() {
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return FAdsAdmob.fAdsIsBannerAdaptive();
        }
        return false;
    }


    public boolean fadsSDKIsInit() {
        // Unlike the guarded getters, this has no support check or try/catch, so any SDK failure
        // propagates to the caller.
        return FAdsAdmob.isInit();
    }

    public void fAdsProxySetDayFromInstall(Activity activity, int dayFromInstall) {
        // Forwards only the day count, directly, with no support check or try/catch.
        FAdsAdmob.fadsSetDayFromInstall(dayFromInstall);
    }


    public String getModuleVersion() {
        // A fixed module version string is reported only when mediation support is present;
        // otherwise it is empty.
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            return "1.1.5";
        }
        return "";
    }


    public void fadsApplyBannerBackground(int color) {
        // With support off the colour is not applied and nothing else happens.
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            FAdsAdmob.fadsApplyBannerBackground(color);
        }
    }


    public double getLTVRevenue(Activity activity) {
        // Reads the LTV revenue straight from FAdsAdmob with no guard, so SDK failures propagate.
        double result = FAdsAdmob.getLTVRevenue(activity);
        return result;
    }

    public final void safeCallSDK(final FadsProxy.SafeCallFunction<FadsProxyDelegate> f) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if the field is reassigned meanwhile. With no delegate, f never runs.
        // Every delegate-bound handler in the listener below goes through here.
        FadsProxyDelegate delegate = this.fadsProxyDelegate;
        if (delegate != null) {
            f.run(delegate);
        }
    }

    /**
     * Single listener instance that intFAdsDelegates registers with FAdsAdmob. As an anonymous
     * inner class it captures this V4Version, so its handlers always read the current
     * fadsProxyDelegate.
     */
    public final FAdsAdmobMediationListener fAdsAdmobMediationListener = new FAdsAdmobMediationListener() {
        @Override
        public void FAdsAdMobInitialized() {}
        @Override
        public void FAdsBannerPosition(@NonNull View view, int adWidth, int adHeight) {
            // Adds the FadsProxy.isBannerOnTop() value, read when the callback fires, to the view
            // and size the SDK reports.
            safeCallSDK(v -> v.FAdsBannerPosition(view, adWidth, adHeight, FadsProxy.isBannerOnTop()));

        }

        @Override
        public void FAdsEvent(String eventType, HashMap<String, String> eventSK, int level) {
            // The raw map is passed through safeTransformMapEvents together with its event type
            // before it reaches the delegate.
            safeCallSDK(v -> v.FAdsEvent(eventType, FadsProxyObjectExtensionsKt.safeTransformMapEvents(eventType, eventSK), level));
        }

        @Override
        public void FAdsEventImmediately(String eventType, HashMap<String, String> eventSK, int level) {
            // Bypasses the delegate, so these events are logged even when none is set.
            // initializeAnalytics is called with the current activity reference on every such
            // event, ahead of the Firebase log.
            FAdsProxyAnalytics.Companion.initializeAnalytics(FadsProxy.activityWeakReference());
            FAdsProxyAnalytics.Companion.firebaseLogEvent(eventType, FadsProxyObjectExtensionsKt.safeTransformMapEvents(eventType, eventSK));
        }

        @Override
        public void FAdsShouldReward() {
            safeCallSDK(v -> v.FAdsShouldReward());
        }

        @Override
        public void FAdsStartedFullscreen() {
            safeCallSDK(v -> v.FAdsStartedFullscreen());
        }

        @Override
        public void FAdsEndedFullscreen() {
            safeCallSDK(v -> v.FAdsEndedFullscreen());
        }

        @Override
        public void FAdsAdjustReporting(double value, String currency, String eventName, String eventJson) {
            safeCallSDK(v -> v.FAdsAdjustReporting(value, currency, eventName, eventJson));
        }

        @Override
        public void FAdsOnUpdateLTVRevenue(double value) {
            safeCallSDK(v -> v.FAdsOnUpdateLTVRevenue(value));
        }

        @Override
        public void FAdsInterstitialReportingOverThreshold() {
            safeCallSDK(v -> v.FAdsInterstitialReportingOverThreshold());
        }

        @Override
        public void FAdsEventImmediatelyAdjust(String eventType, HashMap<String, String> eventSK, int level) {
            // Also bypasses the delegate, but hands eventSK to adjustLogEvent as it is, without
            // safeTransformMapEvents.
            FAdsProxyAnalytics.Companion.adjustLogEvent(eventType, eventSK);
        }
    };

    @Override
    public void setAdjustInitialized(boolean switchValue) {
        // Like setAdjustEventToken below, this does nothing without support and is not wrapped in
        // try/catch.
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            FAdsAdmob.setAdjustInitialized(switchValue);
        }
    }

    @Override
    public void setAdjustEventToken(String eventType, String token) {
        if (FadsProxyMediationSupport.isV4mediationSupport()) {
            FAdsAdmob.setAdjustEventToken(eventType, token);
        }
    }

}
