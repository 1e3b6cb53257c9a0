/*
 * Declares the abstract operations a mediation backend implements for ads, consent, tracking and
 * revenue queries. V4Version maps each of them onto FAdsAdmob, guarding or catching failures per
 * method. Subclasses in this package share PROXY_TAG as their log tag.
 */
package com.almedex.fadscontroler;

import android.app.Activity;

import androidx.annotation.Nullable;

public abstract  class Version {

     /**
      * Package-private static, so it is visible to subclasses in this package; V4Version tags each
      * caught SDK error with it.
      */
     static final String PROXY_TAG = "Proxy_android";


    /**
     * V4Version returns FadsProxyValuesKt.ADMOB_MEDIATION here.
     */
    abstract public int getVersion();

    public abstract void fAdsProxySetLog(boolean value);

    public abstract String fAdsProxyGetLogStackTrace();

    public abstract void fAdsProxyEnableCustomAdRevenueReporting(boolean value);

    public abstract void fAdsProxyEnableCustomNetworkAdRevenueReporting(boolean value);

    public abstract String fAdsProxyGetConnectionType(Activity activity);

    public abstract boolean fAdsProxyIsTablet(Activity activity);

    public abstract void fAdsProxySetIsTablet(boolean value);

    public abstract void fAdsProxySetCCPA(Activity activity, boolean isApply, boolean isOptOut);

    public abstract void fAdsProxyGrantConsent(Activity activity, boolean value);

    public abstract void fAdsProxyEnableBanner(Activity activity, boolean value);

    public abstract void fAdsProxyBannerShow(Activity activity, String adUnit, String bannerPosition);

    public abstract void fAdsProxyBannerHide();

    public abstract void fAdsProxyEnableInterstitial(Activity activity,boolean value);

    /**
     * V4Version returns -1 here when its SDK support check fails.
     */
    public abstract int fAdsProxyInterstitialReadyState(String adUnit);

    public abstract void fAdsProxyInterstitialShow(String adUnit, String value);

    public abstract void fAdsProxyEnableRewarded(Activity activity, boolean value);

    public abstract int fAdsProxyRewardedReadyState();

    public abstract void fAdsProxyRewardedShow(String adUnit, String value);

    public abstract void fAdsProxySetUserId(String userId);

    /**
     * Implementations may receive null; V4Version keeps the delegate and routes SDK callbacks to
     * it.
     */
    public abstract void intFAdsDelegates(@Nullable FadsProxyDelegate fadsProxyDelegate);

    public abstract int fAdsApplyBannerHeight(Activity activity);

    public abstract boolean fAdsIsBannerAdaptive();

    public abstract boolean fadsSDKIsInit();

    public abstract void fAdsProxySetDayFromInstall(Activity activity,int dayFromInstall);

    public abstract String getModuleVersion();

    public abstract void fadsApplyBannerBackground(int color);

    public abstract double getLTVRevenue(Activity activity);

    public abstract void setAdjustInitialized(boolean value);

    public abstract void setAdjustEventToken(String eventType, String token);

}
