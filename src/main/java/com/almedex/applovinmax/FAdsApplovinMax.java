package com.almedex.applovinmax;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.applovin.sdk.AppLovinSdk;
import com.almedex.applovinmax.logs.LogManager;

/**
 * Version - FAdsApplovinMax.MODULE_VERSION
 * AppLovin sdk version - FAdsApplovinMax.FADS_VERSION;
 *
 * Static entry point of the module
 */
@SuppressWarnings("WeakerAccess")
public class FAdsApplovinMax {

    /**
     * Only getFAdsInstance creates this wrapper, and each wrapper owns one FAdsModule.
     */
    private FAdsApplovinMax() {
        this.fAdsModule = new FAdsModule();
    }

    /** FAdsApplovinMax instance - singleton */
    private static FAdsApplovinMax instance;

    /** Module version */
    public static final String MODULE_VERSION = "1.7.1";

    /** Applovin sdk version */
    public static final String FADS_VERSION = AppLovinSdk.VERSION;

    /** Main module instance */
    private FAdsModule fAdsModule;

    // static wrappers for the FAdsModule CLASS

    /**
     * Return FAdsApplovinMax common instance / create or restart for the new instance
     */
    @SuppressWarnings("unused")
    protected static FAdsModule getFAdsInstance() {
        // Lazy singleton without synchronization. A destroyed module is never handed out: a new
        // wrapper with fresh state replaces it, so calls made after destroy reach a new module.
        if (instance == null) {
            instance = new FAdsApplovinMax();
        } else if (instance.fAdsModule.isDestroyed()) {
            instance = null;
            instance = new FAdsApplovinMax();
        }

        // Callers receive the module itself, not this wrapper.
        return instance.fAdsModule;
    }

    /**
     * Method for initialize SDK
     *
     * <li>
     * {@link FAdsModule#initConfig(Activity, String, String, String)}
     */
    public static void initializeConfig(final Activity activity, final @Nullable String appToken,
                                        final @Nullable String testDevices,
                                        final @Nullable String fAdsReason) {
        // Runs on the calling thread, unlike the setters below that go through the main handler.
        getFAdsInstance().initConfig(activity, appToken, testDevices, fAdsReason);
    }

    /**
     * Passes an Adjust event token to the module
     *
     * <li>
     * {@link FAdsModule#setAdjustEventToken(String, String)}
     */
    public static void setAdjustEventToken(final String eventName, final String trackOptions) {
        getFAdsInstance().setAdjustEventToken(eventName, trackOptions);
    }

    /**
     * Returns the LTV revenue
     *
     * <li>
     * {@link FAdsModule#getLtv2UserValue}
     *
     * @param activity - activity
     */
    public static double getLTVRevenue(final Activity activity) {
        return getFAdsInstance().getLtv2UserValue(activity);
    }

    /**
     * Tells the module whether Adjust is initialized
     *
     * <li>
     * {@link FAdsModule#setAdjustInitialized(boolean)}
     */
    public static void setAdjustInitialized(final boolean logEnabled) {
        getFAdsInstance().setAdjustInitialized(logEnabled);
    }

