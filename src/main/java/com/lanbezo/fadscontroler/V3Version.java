/*
 * Adapts the abstract Version contract onto the static FAdsApplovinMax API and reports itself as
 * version 3. Calls take one of two paths. Queries and configuration setters first ask
 * FadsProxyMediationSupport.isV3Supported(); when it says no, they return a fixed default (false,
 * -1, an empty string or a 50 height) or do nothing. Show, hide, enable and consent calls go
 * straight to the library inside a try/catch that logs under the tag Proxy_android. No state is
 * held here; every value lives in FAdsApplovinMax.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;
import android.util.Log;

import com.lanbezo.applovinmax.FAdsApplovinMax;

public class V3Version extends Version {
    @Override
    public void setDelegate(FadsProxyDelegate delegate) {
        if (FadsProxyMediationSupport.isV3Supported()){
            FAdsApplovinMax.setListener(FadsProxy.fAdsApplovinMaxListener);
        }
    }

    @Override
    public void setAdContent(String contentUrl, String... neighboringContentUrls) {
        if(FadsProxyMediationSupport.isV3Supported()){
            FAdsApplovinMax.setAdContent(contentUrl, neighboringContentUrls);
        }
    }

    @Override
    public void setAdjustEventToken(String eventName, String eventToken) {
        if(FadsProxyMediationSupport.isV3Supported()){
            FAdsApplovinMax.setAdjustEventToken(eventName, eventToken);
        }
    }

    @Override
    public void setAdjustInitialized(boolean adjustInit) {
        if(FadsProxyMediationSupport.isV3Supported()){
            FAdsApplovinMax.setAdjustInitialized(adjustInit);
        }
    }

    @Override
    public int getBannerHeight(Activity activity, double coef) {
        if (FadsProxyMediationSupport.isV3Supported()) {
            return FAdsApplovinMax.fAdsApplyBannerHeight(activity, coef);
        } else {
            return isTablet(activity) ? 90 : 50;
        }
    }

    @Override
    public boolean isBannerAdaptive() {
        if (FadsProxyMediationSupport.isV3Supported()) {
            return FAdsApplovinMax.fAdsIsBannerAdaptive();
        }
        return false;
    }

    @Override
    public void hideBanner() {
        try {
            FAdsApplovinMax.bannerHide();
        } catch (Throwable e) {
            Log.e("Proxy_android", "hideBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void showBanner(Activity activity, String bannerId, String placement) {
        try {
            FAdsApplovinMax.bannerShow(activity, bannerId, placement);
        } catch (Throwable e) {
            Log.e("Proxy_android", "showBanner error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void enableBanner(Activity activity, boolean enable) {
        try {
            FAdsApplovinMax.fadsEnableBanner(activity, enable);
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
            FAdsApplovinMax.fadsEnableInterstitial(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "enableInterstitial error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void enableRewarded(Activity activity, boolean enable) {
        try {
            FAdsApplovinMax.fadsEnableRewarded(activity, enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "enableRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String getConnectionName(Activity activity) {
        if(FadsProxyMediationSupport.isV3Supported()){
            return FAdsApplovinMax.getConnectionName(activity);
        } else {
            return "";
        }
    }

    @Override
    public String getLogStackTrace() {
        if(FadsProxyMediationSupport.isV3Supported()){
            return FAdsApplovinMax.getLogStackTrace();
        } else {
            return "";
        }
    }

    @Override
    public void grantConsent(Activity activity, boolean grant) {
        try {
            FAdsApplovinMax.grantConsent(activity, grant);
        } catch (Throwable e) {
            Log.e("Proxy_android", "grantConsent error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public int getInterstitialReadyStatus(String interstitialId) {
        if (FadsProxyMediationSupport.isV3Supported()) {
            return FAdsApplovinMax.interstitialReadyStatus(interstitialId);
        } else {
            return -1;
        }
    }

    @Override
    public void showInterstitial(String interstitialId, String placement) {
        try {
            FAdsApplovinMax.interstitialShow(interstitialId, placement);
        } catch (Throwable e) {
            Log.e("Proxy_android", "showInterstitial error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isTablet(Activity activity) {
        if(FadsProxyMediationSupport.isV3Supported()){
            return FAdsApplovinMax.isTablet(activity);
        } else {
            return false;
        }
    }

    @Override
    public int getRewardedReadyStatus() {
        if (FadsProxyMediationSupport.isV3Supported()) {
            return FAdsApplovinMax.rewardedReadyStatus();
        } else {
            return -1;
        }
    }

    @Override
    public void showRewarded(String rewardedId, String placement) {
        try {
            FAdsApplovinMax.rewardedShow(rewardedId, placement);
        } catch (Throwable e) {
            Log.e("Proxy_android", "showRewarded error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setCcpa(Activity activity, boolean businessCase, boolean state) {
        try {
            FAdsApplovinMax.setCCPA(activity, businessCase, state);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setCcpa error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setDayFromInstall(Activity activity, int day) {
        FAdsApplovinMax.fadsSetDayFromInstall(activity, day);
    }

    @Override
    public void setTablet(boolean tablet) {
        try {
            FAdsApplovinMax.setTablet(tablet);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setTablet error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setLog(boolean enable) {
        try {
            FAdsApplovinMax.setLog(enable);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setLog error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            FAdsApplovinMax.fadsSetUserId(userId);
        } catch (Throwable e) {
            Log.e("Proxy_android", "setUserId error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setBannerBackground(int color) {
        if (FadsProxyMediationSupport.isV3Supported()){
            FAdsApplovinMax.fadsApplyBannerBackground(color);
        }
    }

    @Override
    public boolean isInit() {
        return FAdsApplovinMax.isInit();
    }

    @Override
    public double getLtvRevenue(Activity activity) {
        return FAdsApplovinMax.getLTVRevenue(activity);
    }

    @Override
    public int getVersion() {
        return 3;
    }
}
