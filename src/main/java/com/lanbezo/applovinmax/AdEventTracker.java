/*
 * Checks reported request and waterfall timings against per-format thresholds and passes the slow
 * ones to a listener. init stores the listener and the FAdsParams config in static fields, then
 * installs timingCallback in FAdsWaterfallLogger. The callback looks up the config on every report
 * and goes through reportEvent and dispatchEvent to reach the listener. reset clears both fields,
 * so any later timing returns at the null-config check and any later event is dropped.
 */
package com.lanbezo.applovinmax;

import java.util.HashMap;

import logging.Logger;

public abstract class AdEventTracker {
    /**
     * Both fields are static and shared by every caller; they are null until init runs and again
     * after reset.
     */
    private static FAdsParams packageConfig;
    private static FAdsApplovinMaxListener listener;


    /**
     * Installs the timing listener in FAdsWaterfallLogger, so from this point on threshold checks run on
     * every reported timing.
     */
    public static void init(FAdsApplovinMaxListener listener, FAdsParams packageConfig) {
        AdEventTracker.listener = listener;
        AdEventTracker.packageConfig = packageConfig;
        // The fields are assigned before the callback is installed, so a timing reported right
        // after installation already finds a config.
        FAdsWaterfallLogger.setListener(timingCallback);
    }


    public static FAdsParams getPackageConfig() {
        return packageConfig;
    }

    /**
     * Sends the event to the listener without any threshold check; it is dropped silently when no
     * listener is set.
     */
    public static void reportEvent(String key,  HashMap data, int priority) {
        dispatchEvent(key, data, priority);
    }

    public  static void reset() {
        listener = null;
        packageConfig = null;
    }

        // Reports request/waterfall timings that exceed the configured per-format thresholds.
        private static final FAdsWaterfallLogger.EventListener timingCallback = new FAdsWaterfallLogger.EventListener() {
            @Override
            public void onEventWithData(FAdsAdType type,  String key,  HashMap data, float timeMs) {
                // The config is read again on each report rather than captured once, so a later
                // init or reset takes effect for the callbacks that follow.
                FAdsParams config = AdEventTracker.getPackageConfig();
                if (config == null) {
                    return;
                }

                switch (type) {
                    case BANNER:
                        // The "request" and "waterfall" checks are independent, so a key
                        // containing both words is tested against both thresholds and can be
                        // reported twice.
                        if (key.contains("request")) {
                            float bannerThreshold = config.getBannerLongRequest();
                            // A threshold of zero or less turns the check off, and the comparison
                            // is strict: with a threshold of 3000, a time of 3000.0 is not
                            // reported but 3000.5 is.
                            if (bannerThreshold > 0 && timeMs > bannerThreshold) {
                                AdEventTracker.reportEvent(key, data, FAdsEventPriority.DEFAULT.getValue());

                                Logger.Default.printLog("request banner timings:\n %s  %s  ", key, data);
                            }
                        }
                        if (key.contains("waterfall")) {
                            float bannerThreshold = config.getBannerLongWaterfall();
                            if (bannerThreshold > 0 && timeMs > bannerThreshold) {
                                AdEventTracker.reportEvent(key, data, FAdsEventPriority.DEFAULT.getValue());
                                Logger.Default.printLog("waterfall banner timings:\n %s  %s  ", key, data);
                            }
                        }
                        break;
                    // Interstitial follows the same two checks as banner, using its own pair of
                    // thresholds.
                    case INTERSTITIAL:
                        if (key.contains("request")) {
                            float interstitialThreshold = config.getInterstitialLongRequest();
                            if (interstitialThreshold > 0 && timeMs > interstitialThreshold) {
                                AdEventTracker.reportEvent(key, data, FAdsEventPriority.DEFAULT.getValue());

                                Logger.Default.printLog("request interstitial timings:\n %s  %s  ", key, data);
                            }
                        }
                        if (key.contains("waterfall")) {
                            float interstitialThreshold = config.getInterstitialLongWaterfall();
                            if (interstitialThreshold > 0 && timeMs > interstitialThreshold) {
                                AdEventTracker.reportEvent(key, data, FAdsEventPriority.DEFAULT.getValue());

                                Logger.Default.printLog("waterfall interstitial timings:\n %s  %s  ", key, data);
                            }
                        }
                        break;
                    // Rewarded also uses the same two checks, with the rewarded thresholds.
                    case REWARDED_VIDEO:
                        if (key.contains("request")) {
                            float rewardedThreshold = config.getRewardedLongRequest();
                            if (rewardedThreshold > 0 && timeMs > rewardedThreshold) {
                                AdEventTracker.reportEvent(key, data, FAdsEventPriority.DEFAULT.getValue());

                                Logger.Default.printLog("request rewarded timings:\n %s  %s  ", key, data);
                            }
                        }
                        if (key.contains("waterfall")) {
                            float rewardedThreshold = config.getRewardedLongWaterfall();
                            if (rewardedThreshold > 0 && timeMs > rewardedThreshold) {
                                AdEventTracker.reportEvent(key, data, FAdsEventPriority.DEFAULT.getValue());

                                Logger.Default.printLog("waterfall rewarded timings:\n %s %s  ", key, data);
                            }
                        }
                        break;

                    // Any other ad type is ignored and nothing is reported for it.
                    default:
                        break;
                }
            }

            @Override
            public void onEvent(FAdsAdType type,  String key) {
                Logger.Default.printLog("waterfalls %s %s %s  ", type.toString(), ": ", key);
            }
        };

    /**
     * The null check means events reported before init, or after reset, are silently discarded.
     */
    private static void dispatchEvent(String eventName, HashMap params, int priority) {
        if (listener != null) {
            listener.FAdsEvent(eventName, params, priority);
        }
    }
}
