/*
 * Static facade over one lazily created FAds. Calls that change state wrap their work in a
 * Runnable and hand it to FAdsUtils.runOnUiThread with FAds' main handler. Queries such as
 * isGDPRApplicable, isLog, isTabletScreen, dpToPx and getConnectionName instead run on the
 * caller's thread. The usual order is setListener, then preInitializationNetworks, then
 * initializeConfig, then show calls; show calls before MoPub has started only log.
 */
package com.almedex.fads;

import android.app.Activity;
import android.content.Context;

import com.almedex.admobmediation.FAdsConnectivity;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Static entry point of the ads module. Calls that change the ads run on the main thread.
 */
public class FAdsObject {

    /**
     * Created on first use by getFAdsInstance and then reused, so every call here works on the
     * same FAds.
     */
    private static FAds instance;

    static FAds getFAdsInstance() {
        if (instance == null) {
            instance = new FAds();
        }
        return instance;
    }

    private static void runOnUiThread(Runnable r) {
        FAdsUtils.runOnUiThread(getFAdsInstance().getMainHandler(), r);
    }

    public static void setListener(final FAdsListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setListener(listener);
            }
        });
    }

    public static void initializeConfig(final Activity activity, final String configUrl, final String statUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().initConfig(activity, configUrl, statUrl);
            }
        });
    }

    /**
     * Starts the networks named by the config before MoPub, when the config comes.
     */
    public static void preInitializationNetworks(final boolean isTestDevice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setPreInitialization(isTestDevice);
            }
        });
    }

    public static void grantConsent(final Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setConsent(activity);
            }
        });
    }

    /**
     * Null until MoPub has started and knows where the user is.
     */
    public static Boolean isGDPRApplicable() {
        // Returns null while the personal info manager does not exist yet. gdprApplies itself may
        // also return null.
        PersonalInfoManager pim = MoPub.getPersonalInformationManager();
        return pim == null ? null : pim.gdprApplies();
    }

    public static void bannerShow(final Activity activity, final String placement, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showBanner(placement, tag);
            }
        });
    }

    public static void bannerHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().hideBanner();
            }
        });
    }

    public static void interstitialShow(final String placement, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The boolean that showInterstitial returns is dropped, so callers learn of a
                // skipped show only through the log.
                getFAdsInstance().showInterstitial(placement, tag);
            }
        });
    }

    public static void rewardedShow(final String placement, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().showRewarded(placement, tag);
            }
        });
    }

    public static void fadsEnableBanner(Activity activity, final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setBannerActive(enable);
            }
        });
    }

    public static void fadsEnableInterstitial(Activity activity, final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setInterstitialActive(enable);
            }
        });
    }

    public static void fadsEnableRewarded(Activity activity, final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setRewardedActive(enable);
            }
        });
    }

    /**
     * Reads the parsed config's log flag, which is false until a config with logging has been
     * applied.
     */
    public static boolean isLog() {
        return getFAdsInstance().isLogEnabled();
    }

    /**
     * A screen whose shorter side is 600 dp or more.
     */
    public static boolean isTabletScreen(Activity activity) {
        // Example: a phone at 360 dp returns false, while tablets at 600 dp and 800 dp return
        // true.
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Activity activity, int dp) {
        return FAdsUtils.dpToPx(activity, dp);
    }

    public static String getConnectionName(Context context) {
        // Any exception from the connectivity lookup is turned into "unknown".
        try {
            return FAdsConnectivity.getConnectionName(context, false);
        } catch (Exception e) {
            return "unknown";
        }
    }
}
