/*
 * Filters mediation timing events from FAdsWaterfall and forwards only the slow ones to a
 * listener. init stores the listener and remote config in static fields and registers eventSender
 * with FAdsWaterfall. release clears both fields, after which events are dropped because config is
 * null. For each ad format, an event whose name contains "request" or "waterfall" is compared
 * against that format's threshold from the config. Only values above a positive threshold are
 * passed on and logged.
 */
package com.almedex.admobmediation;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class FAdsWaterfallReporter {

    @Nullable private static FAdsAdmobMediationListener listener;
    @Nullable private static FAdsRemoteConfig config;

    static void init(FAdsAdmobMediationListener listener, FAdsRemoteConfig remoteConfig) {
        FAdsWaterfallReporter.listener = listener;
        config = remoteConfig;
        FAdsWaterfall.setEventListener(eventSender);
    }

    static void release() {
        listener = null;
        config = null;
    }

    /**
     * Static, so the same single instance is registered no matter how often init runs.
     */
    private final static FAdsWaterfall.FAdsEventSender eventSender = new FAdsWaterfall.FAdsEventSender() {
        @Override
        public void sendEvent(AdFormat adFormat, String eventName, HashMap<String, String> params, float mediationSecond) {
            // Without a config nothing is reported, so events arriving before init or after
            // release are dropped.
            if (config == null) return;
            switch (adFormat) {
                case BANNER:
                    // Example: with getBannerLongRequest() returning 3, an event whose name
                    // contains "request" and whose mediationSecond is 4.5 is forwarded at DEFAULT
                    // level, while 2.0 is not. A threshold of 0 or less disables the check.
                    if (eventName.contains("request") &&
                            config.getBannerLongRequest() > 0 &&
                            mediationSecond > config.getBannerLongRequest()) {
                        notifyListener(eventName, params, FAdsEventLevel.DEFAULT.getLevel());
                        FAdsLogger.logWithParams("request banner timings:\n" + eventName, params);
                    }
                    // Checked independently of the request branch, so a name containing both words
                    // can be reported twice.
                    if (eventName.contains("waterfall") &&
                            config.getBannerLongWaterfall() > 0 &&
                            mediationSecond > config.getBannerLongWaterfall()) {
                        notifyListener(eventName, params, FAdsEventLevel.DEFAULT.getLevel());
                        FAdsLogger.logWithParams("waterfall banner timings:\n" + eventName, params);
                    }
                    break;
                case INTERSTITIAL:
                    if (eventName.contains("request") &&
                            config.getInterstitialLongRequest() > 0 &&
                            mediationSecond > config.getInterstitialLongRequest()) {
                        notifyListener(eventName, params, FAdsEventLevel.DEFAULT.getLevel());
                        FAdsLogger.logWithParams("request interstitial timings:\n" + eventName, params);
                    }
                    if (eventName.contains("waterfall") &&
                            config.getInterstitialWaterfallLimit() > 0 &&
                            mediationSecond > config.getInterstitialWaterfallLimit()) {
                        notifyListener(eventName, params, FAdsEventLevel.DEFAULT.getLevel());
                        FAdsLogger.logWithParams("waterfall interstitial timings:\n" + eventName, params);
                    }
                    break;
                case REWARDED_VIDEO:
                    if (eventName.contains("request") &&
                            config.getRewardedLongRequest() > 0 &&
                            mediationSecond > config.getRewardedLongRequest()) {
                        notifyListener(eventName, params, FAdsEventLevel.DEFAULT.getLevel());
                        FAdsLogger.logWithParams("request rewarded timings:\n" + eventName, params);
                    }
                    if (eventName.contains("waterfall") &&
                            config.getRewardedWaterfallLimit() > 0 &&
                            mediationSecond > config.getRewardedWaterfallLimit()) {
                        notifyListener(eventName, params, FAdsEventLevel.DEFAULT.getLevel());
                        FAdsLogger.logWithParams("waterfall rewarded timings:\n" + eventName, params);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void writeLog(AdFormat adFormat, String log) {
            // Log lines only go to debug output and are never forwarded to the listener.
            FAdsLogger.logDebug("waterfalls " + adFormat.toString() + ": " + log);
        }
    };

    private static void notifyListener(String eventName, HashMap<String, String> bundle, int level) {
        // The listener is null after release or if init received null, and events are then
        // silently dropped.
        if (listener != null) {
            listener.FAdsEvent(eventName, bundle, level);
        }
    }
}
