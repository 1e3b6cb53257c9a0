/*
 * Times ad loads for the banner, interstitial and rewarded formats and reports them through one
 * static FAdsEventSender. A caller first stamps a start time with a setXxxTimeRequest method
 * (which also stores the line item and adapter class) or a setXxxTimeWaterfall method. Later it
 * calls the matching calculateXxx method, which measures the elapsed time and passes a parameter
 * map to the sender through sendFAdsEvent. All timing state is static and shared, and a calculate
 * method does nothing if its set method was never called. Separate helpers read an AdMob
 * ResponseInfo to classify each adapter's load state, pick a line-item latency and, in test mode,
 * log the whole waterfall.
 */
package com.lanbezo.admobmediation;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import c.AdapterNameMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FAdsWaterfall {
    /**
     * These three labels are the only values generateAdLoadState returns; extractLineItemLatency
     * compares against AD_LOADED.
     */
    public static final String FAILED_TO_LOAD = "FAILED_TO_LOAD";
    public static final String AD_LOAD_NOT_ATTEMPTED = "AD_LOAD_NOT_ATTEMPTED";
    public static final String AD_LOADED = "AD_LOADED";
    /**
     * Stays null until setEventListener is called; while it is null, writeLog and sendEvent drop
     * every message and event.
     */
    private static FAdsEventSender eventListener;

    public interface FAdsEventSender {
        void writeLog(AdFormat adFormat, String message);
        void sendEvent(AdFormat adFormat, String name, HashMap<String, String> params, float timeSeconds);
    }
    /**
     * Mutable holder for a start time plus an optional adapter class and line item. The time-only
     * constructor leaves className and lineItem null, so objects built that way are only passed to
     * sendFAdsEvent with sendNetwork false.
     */
    public static class AdUnitParam{
        long timeRequest;
        String lineItem;
        String className;

        public AdUnitParam(String className, long timeRequest, String lineItem) {
            this.className = className;
            this.timeRequest = timeRequest;
            this.lineItem = lineItem;
        }

        public AdUnitParam(long timeRequest) {
            this.timeRequest = timeRequest;
        }

        public void set(long timeRequest) {
            this.timeRequest = timeRequest;
        }

        public void set(String className, long timeRequest, String lineItem) {
            this.className = className;
            this.timeRequest = timeRequest;
            this.lineItem = lineItem;
        }
    }

    /**
     * Banner and interstitial each keep a single slot that is overwritten in place, so only the
     * latest request is timed. Rewarded requests are keyed by line item, so several rewarded loads
     * can each keep their own start time.
     */
    private static AdUnitParam bannerTimeRequest;
    private static AdUnitParam interstitialTimeRequest;
    private static final Map<String,AdUnitParam> rewardedTimeRequest = new HashMap<>();
    private static AdUnitParam bannerTimeWaterfall;
    private static AdUnitParam interstitialTimeWaterfall;
    private static AdUnitParam rewardedTimeWaterfall;

    /**
     * Puts each key on its own line as "key: value", in the order of the Bundle's keySet.
     */
    private static String bundleToString(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : bundle.keySet()) {
            stringBuilder.append("\n").append(key).append(": ");
            stringBuilder.append(bundle.get(key));
        }
        return stringBuilder.toString();
    }

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock changes
     * cannot skew the durations; every difference is in milliseconds.
     */
    private static long getTimeNow() {
        return SystemClock.elapsedRealtime();
    }

    public static void setBannerTimeRequest(String lineItem, String className) {
        if(bannerTimeRequest == null){
            bannerTimeRequest = new AdUnitParam(className, getTimeNow(), lineItem);
        } else {
            bannerTimeRequest.set(className, getTimeNow(), lineItem);
        }
    }
    public static void setInterstitialTimeRequest(String lineItem, String className) {
        if(interstitialTimeRequest == null){
            interstitialTimeRequest = new AdUnitParam(className, getTimeNow(), lineItem);
        } else {
            interstitialTimeRequest.set(className, getTimeNow(), lineItem);
        }
    }
    /**
     * put replaces any earlier start for the same line item; a null line item is accepted as a
     * HashMap key.
     */
    public static void setRewardedTimeRequest(String lineItem, String className) {
        rewardedTimeRequest.put(lineItem, new AdUnitParam(className, getTimeNow(), lineItem));
    }

    /**
     * Marks the start of a waterfall; the waterfall getters and calculate methods measure from
     * this point.
     */
    public static void setBannerTimeWaterfall() {
        if(bannerTimeWaterfall == null){
            bannerTimeWaterfall = new AdUnitParam(getTimeNow());
        } else {
            bannerTimeWaterfall.set(getTimeNow());
        }
    }
    public static void setInterstitialTimeWaterfall() {
       if(interstitialTimeWaterfall == null){
            interstitialTimeWaterfall = new AdUnitParam(getTimeNow());
        } else {
            interstitialTimeWaterfall.set(getTimeNow());
        }
    }
    public static void setRewardedTimeWaterfall() {
        if(rewardedTimeWaterfall == null){
            rewardedTimeWaterfall = new AdUnitParam(getTimeNow());
        } else {
            rewardedTimeWaterfall.set(getTimeNow());
        }
    }

    /**
     * Sentinel the latency getters return when no waterfall start was recorded; setUpLatency
     * treats it as missing data.
     */
    private static final long WATERFALL_LATENCY_ERROR = -1;

    /**
     * With a ResponseInfo, the method adds lineitem_latency and waterfall_latency only when a
     * loaded adapter is found and the waterfall latency is not the sentinel. For example, adapter
     * latency 350 and waterfall 1200 give "350" and "1200". Otherwise it sends an ad_assert event
     * of type latency_is_empty to the listener passed in, which shadows the static field. Without
     * a ResponseInfo, waterfall_latency is written as given, even -1.
     */
    public static synchronized void setUpLatency(@Nullable FAdsAdmobMediationListener eventListener, @Nullable ResponseInfo info, long waterfallLatencyNew, HashMap<String, String> params) {
        if (info != null) {
            FadsLineItemInfo lineItemLatency = extractLineItemLatency(info, waterfallLatencyNew);
            if (lineItemLatency != null && waterfallLatencyNew != WATERFALL_LATENCY_ERROR) {
                params.put("lineitem_latency", String.valueOf(lineItemLatency.getLineItemLatency()));
                params.put("waterfall_latency", String.valueOf(lineItemLatency.getWaterFallLatency()));
            } else if(eventListener!=null){
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("type", "latency_is_empty");
                FAdsUtils.putMediation(eventParams);
                eventListener.FAdsEvent("ad_assert", eventParams, LogLevel.DEFAULT.getLevel());
            }
        } else {
            params.put("waterfall_latency", String.valueOf(waterfallLatencyNew));
        }
    }

    /**
     * Milliseconds since setBannerTimeWaterfall; a start at 10000 read at 12500 gives 2500.
     */
    public static long getBannerLatencyWaterfall() {
        if (bannerTimeWaterfall == null)
            return WATERFALL_LATENCY_ERROR;
        return getTimeNow() - bannerTimeWaterfall.timeRequest;
    }

    public static long getInterstitialLatencyWaterfall() {
        if (interstitialTimeWaterfall == null)
            return WATERFALL_LATENCY_ERROR;
        return getTimeNow() - interstitialTimeWaterfall.timeRequest;
    }

    public static long getRewardedLatencyWaterfall() {
        if (rewardedTimeWaterfall == null)
            return WATERFALL_LATENCY_ERROR;
        return getTimeNow() - rewardedTimeWaterfall.timeRequest;
    }

    /**
     * Scans every adapter response and keeps the last one classified AD_LOADED, so a later loaded
     * adapter overrides an earlier one. An exception is logged, and the method returns whatever
     * was found before it, or null.
     */
    @Nullable
    public static synchronized FadsLineItemInfo extractLineItemLatency(@NonNull ResponseInfo responseInfo, long waterfallLatency) {
        FadsLineItemInfo lineItemLatency = null;
        try {
            List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();
            for (AdapterResponseInfo adapterResponseInfo : adapterResponses) {
                if(generateAdLoadState(adapterResponseInfo.getLatencyMillis(), adapterResponseInfo.getAdError()).equals(AD_LOADED))
                    lineItemLatency = new FadsLineItemInfo(adapterResponseInfo.getLatencyMillis(), waterfallLatency);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("error, extractLineItemLatency: " + e.getLocalizedMessage());
        }
        return lineItemLatency;
    }

    /**
     * An error wins over latency. A latency of zero with no error means the adapter was never
     * tried. For example, (0, null) gives AD_LOAD_NOT_ATTEMPTED and (420, error) gives
     * FAILED_TO_LOAD.
     */
    public static String generateAdLoadState(long latencyMillis, AdError adError) {
        if (adError != null) {
            return FAILED_TO_LOAD;
        } else if (latencyMillis != 0) {
            return AD_LOADED;
        } else {
            return AD_LOAD_NOT_ATTEMPTED;
        }
    }

    public static void printWaterfallInfo(@Nullable ResponseInfo responseInfo) {
        try {
            // Nothing is logged unless isTestMode() returns true. The outer catch only
            // covers scheduling; the lambda runs on another thread and needs its own catch.
            if (FAdsAdmob.getFAdsInstance().isTestMode()) {
                FAdsExecutors.getInstance().executeBackground(() -> {
                    if (responseInfo != null) {
                        try {
                        List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();
                        for (AdapterResponseInfo adapterResponseInfo : adapterResponses) {
                            // One multi-line entry per adapter, with its class, latency, derived
                            // load state and credentials.
                            String text = "Network -> " + adapterResponseInfo.getAdapterClassName() + '\n'
                                    + "...latency: " + adapterResponseInfo.getLatencyMillis() + " milliseconds" + '\n'
                                    + "...adLoadState: " + generateAdLoadState(adapterResponseInfo.getLatencyMillis(), adapterResponseInfo.getAdError()) + '\n'
                                    + "...credentials: " + bundleToString(adapterResponseInfo.getCredentials());

                            // The error line is appended only for adapters that reported an
                            // AdError.
                            if (adapterResponseInfo.getAdError() != null) {
                                text += '\n' + "...error: " + adapterResponseInfo.getAdError();
                            }

                            FAdsUtils.logIfDebug(text);
                        }
                        } catch (Throwable e) {
                            FAdsUtils.logIfDebug("error, printWaterfallInfo: " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        } catch (Throwable e) {
            FAdsUtils.logIfDebug("error, printWaterfallInfo: " + e.getLocalizedMessage());
        }
    }

    /**
     * The start time is not cleared, so calling this again still measures from the same start
     * until setBannerTimeWaterfall runs again.
     */
    public static void calculateBannerTimeWaterfall(Context context, boolean success, String error) {
        if (bannerTimeWaterfall == null) {
            return;
        }

        sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longwaterfall", bannerTimeWaterfall, error, success, false);
    }

    public static void calculateInterstitialTimeWaterfall(Context context, boolean success, String error) {
        if (interstitialTimeWaterfall == null) {
            return;
        }

        sendFAdsEvent(context, AdFormat.INTERSTITIAL, "ad_interstitial_longwaterfall", interstitialTimeWaterfall, error, success, false);
    }

    /**
     * Also clears every per-line-item rewarded request start, whether or not a waterfall start
     * existed. Any later calculateRewardedTimeRequest call then returns without sending until new
     * starts are recorded.
     */
    public static void calculateRewardedTimeWaterfall(Context context, boolean success, String error) {
        if (rewardedTimeWaterfall != null) {
            sendFAdsEvent(context, AdFormat.REWARDED_VIDEO, "ad_rewarded_longwaterfall", rewardedTimeWaterfall, error, success, false);
        }
        if(rewardedTimeRequest != null) {
            rewardedTimeRequest.clear();
        }
    }

    public static void calculateBannerTimeRequest(Context context, boolean success, String error) {
        if (bannerTimeRequest == null) {
            return;
        }

        sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longrequest", bannerTimeRequest, error, success, true);
    }

    public static void calculateInterstitialTimeRequest(Context context, boolean success, String error) {
        if (interstitialTimeRequest == null) {
            return;
        }

        sendFAdsEvent(context, AdFormat.INTERSTITIAL, "ad_interstitial_longrequest", interstitialTimeRequest, error, success, true);
    }

    /**
     * An unknown line item returns silently; the entry is not removed after sending.
     */
    public static void calculateRewardedTimeRequest(Context context, String lineItem, boolean success, String error) {
        if (!rewardedTimeRequest.containsKey(lineItem)) {
            return;
        }

        sendFAdsEvent(context, AdFormat.REWARDED_VIDEO, "ad_rewarded_longrequest", rewardedTimeRequest.get(lineItem), error, success, true);
    }

    /**
     * Converts milliseconds to float seconds, so 2350 ms becomes 2.35 and is written as "2.35".
     * network and lineitem are added only for request events, because waterfall params carry no
     * class name. reason is added only for a non-empty error, and connection only when a context
     * is given. The same seconds value is passed to the sender as timeSeconds for its threshold
     * checks.
     */
    private static void sendFAdsEvent(Context context, AdFormat adFormat, String eventName, AdUnitParam timeParams, String error, boolean success, boolean sendNetwork) {
        long diif = getTimeNow() - timeParams.timeRequest;
        float time_1s = diif / 1000.0f;
        HashMap<String, String> params = new HashMap<>();
        params.put("time_1s", "" + time_1s);
        params.put("success", success ? "1" : "0");
        FAdsUtils.putMediation(params);

        if(sendNetwork){
            params.put("network", AdapterNameMapper.INSTANCE.getNetworkName(timeParams.className));
            params.put("lineitem", timeParams.lineItem);
        }

        if (!TextUtils.isEmpty(error)) {
            params.put("reason", error);
        }

        if(context!=null)
            params.put("connection", FAdsConnectivity.getConnectionName(context, false));

        writeLog(adFormat, eventName + " information for a developer: " + params.toString());
        sendEvent(adFormat, eventName, params, time_1s);
    }

    /**
     * Replaces any earlier sender; passing null silences both logging and events.
     */
    public static void setEventListener(FAdsEventSender eventListener) {
        FAdsWaterfall.eventListener = eventListener;
    }

    private static void writeLog(AdFormat adFormat, String message) {
        if (eventListener != null)
            eventListener.writeLog(adFormat, message);
    }

    private static void sendEvent(AdFormat adFormat, String name, HashMap<String, String> params, float timeSeconds) {
        if (eventListener != null)
            eventListener.sendEvent(adFormat, name, params, timeSeconds);
    }

}
