/*
 * Static entry point to one shared FAdsMediationManager: every call first resolves the module
 * through getFAdsInstance, which builds it lazily and replaces it once it reports being destroyed.
 * Ad display, enable toggles, consent, CCPA, ad content, listener, log and tablet setters are
 * passed to FAdsUtils.postToHandler with the module's handler. Getters and the remaining setters
 * call the module directly on the caller's thread. This class therefore imposes no ordering
 * between a posted setter and a later direct getter. shouldLogEvent consults deny rules only once
 * isInit reports the module ready.
 */
package com.lanbezo.admobmediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FAdsAdmob {
    public static final String MODULE_VERSION = "1.3.3";
    /**
     * Owned module; it is replaced together with this wrapper when it reports destroyed.
     */
    private FAdsMediationManager fAdsModule;
    /**
     * Lazily created holder, null until the first getFAdsInstance call.
     */
    private static FAdsAdmob instance;

    /**
     * Private, so getFAdsInstance is the only place a wrapper and its module get built.
     */
    private FAdsAdmob() {
        this.fAdsModule = new FAdsMediationManager();
    }

    public static void bannerHide() {
        // The handler comes from the module current at post time, but the module is looked up
        // again inside the lambda. If the module was destroyed and recreated before the post runs,
        // the action goes to the new module.
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().hideBanner());
    }

    public static void bannerShow(@NonNull Activity activity, @Nullable String screenAlias, @Nullable String screenGroup) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().showBanner(activity, screenAlias, screenGroup));
    }

    public static boolean clearCache(Context context) {
        return FAdsUtils.clearConfigCache(context);
    }

    public static int dpToPx(Activity app, int dp) {
        return FAdsUtils.dpToPx(app, dp);
    }

    public static int fAdsApplyBannerHeight(Activity activity, double customSize) {
        return getFAdsInstance().getBannerHeight(activity, customSize);
    }

    public static boolean fAdsIsBannerAdaptive() {
        return getFAdsInstance().isAdaptiveBannerEnabled();
    }

    public static void fadsApplyBannerBackground(int bgColor) {
        getFAdsInstance().setBannerBackgroundColor(bgColor);
    }

    public static void fadsEnableBanner(Activity activity, boolean enable) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setBannerEnabled(activity, enable));
    }

    public static void fadsEnableInterstitial(Activity activity, boolean enable) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setInterstitialEnabled(activity, enable));
    }

    public static void fadsEnableRewarded(Activity activity, boolean enable) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setRewardedEnabled(activity, enable));
    }

    public static void fadsSetDayFromInstall(int dayFromInstall) {
        getFAdsInstance().setDayFromInstall(dayFromInstall);
    }

    public static void fadsSetUserId(@Nullable String idFromUser) {
        getFAdsInstance().setUserId(idFromUser);
    }

    /**
     * FAdsConnectivity returns its cached label, which is "unknown_net" until updateConnectionName
     * first runs. "unknown" here only marks an exception.
     */
    public static String getConnectionName(Context context) {
        try {
            return FAdsConnectivity.getConnectionName(context, false);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Returns the shared module, recreating the instance when its module reports it is destroyed.
     */
    public static FAdsMediationManager getFAdsInstance() {
        if (instance == null) {
            instance = new FAdsAdmob();
        } else if (instance.fAdsModule.isDestroyed()) {
            instance = null;
            instance = new FAdsAdmob();
        }
        return instance.fAdsModule;
    }

    public static double getLTVRevenue(Activity activity) {
        return getFAdsInstance().getRevenue(activity);
    }

    /**
     * Always an empty string; no log is collected here.
     */
    public static String getLogStackTrace() {
        return "";
    }

    public static void grantConsent(Activity activity, boolean grant) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setConsentGranted(activity, grant));
    }

    /**
     * Runs directly on the caller's thread rather than through the handler.
     */
    public static void initializeConfig(Activity activity, @Nullable String config, @Nullable String adKey, @Nullable String abGroup) {
        getFAdsInstance().initializeAds(activity, config, adKey, abGroup);
    }

    public static int interstitialReadyStatus() {
        return getFAdsInstance().getInterstitialState();
    }

    public static void interstitialShow(@Nullable String pageName, @Nullable String onlyWifi) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().showInterstitial(pageName, onlyWifi));
    }


    public static boolean isInit() {
        return getFAdsInstance().isReady();
    }

    public static boolean isLog() {
        return getFAdsInstance().isTestMode();
    }

    public static boolean isTabletScreen(Activity activity) {
        return getFAdsInstance().isTabletScreen(activity);
    }


    public static int rewardedReadyStatus() {
        return getFAdsInstance().getRewardedState();
    }

    public static void rewardedShow(@Nullable String pageName, @Nullable String onlyWifi) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().showRewarded(pageName, onlyWifi));
    }

    /**
     * neighboringContentUrls may be null or empty; either form is handed to setContentUrl unchanged.
     */
    public static void setAdContent(@Nullable String contentUrl, @Nullable String... neighboringContentUrls) {
        // As with the lambdas, the module is resolved inside run, at execution time.
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setContentUrl(contentUrl, neighboringContentUrls);
            }
        });
    }

    public static void setAdjustEventToken(String eventName, String eventToken) {
        getFAdsInstance().putAdjustToken(eventName, eventToken);
    }


    public static void setAdjustInitialized(boolean isAdjustInitialized) {
        getFAdsInstance().setAdjustInitialized(isAdjustInitialized);
    }

    public static void setCCPA(@NonNull Activity activity, boolean iabUSPrivacy_String, boolean ccpaOrUSPrivacy) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setCcpa(activity, iabUSPrivacy_String, ccpaOrUSPrivacy));
    }

    public static void setListener(FAdsAdmobMediationListener listener) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setListener(listener));
    }

    public static void setLog(boolean fadsLogEnabled) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setTestMode(fadsLogEnabled));
    }

    public static void setTablet(boolean isTablet) {
        FAdsUtils.postToHandler(getFAdsInstance().getHandler(), () -> getFAdsInstance().setTablet(isTablet));
    }

    /**
     * eventName is tested as the slot against each deny-rule mask and adNetworkName as the
     * service. Example: a rule with mask "ad_*" denying "unity" makes shouldLogEvent("ad_open",
     * "Unity") return false.
     */
    public static boolean shouldLogEvent(String eventName, String adNetworkName) {
        if (isInit()) {
            return FAdsDenyRules.isServiceAllowed(eventName, adNetworkName);
        } else {
            // Before initialization this log line is written and every event is allowed, so
            // nothing is filtered.
            FAdsUtils.log("Initialize FAds first");
        }
        return true;
    }

    /**
     * Called directly, not through the handler.
     */
    public static void showInspector(Activity activityContext) {
        getFAdsInstance().showInspector(activityContext);
    }
}
