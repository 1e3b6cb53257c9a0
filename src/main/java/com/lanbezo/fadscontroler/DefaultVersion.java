/*
 * Implements Version by forwarding most settings and banner, interstitial and rewarded toggles to
 * every Version in a static list, and answering the remaining queries itself with fixed values or
 * its own calculations. The list is filled once, when the class is initialized, from the mediation
 * support flags, and every instance shares it. If neither flag is set the list stays empty:
 * forwarded calls then do nothing, getConnectionName returns "" and isInit returns false. Where
 * only one answer is used, V3Version is asked before V4Version because it is added first.
 */
package com.lanbezo.fadscontroler;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class DefaultVersion extends Version {

    /**
     * Shared by all instances and written only in the static block below, so its contents stay
     * fixed after class initialization.
     */
    public static final List<Version> versions = new ArrayList<>();
    static {
        // Reading these flags initializes FadsProxyMediationSupport, which runs its class lookups
        // first. The order of the two checks sets the list order that getConnectionName and isInit
        // depend on.
        if (FadsProxyMediationSupport.isV3Supported()) {
            versions.add(new V3Version());
        }

        if (FadsProxyMediationSupport.isV4Supported()) {
            versions.add(new V4Version());
        }
    }

    @Override
    public void setDelegate(FadsProxyDelegate delegate) {

    }

    @Override
    public void setAdjustInitialized(boolean adjustEnabled) {
        // Each forwarding method calls the versions in list order with the same arguments and
        // returns nothing, so one version's failure stops the rest.
        for (Version version: versions) {
            version.setAdjustInitialized(adjustEnabled);
        }
    }

    @Override
    public void setAdjustEventToken(String eventName, String eventToken) {
        for (Version version: versions) {
            version.setAdjustEventToken(eventName, eventToken);
        }
    }

    @Override
    public void grantConsent(Activity activity, boolean consentGranted) {
        for (Version version: versions) {
            version.grantConsent(activity, consentGranted);
        }
    }

    @Override
    public void setCcpa(Activity activity, boolean hasDoNotSellOption, boolean doNotSell) {
        for (Version version: versions) {
            version.setCcpa(activity, hasDoNotSellOption, doNotSell);
        }
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setDayFromInstall(Activity activity, int nDay) {
        for (Version version: versions) {
            version.setDayFromInstall(activity, nDay);
        }
    }

    @Override
    public void setTablet(boolean tabletMode) {
        for (Version version: versions) {
            version.setTablet(tabletMode);
        }
    }

    @Override
    public void setLog(boolean enabled) {
        for (Version version: versions) {
            version.setLog(enabled);
        }
    }

    @Override
    public void setUserId(String userId) {
        for (Version version: versions) {
            version.setUserId(userId);
        }
    }

    @Override
    public void setBannerBackground(int color) {
        for (Version version: versions) {
            version.setBannerBackground(color);
        }
    }

    @Override
    public boolean isTablet(Activity activity) {
        // Smallest width ignores orientation, so a device counts as a tablet in both portrait and
        // landscape; for example 600dp gives true and 599dp gives false.
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public String getConnectionName(Activity activity) {
        for (Version version: versions) {
            // The first non-empty answer wins; for example, if V3Version answers "" and V4Version
            // answers a name, V4Version's name is returned. The winning version is asked twice,
            // once to test and once to return.
            if (!version.getConnectionName(activity).isEmpty()) {
                return version.getConnectionName(activity);
            }
        }
        return "";
    }

    @Override
    public boolean isBannerAdaptive() {
        return false;
    }

    @Override
    public void hideBanner() {
        for (Version version: versions) {
            version.hideBanner();
        }
    }

    @Override
    public void showBanner(Activity activity, String text, String backgroundColor) {
        for (Version version: versions) {
            version.showBanner(activity, text, backgroundColor);
        }
    }

    @Override
    public void enableBanner(Activity activity, boolean enable) {
        for (Version version: versions) {
            version.enableBanner(activity, enable);
        }
    }

    @Override
    public void setBannerFlag(boolean isBannerReady) {
        for (Version version: versions) {
            version.setBannerFlag(isBannerReady);
        }
    }

    @Override
    public void setInterstitialFlag(boolean isInterstitialReady) {
        for (Version version: versions) {
            version.setInterstitialFlag(isInterstitialReady);
        }
    }

    @Override
    public int getInterstitialReadyStatus(String placement) {
        return 2;
    }

    @Override
    public void showInterstitial(String text, String backgroundColor) {

    }

    @Override
    public void enableInterstitial(Activity activity, boolean enable) {
        for (Version version: versions) {
            version.enableInterstitial(activity, enable);
        }
    }

    @Override
    public void enableRewarded(Activity activity, boolean enable) {
        for (Version version: versions) {
            version.enableRewarded(activity, enable);
        }
    }

    @Override
    public int getRewardedReadyStatus() {
        return 2;
    }

    @Override
    public void showRewarded(String text, String backgroundColor) {

    }

    @Override
    public double getLtvRevenue(Activity activity) {
        return 0;
    }

    @Override
    public boolean isInit() {
        // Only the first registered version is asked.
        for (Version version: versions) {
            return version.isInit();
        }
        // Reached only when the version list is empty.
        return false;
    }

    @Override
    public String getLogStackTrace() {
        return "";
    }

    @Override
    public void setAdContent(String contentUrl, String... neighboringContentUrls) {
        // The varargs array is passed on as the same array to each version.
        for (Version version: versions) {
            version.setAdContent(contentUrl, neighboringContentUrls);
        }
    }

    @Override
    public int getBannerHeight(Activity activity, double scale) {
        // Height comes from isTablet alone: 90 when the smallest width is at least 600dp,
        // otherwise 50.
        return isTablet(activity) ? 90 : 50;
    }
}
