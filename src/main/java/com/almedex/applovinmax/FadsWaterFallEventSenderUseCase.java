/*
 * Filters waterfall timing events by ad format and forwards only the slow ones to the app's
 * listener. initListener stores the listener and params in static fields and registers eventSender
 * with FAdsWaterfall. sendEvent compares timeMethod against the per-format thresholds from
 * FAdsParams. clear nulls both fields, after which every event is dropped.
 */
package com.almedex.applovinmax;

import java.util.HashMap;

public class FadsWaterFallEventSenderUseCase {

    private static FAdsApplovinMaxListener fAdsListener; //listener for ads events
    private static FAdsParams fAdsParams;

    /**
     * One shared sender instance, registered again on each initListener call.
     */
    private static final FAdsWaterfall.FAdsEventSender eventSender = new FAdsWaterfall.FAdsEventSender() {
        @Override
        public void sendEvent(AdFormat adFormat, String event, HashMap<String, String> params, float timeMethod) {
            // Before initListener or after clear, every event is dropped. The field is read once so
            // that a clear during handling cannot null it.
            FAdsParams fAdsParams = FadsWaterFallEventSenderUseCase.fAdsParams;
            if(fAdsParams ==null) return;
            // Any format other than these three sends nothing.
            switch (adFormat) {
                case INTERSTITIAL:
                    // A threshold of 0 or less turns the check off, and the comparison is strict.
                    // With a threshold of 2, a "request" event timed at 3 is sent and one at 2 is
                    // not. An event name containing both "request" and "waterfall" can be sent
                    // twice.
                    if(event.contains("request") && fAdsParams.getInterstitialLongRequest()>0 && timeMethod > fAdsParams.getInterstitialLongRequest()){
                        sentEvent(event, params, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("request interstitial timings:\n" + event, params);
                    }
                    if(event.contains("waterfall") && fAdsParams.getInterstitialLongWaterfall()>0 && timeMethod > fAdsParams.getInterstitialLongWaterfall()){
                        sentEvent(event, params, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("waterfall interstitial timings:\n" + event, params);
                    }
                    break;
                case REWARDED_VIDEO:
                    if(event.contains("request") && fAdsParams.getRewardedLongRequest()>0 && timeMethod > fAdsParams.getRewardedLongRequest()){
                        sentEvent(event, params, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("request rewarded timings:\n" + event, params);
                    }
                    if(event.contains("waterfall") && fAdsParams.getRewardedLongWaterfall()>0 && timeMethod > fAdsParams.getRewardedLongWaterfall()){
                        sentEvent(event, params, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("waterfall rewarded timings:\n" + event, params);
                    }
                    break;
                case BANNER:
                    if(event.contains("request") && fAdsParams.getBannerLongRequest()>0 && timeMethod > fAdsParams.getBannerLongRequest()){
                        sentEvent(event, params, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("request banner timings:\n" + event, params);
                    }
                    if(event.contains("waterfall") && fAdsParams.getBannerLongWaterfall()>0 && timeMethod > fAdsParams.getBannerLongWaterfall()){
                        sentEvent(event, params, EventLevel.DEFAULT.level());
                        FAdsUtils.writeLogs("waterfall banner timings:\n" + event, params);
                    }
                    break;
            }
        }

        @Override
        public void writeLog(AdFormat adFormat, String log) {
            // Logs whether or not params are set.
            FAdsUtils.writeLogs("waterfalls " + adFormat.toString() + ": " + log);
        }
    };

    /**
     * The sender stays registered with FAdsWaterfall but drops events until initListener is called
     * again.
     */
    static void clear(){
        fAdsListener = null;
        fAdsParams = null;
    }

    /**
     * Calling again replaces both the listener and the params.
     */
    static void initListener(FAdsApplovinMaxListener listener, FAdsParams params) {
        fAdsListener = listener;
        fAdsParams = params;

        FAdsWaterfall.setEventListener(eventSender);
    }

    /**
     * Reads the listener separately from the params, so a null listener drops the event even when
     * params are set.
     */
    private static void sentEvent(String event, HashMap<String, String> parameters, int event_level){
        if (fAdsListener != null) {
            fAdsListener.FAdsEvent(event, parameters, event_level);
        }
    }

}
