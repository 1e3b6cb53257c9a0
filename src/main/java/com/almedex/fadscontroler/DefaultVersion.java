/*
 * Fans each proxy call out to every mediation Version whose support check passed when the class
 * loaded, in V2, V3, V4 order. Setters and enable or show calls go to each registered version in
 * turn. Queries either take an answer from the list or return fixed values without asking any
 * version. Interstitial and rewarded show calls, delegates, the stack trace and revenue are not
 * forwarded. With no supported version the list is empty, so forwarded calls do nothing and
 * queries fall back to their defaults.
 */
package com.almedex.fadscontroler;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class DefaultVersion extends Version {

    /**
     * Filled only in the static block and never changed later, so every method sees the same
     * versions in the same order.
     */
    private static final List<Version> versions = new ArrayList<>();

    static {
        // Each check is separate, so from zero to three versions can be registered.
        if(FadsProxyMediationSupport.isV2mediationSupport()) { versions.add(new V2Version()); }
        if(FadsProxyMediationSupport.isV3mediationSupport()) { versions.add(new V3Version()); }
        if(FadsProxyMediationSupport.isV4mediationSupport()) { versions.add(new V4Version()); }
    }

    @Override
    public void fAdsProxyEnableCustomAdRevenueReporting(boolean enable) {
        for (Version v : versions) {
            v.fAdsProxyEnableCustomAdRevenueReporting(enable);
        }
    }

    @Override
    public void fAdsProxyEnableCustomNetworkAdRevenueReporting(boolean enable) {
        for (Version v : versions) {
            v.fAdsProxyEnableCustomNetworkAdRevenueReporting(enable);
        }
    }

    @Override
    public void fAdsProxySetLog(boolean isVisible) {
        for (Version v : versions) {
            v.fAdsProxySetLog(isVisible);
        }
    }

    @Override
    public String fAdsProxyGetConnectionType(Activity activity) {
        // Versions are tried in registration order. An empty string from one moves on to the next,
        // and "" is returned when none gives an answer.
        for (Version v : versions) {
            if (!v.fAdsProxyGetConnectionType(activity).isEmpty()) {
                return v.fAdsProxyGetConnectionType(activity);
            }
        }
        return "";
    }

    @Override
    public void fAdsProxySetIsTablet(boolean show) {
        for (Version v : versions) {
            v.fAdsProxySetIsTablet(show);
        }
    }

    @Override
    public void fAdsProxySetCCPA(Activity activity, boolean doNotSell, boolean activateCcpa) {
        for (Version v : versions) {
            v.fAdsProxySetCCPA(activity, doNotSell, activateCcpa);
        }
    }

    @Override
    public void fAdsProxyGrantConsent(Activity activity, boolean granted) {
        for (Version v : versions) {
            v.fAdsProxyGrantConsent(activity, granted);
        }
    }

    @Override
    public void fAdsProxyEnableBanner(Activity activity, boolean enabled) {
        for (Version v : versions) {
            v.fAdsProxyEnableBanner(activity, enabled);
        }
    }

    @Override
    public void fAdsProxyBannerShow(Activity activity, String placementName, String viewControllerName) {
        for (Version v : versions) {
            v.fAdsProxyBannerShow(activity, placementName, viewControllerName);
        }
    }

    @Override
    public void fAdsProxyBannerHide() {
        for (Version v : versions) {
            v.fAdsProxyBannerHide();
        }
    }

    @Override
    public void fAdsProxyEnableInterstitial(Activity activity, boolean enabled) {
        for (Version v : versions) {
            v.fAdsProxyEnableInterstitial(activity, enabled);
        }
    }

    @Override
    public void fAdsProxyInterstitialShow(String placementName, String viewControllerName) {

    }

    @Override
    public int fAdsProxyInterstitialReadyState(String placementName) {
        // Always 2 for any placement; no version is asked.
        return 2;
    }

    @Override
    public void fAdsProxyEnableRewarded(Activity activity, boolean enabled) {
        for (Version v : versions) {
            v.fAdsProxyEnableRewarded(activity, enabled);
        }
    }

    @Override
    public void fAdsProxyRewardedShow(String placementName, String viewControllerName) {

    }

    @Override
    public int fAdsProxyRewardedReadyState() {
        // Always 2; no version is asked.
        return 2;
    }

    @Override
    public void fAdsProxySetUserId(String user_id) {
        for (Version v : versions) {
            v.fAdsProxySetUserId(user_id);
        }
    }

    @Override
    public boolean fAdsProxyIsTablet(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        // smallestScreenWidthDp does not change with orientation, so a 600x960 dp device counts as
        // a tablet in both portrait and landscape.
        return configuration.smallestScreenWidthDp >= 600;
    }

    @Override
    public void fAdsProxySetDayFromInstall(Activity activity, int count) {
        for (Version v : versions) {
            v.fAdsProxySetDayFromInstall(activity,count);
        }
    }

    @Override
    public String fAdsProxyGetLogStackTrace() {
        return "";
    }

    @Override
    public int getVersion() {
        // Returns 0 and an empty module version here, not the values of any registered version.
        return 0;
    }

    @Override
    public String getModuleVersion() {
        return "";
    }

    @Override
    public void intFAdsDelegates(FadsProxyDelegate delegate) {

    }

    @Override
    public boolean fAdsIsBannerAdaptive() {
        // Adaptive banners are always reported as off, whatever the registered versions support.
        return false;
    }

    @Override
    public int fAdsApplyBannerHeight(Activity activity) {
        // The height follows the tablet check: 90 on screens of 600 dp or more, otherwise 50.
        // These are the same dp heights FAdsBannerSize uses by default.
        return fAdsProxyIsTablet(activity) ? 90 : 50;
    }

    @Override
    public boolean fadsSDKIsInit() {
        // only the first registered version is asked
        for (Version v : versions) {
            // When the list is empty the loop body never runs, and false is returned below.
            return v.fadsSDKIsInit();
        }
        return false;
    }

    @Override
    public double getLTVRevenue(Activity context) {
        // Revenue is always 0; no version is asked.
        return 0;
    }

    @Override
    public void fadsApplyBannerBackground(int color) {
        // Each registered version gets the same color value, in registration order.
        for (Version v : versions) {
            v.fadsApplyBannerBackground(color);
        }
    }

    @Override
    public void setAdjustEventToken(String event, String token) {
        for (Version v : versions) {
            v.setAdjustEventToken(event, token);
        }
    }

    @Override
    public void setAdjustInitialized(boolean initialized) {
        for (Version v : versions) {
            v.setAdjustInitialized(initialized);
        }
    }
}
