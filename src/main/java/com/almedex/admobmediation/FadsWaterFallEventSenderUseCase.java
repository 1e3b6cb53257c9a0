/*
 * Forwards waterfall timing events to a mediation listener when a measured time exceeds a
 * per-format limit from the stored parameters. initListener stores the listener and parameters and
 * registers the one shared sender with FAdsWaterfall. clear drops both, after which the sender
 * ignores every event because the parameters are null. Events that pass a limit are both sent to
 * the listener and written to the log.
 */
package com.almedex.admobmediation;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Interface implementation for the waterfall
 * {@link FAdsWaterfall.FAdsEventSender}
 */
public class FadsWaterFallEventSenderUseCase {

    @Nullable
    private static FAdsAdmobMediationListener fAdsListener;

    @Nullable
    private static FAdsParams fAdsParams;

    /**
     * Single static instance, so repeated initListener calls register the same object.
     */
    private static final FAdsWaterfall.FAdsEventSender eventSender = new FAdsWaterfall.FAdsEventSender() {

        @Override
        public void sendEvent(AdFormat adFormat, String fullName, HashMap<String, String> data, float fullResult) {
            if (fAdsParams == null) return;
            switch (adFormat) {
                case BANNER:
                    // A limit of zero or below turns this report off; the comparison is strict, so
                    // with a limit of 3, a fullResult of 4.5 is reported and 3 is not.
                    if (fullName.contains("request") && fAdsParams.getBannerLongRequest() > 0
                        && fullResult > fAdsParams.getBannerLongRequest()) {
                        sentEvent(fullName, data, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("request banner timings:\n" + fullName, data);
                    }
                    // Tested separately from the request check, so a name containing both
                    // "request" and "waterfall" is reported twice.
                    if (fullName.contains("waterfall") && fAdsParams.getBannerLongWaterfall() > 0
                        && fullResult > fAdsParams.getBannerLongWaterfall()) {
                        sentEvent(fullName, data, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("waterfall banner timings:\n" + fullName, data);
                    }
                    break;
                case REWARDED:
                    if (fullName.contains("request") && fAdsParams.getRewardedLongRequest() > 0
                        && fullResult > fAdsParams.getRewardedLongRequest()) {
                        sentEvent(fullName, data, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("request rewarded timings:\n" + fullName, data);
                    }
                    if (fullName.contains("waterfall") && fAdsParams.getRewardedLongWaterfall() > 0
                        && fullResult > fAdsParams.getRewardedLongWaterfall()) {
                        sentEvent(fullName, data, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("waterfall rewarded timings:\n" + fullName, data);
                    }
                    break;
                case INTER:
                    if (fullName.contains("request") && fAdsParams.getInterstitialLongRequest() > 0
                        && fullResult > fAdsParams.getInterstitialLongRequest()) {
                        sentEvent(fullName, data, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("request interstitial timings:\n" + fullName, data);
                    }
                    if (fullName.contains("waterfall") && fAdsParams.getInterstitialLongWaterfall() > 0
                        && fullResult > fAdsParams.getInterstitialLongWaterfall()) {
                        sentEvent(fullName, data, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("waterfall interstitial timings:\n" + fullName, data);
                    }
                    break;
                // Formats other than BANNER, REWARDED and INTER are never reported.
                default:
                    // do nothing
                    break;
            }
        }

        @Override
        public void writeLog(AdFormat adFormat, String text) {
            // Logging does not depend on the parameters, so it still runs after clear.
            FAdsUtils.writeLogs("waterfalls " + adFormat.toString()
                + ": " + text);
        }
    };

    /**
     * Does not unregister the sender from FAdsWaterfall; it stays registered but does nothing
     * until initListener runs again.
     */
    static void clear() {
        fAdsListener = null;
        fAdsParams = null;
    }

    /**
     * Events arriving before this call are dropped because the parameters are still null.
     */
    static void initListener(FAdsAdmobMediationListener listener, FAdsParams params) {
        fAdsListener = listener;
        fAdsParams = params;
        FAdsWaterfall.setEventListener(eventSender);
    }

    private static void sentEvent(String eventName, HashMap<String, String> params, int eventLevel) {
        // Copies the field to a local so a concurrent clear between the null check and the call
        // cannot cause a null dereference.
        FAdsAdmobMediationListener listener = fAdsListener;
        if (listener != null) {
            listener.FAdsEvent(eventName, params, eventLevel);
        }
    }
}
