/*
 * Declares one interface for the mediation backends, implemented here by V3Version over
 * FAdsApplovinMax and V4Version over FAdsAdmob. It holds no state or logic, and getVersion tells
 * the two apart.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;

public abstract class Version {
    public abstract void setDelegate(FadsProxyDelegate delegate);
    public abstract void setAdContent(String contentUrl, String... neighboringContentUrls);
    public abstract void setAdjustEventToken(String eventName, String eventToken);
    public abstract void setAdjustInitialized(boolean adjustInit);
    /**
     * Both implementations fall back to 50 when their library is unsupported; otherwise the
     * library computes the height using coef.
     */
    public abstract int getBannerHeight(Activity activity, double coef);
    public abstract boolean isBannerAdaptive();
    public abstract void hideBanner();
    public abstract void showBanner(Activity activity, String bannerId, String placement);
    public abstract void enableBanner(Activity activity, boolean enable);
    public abstract void setBannerFlag(boolean enable);
    public abstract void setInterstitialFlag(boolean enable);
    public abstract void enableInterstitial(Activity activity, boolean enable);
    public abstract void enableRewarded(Activity activity, boolean enable);
    public abstract String getConnectionName(Activity activity);
    public abstract String getLogStackTrace();
    public abstract void grantConsent(Activity activity, boolean enable);
    /**
     * Implementations return -1 when their mediation library is unsupported; V4Version ignores the
     * id.
     */
    public abstract int getInterstitialReadyStatus(String interstitialId);
    public abstract void showInterstitial(String interstitialId, String placement);
    public abstract boolean isTablet(Activity activity);
    public abstract int getRewardedReadyStatus();
    public abstract void showRewarded(String rewardedId, String placement);
    /**
     * The implementations name the first flag businessCase and pass both booleans through in this
     * order.
     */
    public abstract void setCcpa(Activity activity, boolean enable, boolean state);
    public abstract void setDayFromInstall(Activity activity, int day);
    public abstract void setTablet(boolean enable);
    public abstract void setLog(boolean enable);
    public abstract void setUserId(String userId);
    public abstract void setBannerBackground(int color);
    public abstract boolean isInit();
    public abstract double getLtvRevenue(Activity activity);
    public abstract int getVersion();
}
