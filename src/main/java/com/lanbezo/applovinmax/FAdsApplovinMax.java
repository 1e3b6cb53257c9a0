/*
 * Exposes the ad SDK as static methods that forward to one shared FAdsManager obtained through
 * getFAdsInstance. Setters, enable toggles, consent calls and show calls are wrapped in a Runnable
 * and handed to FAdsConfigUtils.postToHandler with the manager's main handler. Getters and a few
 * setters, such as setAdjustEventToken, call the manager directly on the caller's thread. Each
 * posted task calls getFAdsInstance again when it runs, so the manager it uses is the one current
 * at that moment.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.applovin.sdk.AppLovinSdk;

import logging.Logger;

public class FAdsApplovinMax {

    public static final String MODULE_VERSION = "1.9.7";
    /**
     * Reports the AppLovin SDK version string, not this module's own version, which is held in
     * MODULE_VERSION.
     */
    public static final String FADS_VERSION = AppLovinSdk.VERSION;

    /**
     * The shared wrapper, created lazily in getFAdsInstance and replaced there; nothing outside
     * this class assigns it.
     */
    private static FAdsApplovinMax instance;

    /**
     * The manager behind every static call; each wrapper builds its own manager in the private
     * constructor.
     */
    private FAdsManager fAdsModule;

    /**
     * Private, so wrappers come only from getFAdsInstance.
     */
    private FAdsApplovinMax() {
        fAdsModule = new FAdsManager();
    }

    public static int dpToPx(Activity activity, int dp) {
        return FAdsConfigUtils.toPixels(activity, dp);
    }

    public static boolean clearCache(Context context) {
        return FAdsConfigUtils.clearConfigCache(context);
    }

    /**
     * The varargs array reference is captured by the Runnable, so if the caller changes that array
     * before the task runs, the task sees the change.
     */
    public static void setAdContent(@Nullable String ads_key, @Nullable String... adsId) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setParamValues(ads_key, adsId);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread, unlike the posted setters, and returns the
     * manager's value as it is.
     */
    public static double getLTVRevenue(Activity activity) {
        return getFAdsInstance().getLtvValue(activity);
    }

    /**
     * Called directly, not posted, so the manager's initialize runs on the caller's thread.
     */
    public static void initializeConfig(Activity activity, @Nullable String omsdkJS, @Nullable String password, @Nullable String url_content) {
        getFAdsInstance().initialize(activity, omsdkJS, password, url_content);
    }

    /**
     * On the first call instance is null, so a new wrapper and FAdsManager are built. On later
     * calls, if the current manager reports isInitializedFlag as true, a fresh wrapper with a new
     * manager replaces it; otherwise the same manager is returned. Callers that hold on to a
     * returned manager may therefore end up holding a different object from the one later calls
     * return.
     */
    public static FAdsManager getFAdsInstance() {
        if (instance == null) {
            instance = new FAdsApplovinMax();
        } else if (instance.fAdsModule.isInitializedFlag()) {
            instance = null;
            instance = new FAdsApplovinMax();
        }
        return instance.fAdsModule;
    }

    /**
     * Any exception from NetworkState.getConnectionType is caught and replaced by "unknown", so
     * this method never throws from that call.
     */
    public static String getConnectionName(Context context) {
        String connectionName;
        try {
            connectionName = NetworkState.getConnectionType(context, false);
        } catch (Exception e) {
            connectionName = "unknown";
        }
        return connectionName;
    }

    /**
     * Reads the manager's isStarted flag; calling it also creates the singleton if none exists
     * yet.
     */
    public static boolean isInit() {
        return getFAdsInstance().isStarted();
    }

    /**
     * Returns the manager's int status code for the placement; a null placement name is passed
     * through unchanged.
     */
    public static int interstitialReadyStatus(@Nullable String placementName) {
        return getFAdsInstance().canShowInterstitial(placementName);
    }

    /**
     * Returns getCurrentAdState as the rewarded status code, with no placement argument.
     */
    public static int rewardedReadyStatus() {
        return getFAdsInstance().getCurrentAdState();
    }

    public static boolean isTablet(Activity context) {
        return getFAdsInstance().isTablet(context);
    }

    public static void setTablet(final boolean val) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setTablet(val);
            }
        });
    }

    /**
     * The log switch maps to the manager's test-mode flag, which isLog reads back.
     */
    public static void setLog(final boolean isLogEnabled) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setTestModeFlag(isLogEnabled);
            }
        });
    }

    public static boolean isLog() {
        return getFAdsInstance().isTestModeEnabled();
    }

    /**
     * Always returns an empty string.
     */
    public static String getLogStackTrace() {
        return "";
    }

    /**
     * Synchronous: the key and value go straight to setTrackingEvent without being posted.
     */
    public static void setAdjustEventToken(String key, String value) {
        getFAdsInstance().setTrackingEvent(key, value);
    }

    /**
     * The Adjust-initialized flag is forwarded as setLoggingEnabled on the manager.
     */
    public static void setAdjustInitialized(boolean adjustInitialized) {
        getFAdsInstance().setLoggingEnabled(adjustInitialized);
    }

    public static void fadsSetUserId(@Nullable String userId) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setUserId(userId);
            }
        });
    }

    public static void setListener(final FAdsApplovinMaxListener listener) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setListener(listener);
            }
        });
    }

    /**
     * Public only for tests, and treated as private by lint elsewhere; the ID is passed to
     * setCustomData directly, not posted.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static void fadsSetUpTestDeviceAdvertisingId(String advertisingId) {
        getFAdsInstance().setCustomData(advertisingId);
    }

    /**
     * Consent is applied in a posted task, with the activity captured for use when the task runs.
     */
    public static void grantConsent(final Activity context, final boolean isGdpr) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setConsent(context, isGdpr);
            }
        });
    }

    /**
     * Synchronous; returns the height the manager computes from the activity and the density.
     */
    public static int fAdsApplyBannerHeight(Activity context, double density) {
        return getFAdsInstance().resizeBanner(context, density);
    }

    public static boolean fAdsIsBannerAdaptive() {
        return getFAdsInstance().isAdaptiveBanner();
    }

    public static void fadsApplyBannerBackground(int color) {
        getFAdsInstance().applyBannerBackground(color);
    }

    /**
     * The day count is passed to setHeightValue as its value.
     */
    public static void fadsSetDayFromInstall(Activity activity, int day) {
        getFAdsInstance().setHeightValue(activity, day);
    }

    /**
     * The enable toggles for rewarded, interstitial and banner all follow this pattern: the
     * activity and the flag are captured and applied later on the manager's handler.
     */
    public static void fadsEnableRewarded(final Activity activity, final boolean enable) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setRewardedEnabled(activity, enable);
            }
        });
    }

    /**
     * Both CCPA flags go to setCcpaFlags in one posted task, so they are always applied together.
     */
    public static void setCCPA(@NonNull final Activity activity, final boolean canSell, final boolean hasConsent) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setCcpaFlags(activity, canSell, hasConsent);
            }
        });
    }

    /**
     * bannerName comes before fShowBanner here, and both are passed to showBanner in that same
     * order.
     */
    public static void bannerShow(@NonNull final Activity activity, @Nullable String bannerName, @Nullable String fShowBanner) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showBanner(activity, bannerName, fShowBanner);
            }
        });
    }

    public static void bannerHide() {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().hideBannerPublic();
            }
        });
    }

    public static void fadsEnableInterstitial(final Activity activity, final boolean enable) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setInterstitialEnabled(activity, enable);
            }
        });
    }

    /**
     * fShowInterstitial comes first and interstitialName second, the same order showInterstitial
     * receives them.
     */
    public static void interstitialShow(@Nullable final String fShowInterstitial, @Nullable final String interstitialName) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showInterstitial(fShowInterstitial, interstitialName);
            }
        });
    }

    /**
     * fShowRewarded comes first and rewardedName second, the same order showRewarded receives
     * them.
     */
    public static void rewardedShow(@Nullable final String fShowRewarded, @Nullable final String rewardedName) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showRewarded(fShowRewarded, rewardedName);
            }
        });
    }

    public static void fadsEnableBanner(final Activity activity, final boolean enable) {
        FAdsConfigUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setBannerEnabled(activity, enable);
            }
        });
    }

    /**
     * Before the manager has started, this logs a notice and returns true, so nothing is filtered.
     * After start, FAdsEventFilter decides; for example, ("ad_show", "x") returns false only if
     * the first rule whose mask matches "ad_show" lists "x" as denied.
     */
    public static boolean shouldLogEvent(String eventType, String params) {
        if (isInit()) {
            return FAdsEventFilter.isAllowed(eventType, params);
        } else {
            Logger.Default.printLog("Initialize FAds first");
            return true;
        }
    }
}
