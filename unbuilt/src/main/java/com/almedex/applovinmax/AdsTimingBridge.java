/*
 * Forwards timing reports from FAdsTimings to a registered listener. register stores the listener
 * and config in static fields and installs one shared timing listener, and unregister clears those
 * fields. Every message is logged. An event is passed on only when its ad type and message text
 * match and the elapsed time exceeds a positive configured threshold. Registering again replaces
 * the earlier listener and config.
 */
package com.almedex.applovinmax;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

import logging.FAdsLogger;

public class AdsTimingBridge {

    /**
     * Both fields are static, so one listener and one config serve the whole process at a time.
     */
    @Nullable private static FAdsApplovinMaxListener listener;
    @Nullable private static FAdsConfig config;

    static void register(FAdsApplovinMaxListener listenerCallback, FAdsConfig configs) {
        listener = listenerCallback;
        config = configs;
        FAdsTimings.setLogger(timingListener);
    }

    static void unregister() {
        listener = null;
        config = null;
    }

    /**
     * Created once with the class, and register hands this same instance to FAdsTimings on every
     * call.
     */
    private static final FAdsTimings.Listener timingListener = new FAdsTimings.Listener() {
        @Override
        public void logMessage(FAdsAdType adType, String message) {
            // Logged on every call, whether or not a listener is registered.
            FAdsLogger.instance.log("waterfalls %s %s %s  ", adType.toString(), ": ", message);
        }

        @Override
        public void logEvent(FAdsAdType adType, String message, HashMap<String, String> info, float time) {
            // Without a config there are no thresholds, so nothing is dispatched. The field is read
            // once so that an unregister during handling cannot null it.
            FAdsConfig config = AdsTimingBridge.config;
            if (config == null) return;
            switch (adType) {
                case BANNER:
                    // The request and waterfall checks are independent, so a message containing
                    // both words can dispatch twice, and a threshold of zero or below disables a
                    // check. Example: with a banner request threshold of 3 and time 4.5, the
                    // message "banner request" gives one dispatch, while a time of exactly 3 gives
                    // none because the comparison is strict.
                    if (message.contains("request")
                            && config.getBannerLongRequest() > 0
                            && time > config.getBannerLongRequest()) {
                        dispatchEvent(message, info, FAdsEventLevel.DEFAULT.getValue());
                        FAdsLogger.instance.log("request banner timings:\n %s  %s  ", message, info);
                    }
                    if (message.contains("waterfall")
                            && config.getBannerLongWaterfall() > 0
                            && time > config.getBannerLongWaterfall()) {
                        dispatchEvent(message, info, FAdsEventLevel.DEFAULT.getValue());
                        FAdsLogger.instance.log("waterfall banner timings:\n %s  %s  ", message, info);
                    }
                    break;
                case INTERSTITIAL:
                    if (message.contains("request")
                            && config.getInterstitialLongRequest() > 0
                            && time > config.getInterstitialLongRequest()) {
                        dispatchEvent(message, info, FAdsEventLevel.DEFAULT.getValue());
                        FAdsLogger.instance.log("request interstitial timings:\n %s  %s  ", message, info);
                    }
                    if (message.contains("waterfall")
                            && config.getInterstitialLongWaterfall() > 0
                            && time > config.getInterstitialLongWaterfall()) {
                        dispatchEvent(message, info, FAdsEventLevel.DEFAULT.getValue());
                        FAdsLogger.instance.log("waterfall interstitial timings:\n %s  %s  ", message, info);
                    }
                    break;
                case REWARDED_VIDEO:
                    if (message.contains("request")
                            && config.getRewardedLongRequest() > 0
                            && time > config.getRewardedLongRequest()) {
                        dispatchEvent(message, info, FAdsEventLevel.DEFAULT.getValue());
                        FAdsLogger.instance.log("request rewarded timings:\n %s  %s  ", message, info);
                    }
                    if (message.contains("waterfall")
                            && config.getRewardedLongWaterfall() > 0
                            && time > config.getRewardedLongWaterfall()) {
                        dispatchEvent(message, info, FAdsEventLevel.DEFAULT.getValue());
                        FAdsLogger.instance.log("waterfall rewarded timings:\n %s %s  ", message, info);
                    }
                    break;
                // Other ad types are only logged by logMessage, and their events are ignored here.
                default:
                    break;
            }
        }
    };

    /**
     * Every timing event is sent with DEFAULT severity. The listener is copied to a local once, so
     * an unregister between the null check and the call cannot cause a null dereference.
     */
    private static void dispatchEvent(String message, HashMap<String, String> info, int severity) {
        FAdsApplovinMaxListener currentListener = listener;
        if (currentListener != null) {
            currentListener.FAdsEvent(message, info, severity);
        }
    }
}
