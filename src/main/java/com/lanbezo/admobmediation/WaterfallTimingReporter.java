/*
 * Checks FAdsWaterfall timing events against configured thresholds and forwards the slow ones to a
 * mediation listener. install stores the listener and the FAdsParams and registers the shared
 * eventSender with FAdsWaterfall. reset clears the listener and config but leaves the sender
 * registered, so afterwards sendEvent returns early and only writeLog still logs.
 */
package com.lanbezo.admobmediation;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class WaterfallTimingReporter {
    @Nullable
    private static FAdsAdmobMediationListener listener;
    @Nullable
    private static FAdsParams timingConfig;

    /**
     * Returns null before install and after reset.
     */
    public static FAdsParams getTimingConfig() {
        return timingConfig;
    }

    public static void dispatchEvent(String event, HashMap<String, String> params, int category) {
        fireListenerEvent(event, params, category);
    }

    /**
     * The ad format picks which pair of thresholds applies, and a "request" or "waterfall"
     * substring in the event name picks between them. For example, "ad_banner_longrequest" with a
     * threshold of 3 and timeSeconds 4.2 is dispatched and logged, while 2.9 is dropped. A
     * threshold of zero or less turns that check off.
     */
    private static final FAdsWaterfall.FAdsEventSender eventSender = new FAdsWaterfall.FAdsEventSender() {
        @Override
        public void sendEvent(AdFormat adFormat, String name, HashMap<String, String> params, float timeSeconds) {
            // Read once, so that a reset during handling cannot null it.
            FAdsParams timingConfig = getTimingConfig();
            if (timingConfig == null) return;

            switch (adFormat) {
                case BANNER:
                    // Request тайминг для Banner
                    if (name.contains("request") && timingConfig.getBannerLongRequest() > 0 && timeSeconds > timingConfig.getBannerLongRequest()) {
                        dispatchEvent(name, params, LogLevel.DEFAULT.getLevel());
                        FAdsUtils.logWithParams("request banner timings:\n" + name, params);
                    }
                    // Waterfall тайминг для Banner
                    if (name.contains("waterfall") && timingConfig.getBannerLongWaterfall() > 0 && timeSeconds > timingConfig.getBannerLongWaterfall()) {
                        dispatchEvent(name, params, LogLevel.DEFAULT.getLevel());
                        FAdsUtils.logWithParams("waterfall banner timings:\n" + name, params);
                    }
                    break;

                case INTERSTITIAL:
                    // Request тайминг для Interstitial
                    if (name.contains("request") && timingConfig.getInterstitialLongRequest() > 0 && timeSeconds > timingConfig.getInterstitialLongRequest()) {
                        dispatchEvent(name, params, LogLevel.DEFAULT.getLevel());
                        FAdsUtils.logWithParams("request interstitial timings:\n" + name, params);
                    }
                    // Waterfall тайминг для Interstitial
                    if (name.contains("waterfall") && timingConfig.getInterstitialLongWaterfall() > 0 && timeSeconds > timingConfig.getInterstitialLongWaterfall()) {
                        dispatchEvent(name, params, LogLevel.DEFAULT.getLevel());
                        FAdsUtils.logWithParams("waterfall interstitial timings:\n" + name, params);
                    }
                    break;

                case REWARDED_VIDEO:
                    // Request тайминг для Rewarded
                    if (name.contains("request") && timingConfig.getRewardedLongRequest() > 0 && timeSeconds > timingConfig.getRewardedLongRequest()) {
                        dispatchEvent(name, params, LogLevel.DEFAULT.getLevel());
                        FAdsUtils.logWithParams("request rewarded timings:\n" + name, params);
                    }
                    // Waterfall тайминг для Rewarded
                    if (name.contains("waterfall") && timingConfig.getRewardedLongWaterfall() > 0 && timeSeconds > timingConfig.getRewardedLongWaterfall()) {
                        dispatchEvent(name, params, LogLevel.DEFAULT.getLevel());
                        FAdsUtils.logWithParams("waterfall rewarded timings:\n" + name, params);
                    }
                    break;

                // Formats other than the three above are ignored.
                default:
                    break;
            }
        }

        @Override
        public void writeLog(AdFormat adFormat, String message) {
            // Not gated by the timing config, so this logs whenever the sender is registered, even
            // after reset.
            FAdsUtils.logIfDebug("waterfalls " + adFormat.toString() + ": " + message);
        }
    };


    /**
     * Must run before events arrive for anything to be forwarded; calling it again replaces both
     * the listener and the config.
     */
    public static void install(FAdsAdmobMediationListener l, FAdsParams timing) {
        listener = l;
        timingConfig = timing;
        FAdsWaterfall.setEventListener(eventSender);
    }

    public static void reset() {
        listener = null;
        timingConfig = null;
    }

    /**
     * Drops the event when no listener is installed; the category is passed through as the
     * listener's type argument.
     */
    private static void fireListenerEvent(String eventName, HashMap<String, String> params, int type) {
        if (listener != null) {
            listener.FAdsEvent(eventName, params, type);
        }
    }
}
