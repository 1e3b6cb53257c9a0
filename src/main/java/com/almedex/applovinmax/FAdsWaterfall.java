/*
 * Measures how long ad waterfalls and single line-item requests take for banners, interstitials
 * and rewarded ads, and reports each timing through a pluggable FAdsEventSender. A set call stamps
 * the start with SystemClock.elapsedRealtime, and the matching calculate call sends the seconds
 * elapsed since then. A calculate call does nothing if its set call never ran. Timings live in
 * static fields: banners and interstitials keep one waterfall slot and one request slot each,
 * while rewarded requests are keyed by line item. Helpers also add latency, cache states and test
 * names to event parameters, and log per-network results when logging is on.
 */
package com.almedex.applovinmax;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.almedex.applovinmax.logs.LogManager;
import com.almedex.applovinmax.mappers.NetworkParamValueMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FAdsWaterfall {

    /**
     * A FAILED_TO_LOAD state reports -1. The default of 0 means no usable latency was found, and
     * setUpLatency turns it into a latency_is_empty assert.
     */
    private static final long KEY_FAILED_TO_LOAD_LINE_ITEM_LATENCY = -1L;
    private static final long KEY_DEFAULT_LINE_ITEM_LATENCY = 0L;

    /**
     * Receives both the timing events and their developer log lines; when no sender is set, both
     * are dropped.
     */
    public interface FAdsEventSender {
        void sendEvent(AdFormat adFormat, String message, HashMap<String, String> params, float timePeriod);

        void writeLog(AdFormat adFormat, String message);
    }

    private static WaterfallTiming bannerTimeWaterfall;
    private static WaterfallTiming bannerTimeRequest;
    private static WaterfallTiming interstitialTimeWaterfall;
    private static WaterfallTiming interstitialTimeRequest;
    private static WaterfallTiming rewardedTimeWaterfall;
    /**
     * Each rewarded line item keeps its own start time until the rewarded waterfall is reported,
     * which empties this map.
     */
    private static final Map<String, WaterfallTiming> rewardedTimeRequest = new HashMap<>();

    @Nullable
    private static FAdsEventSender eventListener;

    /**
     * A mutable start stamp that is reused across loads. The one-argument constructor leaves
     * network and lineItem null, and waterfall events never read them.
     */
    static class WaterfallTiming {
        String network;
        long startTime;
        String lineItem;

        WaterfallTiming(String network, long startTime, String lineItem) {
            this.network = network;
            this.startTime = startTime;
            this.lineItem = lineItem;
        }

        void update(long startTime) {
            this.startTime = startTime;
        }

        void update(String network, long startTime, String lineItem) {
            this.network = network;
            this.startTime = startTime;
            this.lineItem = lineItem;
        }

        WaterfallTiming(long startTime) {
            this.startTime = startTime;
        }
    }

    /**
     * BANNER TIMING CALCULATION
     */

    public static void setBannerTimeWaterfall() {
        // A later call restarts the clock on the same object, so the next calculate measures from
        // the latest call.
        if (bannerTimeWaterfall == null) {
            bannerTimeWaterfall = new WaterfallTiming(SystemClock.elapsedRealtime());
        } else {
            bannerTimeWaterfall.update(SystemClock.elapsedRealtime());
        }
    }

    public static void setBannerTimeRequest(String lineItem, String networkName) {
        if (bannerTimeRequest == null) {
            // Each new request overwrites the previous network, line item and start time, so only
            // the latest banner request can be reported.
            bannerTimeRequest = new WaterfallTiming(networkName, SystemClock.elapsedRealtime(), lineItem);
        } else {
            bannerTimeRequest.update(networkName, SystemClock.elapsedRealtime(), lineItem);
        }
    }

    public static void calculateBannerTimeWaterfall(Context context, boolean isSuccess, String errorName) {
        if (bannerTimeWaterfall != null) {
            // Timings are not reset after sending, so a second calculate reports a longer duration
            // from the same start.
            sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longwaterfall", bannerTimeWaterfall, errorName, isSuccess, false);
        }
    }

    public static void calculateBannerTimeRequest(Context context, boolean isSuccess, String errorName) {
        if (bannerTimeRequest != null) {
            sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longrequest", bannerTimeRequest, errorName, isSuccess, true);
        }
    }

    /**
     * INTERSTITIAL TIMING CALCULATION
     */

    static void setInterstitialTimeWaterfall() {
        if (interstitialTimeWaterfall == null) {
            interstitialTimeWaterfall = new WaterfallTiming(SystemClock.elapsedRealtime());
        } else {
            interstitialTimeWaterfall.update(SystemClock.elapsedRealtime());
        }
    }

    public static void setInterstitialTimeRequest(String lineItem, String networkName) {
        if (interstitialTimeRequest == null) {
            interstitialTimeRequest = new WaterfallTiming(networkName, SystemClock.elapsedRealtime(), lineItem);
        } else {
            interstitialTimeRequest.update(networkName, SystemClock.elapsedRealtime(), lineItem);
        }
    }

    static void calculateInterstitialTimeWaterfall(Context context, boolean isSuccess, String errorName) {
        if (interstitialTimeWaterfall != null) {
            sendFAdsEvent(context, AdFormat.INTERSTITIAL, "ad_interstitial_longwaterfall", interstitialTimeWaterfall, errorName, isSuccess, false);
        }
    }

    public static void calculateInterstitialTimeRequest(Context context, boolean isSuccess, String errorName) {
        if (interstitialTimeRequest != null) {
            sendFAdsEvent(context, AdFormat.INTERSTITIAL, "ad_interstitial_longrequest", interstitialTimeRequest, errorName, isSuccess, true);
        }
    }

    /**
     * REWARDED TIMING CALCULATION
     */

    static void setRewardedTimeWaterfall() {
        if (rewardedTimeWaterfall == null) {
            rewardedTimeWaterfall = new WaterfallTiming(SystemClock.elapsedRealtime());
        } else {
            rewardedTimeWaterfall.update(SystemClock.elapsedRealtime());
        }
    }

    public static void setRewardedTimeRequest(String lineItem, String networkName) {
        // A repeated line item replaces its earlier start time.
        rewardedTimeRequest.put(lineItem, new WaterfallTiming(networkName, SystemClock.elapsedRealtime(), lineItem));
    }

    static void calculateRewardedTimeWaterfall(Context context, boolean isSuccess, String errorName) {
        if (rewardedTimeWaterfall != null) {
            sendFAdsEvent(context, AdFormat.REWARDED_VIDEO, "ad_rewarded_longwaterfall", rewardedTimeWaterfall, errorName, isSuccess, false);
        }

        if (rewardedTimeRequest != null) {
            // After this, calculateRewardedTimeRequest sends nothing for any line item until
            // setRewardedTimeRequest is called again.
            rewardedTimeRequest.clear();
        }
    }

    public static void calculateRewardedTimeRequest(Context context, String lineItem, boolean isSuccess, String errorName) {
        // An unknown line item is skipped without an event; a reported entry stays in the map
        // until the waterfall is reported.
        if (!rewardedTimeRequest.containsKey(lineItem)) return;
        sendFAdsEvent(context, AdFormat.REWARDED_VIDEO, "ad_rewarded_longrequest", rewardedTimeRequest.get(lineItem), errorName, isSuccess, true);
    }

    private static void sendFAdsEvent(Context context, AdFormat adFormat, String event, WaterfallTiming waterfallTiming, String errorName, boolean isSuccess, boolean needPutNetworkName) {
        // Example: a start of 10000 ms and a current time of 12500 ms give 2.5, which is stored as
        // "2.5" in time_1s and also passed as timePeriod.
        float time = (SystemClock.elapsedRealtime() - waterfallTiming.startTime) / 1000f;
        HashMap<String, String> params = new HashMap<>();
        params.put("time_1s", "" + time);
        params.put("success", isSuccess ? "1" : "0");
        FAdsUtils.setMediationVersionV3(params);
        // Only request events carry network and line item, and the network name goes through
        // NetworkParamValueMapper first.
        if (needPutNetworkName) {
            String remappedNetworkName = NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(waterfallTiming.network);
            params.put("network", remappedNetworkName);
            params.put("lineitem", waterfallTiming.lineItem);
        }
        if (!TextUtils.isEmpty(errorName)) {
            params.put("reason", errorName);
        }
        // With a null context, the connection parameter is left out, but the event is still sent.
        if (context != null) {
            params.put("connection", FAdsConnectivity.getConnectionName(context, false));
        }
        writeLog(adFormat, event + " information for a developer: " + params);
        sendEvent(adFormat, event, params, time);
    }

    private static void sendEvent(AdFormat adFormat, String event, HashMap<String, String> params, float time) {
        if (eventListener != null) {
            eventListener.sendEvent(adFormat, event, params, time);
        }
    }

    private static void writeLog(AdFormat adFormat, String message) {
        if (eventListener != null) {
            eventListener.writeLog(adFormat, message);
        }
    }

    /**
     * Replaces any previous sender; passing null silences all timing events and logs.
     */
    static void setEventListener(FAdsEventSender listener) {
        eventListener = listener;
    }

    /**
     * For FAILED_TO_LOAD, returns -1 without reading the waterfall. Otherwise it scans all
     * responses and keeps the latency of the last one whose state equals type, so two AD_LOADED
     * responses of 120 and 300 ms give 300. It returns 0 when there is no waterfall, no response
     * or no match, and on an exception.
     */
    static synchronized long extractLineItemLatency(@NonNull MaxNetworkResponseInfo.AdLoadState type,
                                                    @Nullable MaxAdWaterfallInfo adWaterfallInfo) {
        long tempLineItemLatency = KEY_DEFAULT_LINE_ITEM_LATENCY;
        try {
            if (type == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
                tempLineItemLatency = KEY_FAILED_TO_LOAD_LINE_ITEM_LATENCY;
            } else {
                if (adWaterfallInfo == null) return tempLineItemLatency;

                List<MaxNetworkResponseInfo> networkResponses = adWaterfallInfo.getNetworkResponses();
                if (networkResponses.isEmpty()) return tempLineItemLatency;

                for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                    if (networkResponse.getAdLoadState() == type) {
                        tempLineItemLatency = networkResponse.getLatencyMillis();
                    }
                }
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("error, extractLineItemLatency: %s ", e.getLocalizedMessage());
        }
        return tempLineItemLatency;
    }

    static void setUpWaterFallStates(@NotNull String adUnitId,
                                     boolean isMainWaterfallCached,
                                     boolean isFastWaterfallCached,
                                     HashMap<String, String> parameters) {
        String mainWaterfallStatus = isMainWaterfallCached ? "mainCached" : "mainNotCached";
        String fastWaterfallStatus = isFastWaterfallCached ? "fastCached" : "fastNotCached";
        // Example: ad unit u1 with only the main waterfall cached gives
        // u1|mainCached|fastNotCached.
        String waterfallsStates = adUnitId + "|" + mainWaterfallStatus + "|" + fastWaterfallStatus;
        parameters.put("waterfallsStates", waterfallsStates);
    }

    public static synchronized void setUpLatency(@Nullable FAdsApplovinMaxListener fAdsApplovinMaxListener,
                                                @NonNull MaxNetworkResponseInfo.AdLoadState type,
                                                @Nullable MaxAdWaterfallInfo adWaterfallInfo,
                                                long mainWaterfallLatency,
                                                HashMap<String, String> parameters) {

        // A nonzero result goes to setUpLineItemLatencyInCaseLoadedState, which writes nothing for
        // FAILED_TO_LOAD, so -1 never reaches the parameters. Only a 0 result sends the assert.
        // waterfall_latency is written in every case, even without waterfall info.
        if (adWaterfallInfo != null) {
            long lineItemLatency = extractLineItemLatency(type, adWaterfallInfo);
            if (lineItemLatency != KEY_DEFAULT_LINE_ITEM_LATENCY) {
                setUpLineItemLatencyInCaseLoadedState(type, parameters, lineItemLatency);
            } else {
                if (null != fAdsApplovinMaxListener) {
                    HashMap<String, String> parametersLogs = new HashMap<>();
                    // AD_LOADED gives latency_is_empty_cached, FAILED_TO_LOAD gives
                    // latency_is_empty_failed, and any other state gives plain latency_is_empty.
                    String logEvent = "latency_is_empty" + getUnderlineFormattedTypeOfAdLoadState(type);
                    parametersLogs.put("type", logEvent);
                    FAdsUtils.setMediationVersionV3(parametersLogs);
                    fAdsApplovinMaxListener.FAdsEvent("ad_assert", parametersLogs, EventLevel.DEFAULT.level());
                }
            }
        }
        parameters.put("waterfall_latency", String.valueOf(mainWaterfallLatency));
    }

    private static void setUpLineItemLatencyInCaseLoadedState(@NonNull MaxNetworkResponseInfo.AdLoadState type, HashMap<String, String> parameters, long lineItemLatency) {
        if (type != MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
            parameters.put("lineitem_latency", String.valueOf(lineItemLatency));
        }
    }

    private static String getUnderlineFormattedTypeOfAdLoadState(MaxNetworkResponseInfo.AdLoadState type) {
        String underlineFormattedType = "";
        if (type == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
            underlineFormattedType = "_cached";
        } else if (type == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
            underlineFormattedType = "_failed";
        }
        return underlineFormattedType;
    }

    /**
     * Returns an empty string, never null, when the error, its waterfall or the test name is
     * missing.
     */
    public static synchronized String getWaterfallTestName(MaxError error) {
        String result = "";
        if (error == null) return result;

        if (error.getWaterfall() != null) {
            if (error.getWaterfall().getTestName() != null) {
                result = error.getWaterfall().getTestName();
            }
        }
        return result;
    }

    /**
     * The same lookup as above, but for a loaded ad.
     */
    public static synchronized String getWaterfallTestName(MaxAd ad) {
        String result = "";
        if (ad == null) return result;
        if (ad.getWaterfall() != null) {
            if (ad.getWaterfall().getTestName() != null) {
                result = ad.getWaterfall().getTestName();
            }
        }
        return result;
    }

    /**
     * Returns before any work when logging is off. It logs one line per network response with
     * state, latency, credentials, error and the whole waterfall's latency. Any Throwable, such as
     * one from a null waterfall, is logged and swallowed.
     */
    public static void printWaterfallInfo(@Nullable MaxAd maxAd) {
        if (!FAdsApplovinMax.getFAdsInstance().isLogEnabled()) {
            return;
        }

        try {
            if (maxAd == null) return;
            for (MaxNetworkResponseInfo networkResponse : maxAd.getWaterfall().getNetworkResponses()) {
                LogManager.Companion.writeLogs(
                        "Network -> %s %s %s %s %s %s %s %s %s %s %s %s  ",
                        networkResponse.getMediatedNetwork(),
                        "\n...adLoadState: ",
                        networkResponse.getAdLoadState(),
                        "\n...latency: ",
                        networkResponse.getLatencyMillis(),
                        " milliseconds",
                        "\n...credentials: ",
                        networkResponse.getCredentials(),
                        "\n... ad waterfall latencyMillis(): ",
                        maxAd.getWaterfall().getLatencyMillis(),
                        "networkResponse.getError(): ",
                        networkResponse.getError()
                );
            }
        } catch (Throwable throwable) {
            LogManager.Companion.writeLogs("error, printWaterfallInfo: %s ", throwable.getLocalizedMessage());
        }
    }

    /**
     * The outer catch also covers the logging check and the instance lookup; a missing waterfall
     * or response list returns without logging.
     */
    public static void printWaterfallInfo(@NonNull MaxError maxError) {
        try {
            if (!FAdsApplovinMax.getFAdsInstance().isLogEnabled()) {
                return;
            }
            try {
                MaxAdWaterfallInfo waterfallInfo = maxError.getWaterfall();
                if (waterfallInfo == null || waterfallInfo.getNetworkResponses() == null) {
                    return;
                }
                for (MaxNetworkResponseInfo networkResponse : waterfallInfo.getNetworkResponses()) {
                    LogManager.Companion.writeLogs(
                            "Network -> %s %s  %s  %s  %s  %s  %s  %s ", networkResponse.getMediatedNetwork(),
                            "...latency: ",
                            networkResponse.getLatencyMillis(),
                            " milliseconds",
                            "...credentials: ",
                            networkResponse.getCredentials(),
                            "...error: ",
                            networkResponse.getError());
                }
            } catch (Throwable throwable) {
                LogManager.Companion.writeLogs("error, printWaterfallInfo: %s ", throwable.getLocalizedMessage());
            }
        } catch (Throwable throwable) {
            LogManager.Companion.writeLogs("error, printWaterfallInfo: %s  ", throwable.getLocalizedMessage());
        }
    }
}