    /**
     * Sets the user id
     *
     * <li>
     * {@link FAdsModule#setUserId(String)}
     */
    public static void fadsSetUserId(final @Nullable String userId) {
        // The module is looked up again inside run(), so the Runnable acts on whichever instance
        // is current when it executes, not the one used to get the handler.
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setUserId(userId);
            }
        });
    }

    /**
     * Applies the banner background
     *
     * <li>
     * {@link FAdsModule#applyBannerBackground(int)}
     */
    public static void fadsApplyBannerBackground(final int defaultResource) {
        // Called directly on the caller's thread, unlike bannerShow and bannerHide.
        getFAdsInstance().applyBannerBackground(defaultResource);
    }

    /**
     * Returns the banner height
     *
     * <li>
     * {@link FAdsModule#getBannerHeight(Activity)}
     */
    public static int fAdsApplyBannerHeight(final Activity activity) {
        return getFAdsInstance().getBannerHeight(activity);
    }

    /**
     * Returns whether the banner is adaptive
     *
     * <li>
     * {@link FAdsModule#isAdaptiveBannerEnabled()}
     *
     * @return boolean true or false;
     */
    public static boolean fAdsIsBannerAdaptive() {
        return getFAdsInstance().isAdaptiveBannerEnabled();
    }

    /**
     * Passes the user's consent to the module
     *
     * <li>
     * {@link FAdsModule#setConsent(Activity, boolean)}
     */
    public static void grantConsent(final Activity activity, final boolean hasUserConsent) {
        // Consent goes through the same handler as the show calls, so its ordering relative to
        // them depends on FAdsUtils.runOnUiThread.
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setConsent(activity, hasUserConsent);
            }
        });

    }

    /**
     * Passes the CCPA params to the module
     *
     * <li>
     * {@link FAdsModule#setCcpa(Activity, boolean, boolean)}
     */
    public static void setCCPA(final @NonNull Activity activity,
                               final boolean hasUserConsent,
                               final boolean isAgeRestrictedUser) {
        // Follows the same handler pattern as grantConsent, with the activity captured for later
        // use.
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setCcpa(activity, hasUserConsent, isAgeRestrictedUser);
            }
        });
    }

    /**
     * Shows the banner
     *
     * <li>
     * {@link FAdsModule#showBanner(Activity, String, String)}
     */
    public static void bannerShow(
            final @NonNull Activity activity,
            final @Nullable String reasonOfShow,
            final @Nullable String adsTag) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showBanner(activity, reasonOfShow, adsTag);
            }
        });
    }

    /**
     * Hides the banner
     *
     * <li>
     * {@link FAdsModule#hideBannerInternal()}
     */
    public static void bannerHide() {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().hideBannerInternal();
            }
        });

    }

    /**
     * Enables or disables the banner
     *
     * <li>
     * {@link FAdsModule#setBannerActive(Activity, boolean)}
     */
    @SuppressWarnings("unused")
    public static void fadsEnableBanner(final Activity activity, final boolean isEnabled) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setBannerActive(activity, isEnabled);
            }
        });

    }

    /**
     * Method for check interstitial ads state
     *
     * <li>
     * {@link FAdsModule#getInterstitialState(String)}
     * return available state for current interstitial
     */
    public static int interstitialReadyStatus(final @Nullable String reasonOfShow) {
        // The state is read synchronously on the caller's thread, while interstitialShow is posted
        // through the handler.
        return getFAdsInstance().getInterstitialState(reasonOfShow);
    }

    /**
     * Shows an interstitial
     *
     * <li>
     * {@link FAdsModule#showInterstitial(String, String)}
     */
    public static void interstitialShow(final @Nullable String reasonOfShow, final @Nullable String adsTag) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showInterstitial(reasonOfShow, adsTag);
            }
        });

    }

    /**
     * Enables or disables the interstitial
     *
     * <li>
     * {@link FAdsModule#setInterstitialActive(Activity, boolean)}
     */
    public static void fadsEnableInterstitial(final Activity activity, final boolean isEnable) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setInterstitialActive(activity, isEnable);
            }
        });

    }

    /**
     * Method for check rewarded ads state
     *
     * <li>
     * {@link FAdsModule#getRewardedState()}
     */
    public static int rewardedReadyStatus() {
        // Also read synchronously, with no reason argument, unlike the interstitial check.
        return getFAdsInstance().getRewardedState();
    }

    /**
     * Shows a rewarded ad
     *
     * <li>
     * {@link FAdsModule#showRewarded(String, String)}
     */
    public static void rewardedShow(final @Nullable String reasonOfShow, final @Nullable String adsTag) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showRewarded(reasonOfShow, adsTag);
            }
        });

    }

    /**
     * Enables or disables the rewarded ad
     *
     * <li>
     * {@link FAdsModule#setRewardedActive(Activity, boolean)}
     */
    public static void fadsEnableRewarded(final Activity activity, final boolean isEnable) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setRewardedActive(activity, isEnable);
            }
        });

    }

    /**
     * Method for set listener
     *
     * <li>
     * {@link FAdsModule#setListener(FAdsApplovinMaxListener)}
     */
    public static void setListener(final FAdsApplovinMaxListener listener) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setListener(listener);
            }
        });

    }

    /**
     * Method for set true or false log state
     */
    public static void setLog(final boolean logEnabled) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setLogEnabled(logEnabled);
            }
        });

    }

    /**
     * Method for set true or false tablet state
     */
    public static void setTablet(final boolean isTablet) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setTablet(isTablet);
            }
        });

    }

    /**
     * Returns whether the module is initialized
     */
    @SuppressWarnings("unused")
    public static boolean isInit() {
        // This may create the module if none exists yet, so it never returns a stale destroyed
        // instance.
        return getFAdsInstance().isInitialized();
    }

    /**
     * Returns whether logging is enabled
     */
    public static boolean isLog() {
        return getFAdsInstance().isLogEnabled();
    }

    /**
     * Returns whether the device is treated as a tablet
     */
    public static boolean isTablet(final Activity activity) {
        return getFAdsInstance().isTablet(activity);
    }

    /**
     * Clears the cache
     */
    public static boolean clearCache(Context context) {
        // A static utility that does not create or touch the module instance.
        return FAdsUtils.clearCache(context);
    }

    /**
     * This method convert dp into px
     *
     * @param activity - activity
     * @param dp       - size of the parameter (may be any x or y)
     */
    public static int dpToPx(final Activity activity, final int dp) {
        return FAdsUtils.dpToPx(activity, dp);
    }

    /**
     * Returns the module's log as a string
     */
    public static String getLogStackTrace() {
        // Returns the module's events JSON, not a Java stack trace.
        return getFAdsInstance().getEventsJson();
    }

    /**
     * Returns the cached connection name, or "unknown" if it can't be read
     */
    public static String getConnectionName(Context context) {
        String connectionName;
        try {
            // The flag is ignored: FAdsConnectivity returns only its cached name. Any exception
            // yields "unknown", which differs from the cache's own default "unknown_net".
            connectionName = FAdsConnectivity.getConnectionName(context, false /*Forced*/);
        } catch (Exception e) {
            connectionName = "unknown";
        }
        return connectionName;
    }

    /**
     * Set value for test device advertising id
     */
    @VisibleForTesting(otherwise = 2)
    public static void fadsSetUpTestDeviceAdvertisingId(String uuIdAds) {
        // otherwise = 2 is VisibleForTesting.PRIVATE, so production callers are expected not to
        // use this.
        getFAdsInstance().setTestDeviceAdvertisingId(uuIdAds);
    }

    /**
     * Set value for number of days from application install
     */
    public static void fadsSetDayFromInstall(Activity activity, int day) {
        getFAdsInstance().setDaysFromInstall(activity, day);
    }

    /**
     * Checks whether an event should be logged; returns true before initialization
     */
    public static boolean shouldLogEvent(String methodData, String eventName) {
        // Before initialization every event is allowed and a log line is written on each call.
        // isInit() itself may create the module.
        if (isInit()) {
            return FAdsEventFilter.isAllowed(methodData, eventName);
        } else {
            LogManager.Companion.writeLogs("Initialize FAds first");
            return true;
        }
    }
}
