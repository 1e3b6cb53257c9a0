package com.almedex.admobmediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static facade. Every call goes through getFAdsInstance, which creates the manager lazily.
 */
public class FAdsAdmob {

    public static final String MODULE_VERSION = "1.1.9";

    private static FAdsAdmob instance;
    private FAdsMediationManager fAdsModule;

    private FAdsAdmob() {
        fAdsModule = new FAdsMediationManager();
    }

    /**
     * Method hides current banner.
     */
    public static void bannerHide() {
        // UI work is posted through the main handler. The handler is fetched on the calling
        // thread, but the manager is fetched again inside the lambda when it runs.
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().hideBanner());
    }

    /**
     * Method show banner.
     *
     * @param activity FAds.init activity
     * @param position Name of position banner position
     * @param size     Name of banner size
     */
    public static void bannerShow(@NonNull final Activity activity, @Nullable final String position, @Nullable String size) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().showBanner(activity, position, size));
    }

    public static boolean clearCache(Context context) {
        return FAdsUtils.clearCache(context);
    }

    public static int dpToPx(Activity context, int dp) {
        return FAdsUtils.dpToPx(context, dp);
    }

    /**
     * @return Calculated height
     */
    public static int fAdsApplyBannerHeight(Activity activity) {
        // Runs directly on the caller's thread, not posted.
        return getFAdsInstance().getBannerHeight(activity);
    }

    /**
     * Method return status of banner adaptive size
     *
     * @return true if adaptive enabled
     */
    public static boolean fAdsIsBannerAdaptive() {
        return getFAdsInstance().isAdaptiveBannerEnabled();
    }

    public static void fadsApplyBannerBackground(int colorId) {
        getFAdsInstance().setBannerBackground(colorId);
    }

    public static void fadsEnableBanner(Activity activity, boolean isEnable) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setBannerEnabled(activity, isEnable));
    }

    public static void fadsEnableInterstitial(Activity activity, boolean isEnable) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setInterstitialEnabled(activity, isEnable));
    }

    public static void fadsEnableRewarded(Activity activity, boolean isEnable) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setRewardedEnabled(activity, isEnable));
    }

    public static void fadsSetDayFromInstall(int day) {
        // Runs directly on the caller's thread, unlike the enable calls.
        getFAdsInstance().setDaysFromInstall(day);
    }

    public static void fadsSetUserId(@Nullable String userId) {
        getFAdsInstance().setUserId(userId);
    }

    /**
     * Any exception gives "unknown". Otherwise the value is the connectivity class's cached name.
     */
    public static String getConnectionName(Context context) {
        try {
            return FAdsConnectivity.getConnectionName(context, false);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Unsynchronized. A destroyed manager is replaced by a new one, so callers never reach a
     * destroyed manager through this method.
     */
    protected static FAdsMediationManager getFAdsInstance() {
        if (instance == null) {
            instance = new FAdsAdmob();
        } else if (instance.fAdsModule.isDestroyed()) {
            instance = null;
            instance = new FAdsAdmob();
        }
        return instance.fAdsModule;
    }

    public static double getLTVRevenue(Activity activity) {
        return getFAdsInstance().getUserLtv(activity);
    }

    public static String getLogStackTrace() {
        return getFAdsInstance().getLogJson();
    }

    public static void grantConsent(Activity activity, boolean isConsentAllowed) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setConsentGranted(activity, isConsentAllowed));
    }

    /**
     * Initialize FAds
     *
     * @param activity             Current activity
     * @param fAdsAdmobAppId       AppId
     * @param fAdsAdmobInstance    Instance Id
     * @param fAdsAdmobAuthUrlHash Auth hash
     */
    public static void initializeConfig(final Activity activity, @Nullable final String fAdsAdmobAppId,
                                        @Nullable final String fAdsAdmobInstance, @Nullable final String fAdsAdmobAuthUrlHash) {
        getFAdsInstance().init(activity, fAdsAdmobAppId, fAdsAdmobInstance, fAdsAdmobAuthUrlHash);
    }

    /**
     * Method triggers interstitial ad state checking
     *
     * @return State of interstitial ad
     */
    public static int interstitialReadyStatus() {
        // Evaluated synchronously on the caller's thread.
        return getFAdsInstance().getInterstitialReadyState();
    }

    /**
     * Method show interstitial
     *
     * @param size     Name of banner size
     * @param position Position of interstitial
     */
    public static void interstitialShow(@Nullable final String size, @Nullable final String position) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().showInterstitial(size, position));
    }

    /**
     * Method checks status of Initialization
     *
     * @return true only of modules was previously initialized
     */
    public static boolean isInit() {
        // The returned value comes straight from the manager.
        return getFAdsInstance().isModuleReady();
    }

    public static boolean isLog() {
        return getFAdsInstance().isLogEnabled();
    }

    public static boolean isTabletScreen(Activity activity) {
        return getFAdsInstance().isTabletLayout(activity);
    }

    /**
     * Method triggers rewarded ad state checking
     *
     * @return State of rewarded ad
     */
    public static int rewardedReadyStatus() {
        return getFAdsInstance().getRewardedReadyState();
    }

    /**
     * Method show rewarded
     *
     * @param size     Name of banner size
     * @param position Position of rewarded
     */
    public static void rewardedShow(@Nullable final String size, @Nullable final String position) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().showRewarded(size, position));

    }

    public static void setAdjustEventToken(String key, String value) {
        getFAdsInstance().setAdjustEventToken(key, value);
    }

    public static void setAdjustInitialized(boolean isAdjustinited) {
        getFAdsInstance().setAdjustInitialized(isAdjustinited);
    }

    /**
     * Method for setting CCPA data.
     *
     * @param doNotSet    Setter responsible for "Do Not Sell" check
     * @param allowedSale Allow sale status
     */
    public static void setCCPA(@NonNull final Activity activity, final boolean doNotSet, final boolean allowedSale) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setCcpa(activity, doNotSet, allowedSale));

    }

    /**
     * Method set Listener
     *
     * @param instanceListener Listener to be set
     */
    public static void setListener(FAdsAdmobMediationListener instanceListener) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setListener(instanceListener));
    }

    /**
     * Method set allow log
     *
     * @param flag allow log
     */
    public static void setLog(boolean flag) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setLogEnabled(flag));
    }

    public static void setTablet(boolean isTablet) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), () -> getFAdsInstance().setTablet(isTablet));
    }

    public static boolean shouldLogEvent(String eventName, String paramsJson) {
        // Before initialization every event is allowed (returns true), so nothing is filtered out.
        if (isInit()) return FAdsServiceDenyRules.isAllowed(eventName, paramsJson);
        else {
            FAdsUtils.writeLogsForce("Initialize FAds first");
            return true;
        }
    }

    public static void showInspector(Activity activity) {
        getFAdsInstance().showAdInspector(activity);
    }
}
