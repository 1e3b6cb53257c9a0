/*
 * Measures how long banner, interstitial and rewarded waterfalls take, and reports the result,
 * line-item latency and waterfall details to a listener or the log. A start*Timer call records
 * SystemClock.elapsedRealtime in a per-format LoadTimer. The matching report*LongWaterfall call
 * turns the elapsed time into seconds, builds an event map and passes it to the static Listener.
 * reportLatency and putWaterfallStates add fields to an event map the caller supplies. The log and
 * test-name helpers read waterfall info from a MaxAd or MaxError.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FAdsWaterfallReporter {

    static private final Map<String, LoadTimer> stateCache = new HashMap<>();

    /**
     * Created by the first start call and reused afterwards; until then the matching report call
     * does nothing.
     */
    private static LoadTimer bannerTimer;
    private static LoadTimer interstitialTimer;
    private static LoadTimer rewardedTimer;

    /**
     * Shared by all formats; events are dropped while it is null.
     */
    @Nullable
    private static FAdsWaterfallReporter.Listener listener;

    /**
     * startTimeMillis comes from elapsedRealtime, which keeps counting through deep sleep and
     * ignores wall-clock changes, so durations stay valid.
     */
    static class LoadTimer {
        long startTimeMillis;
        String network, lineItem;

        LoadTimer(long time) {
            this.startTimeMillis = time;
        }

        void setStartTime(long time) {
            this.startTimeMillis = time;
        }
    }

    static void setListener(FAdsWaterfallReporter.Listener listener) {
        FAdsWaterfallReporter.listener = listener;
    }

    /**
     * Calling it again restarts the same timer, so the duration always counts from the latest
     * start.
     */
    static void startInterstitialTimer() {
        if (interstitialTimer == null) {
            interstitialTimer = new FAdsWaterfallReporter.LoadTimer(SystemClock.elapsedRealtime());
        } else {
            interstitialTimer.setStartTime(SystemClock.elapsedRealtime());
        }
    }

    static void startRewardedTimer() {
        if (rewardedTimer == null) {
            rewardedTimer = new FAdsWaterfallReporter.LoadTimer(SystemClock.elapsedRealtime());
        } else {
            rewardedTimer.setStartTime(SystemClock.elapsedRealtime());
        }
    }

    private static void dispatchEventWithData(FAdsAdType type, String event, HashMap<String, String> adData, float loadingTime) {
        if (listener != null) {
            listener.onAdEventWithData(type, event, adData, loadingTime);
        }
    }

    private static void dispatchEvent(FAdsAdType type, String event) {
        if (listener != null) {
            listener.onAdEvent(type, event);
        }
    }

    /**
     * Reports the time since the last startInterstitialTimer. The timer is not reset, so a second
     * report without a new start measures from the same point.
     */
    static void reportInterstitialLongWaterfall(Context context, boolean success, String reason) {
        if (interstitialTimer != null) {
            reportLongWaterfall(
                    context,
                    FAdsAdType.INTERSTITIAL,
                    "ad_interstitial_longwaterfall",
                    interstitialTimer,
                    reason,
                    success,
                    false);

        }
    }

    static void reportRewardedLongWaterfall(Context context, boolean success, String reason) {
        if (rewardedTimer != null) {
            reportLongWaterfall(
                    context,
                    FAdsAdType.REWARDED_VIDEO,
                    "ad_rewarded_longwaterfall",
                    rewardedTimer,
                    reason,
                    success,
                    false);
        }
        if (stateCache != null) {
            stateCache.clear();
        }
    }

    public static void startBannerTimer() {
        if (bannerTimer == null) {
            bannerTimer = new LoadTimer(SystemClock.elapsedRealtime());
        } else {
            bannerTimer.setStartTime(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Writes one log line per mediated network in the ad's waterfall, only when logging is
     * enabled; any throwable while reading the waterfall is logged instead of thrown.
     */
    public static void logWaterfall(@Nullable MaxAd ad) {
        if (FAdsApplovinMax.getFAdsInstance().isLogEnabled()) {
            if (ad != null) {
                try {
                    for (MaxNetworkResponseInfo networkResponse : ad.getWaterfall().getNetworkResponses()) {

                        logging.FAdsLogger.instance.log("Network -> %s %s %s %s %s %s %s %s %s %s %s %s  ", networkResponse.getMediatedNetwork(),
                                "\n...adLoadState: ",
                                networkResponse.getAdLoadState(),
                                "\n...latency: ",
                                networkResponse.getLatencyMillis(),
                                " milliseconds",
                                "\n...credentials: ",
                                networkResponse.getCredentials(),
                                "\n... ad waterfall latencyMillis(): ",
                                ad.getWaterfall().getLatencyMillis(),
                                "networkResponse.getError(): ",
                                networkResponse.getError());
                    }
                } catch (Throwable e) {
                    logging.FAdsLogger.instance.log("error, printWaterfallInfo: %s ", e.getLocalizedMessage());
                }
            }
        }
    }

    public static void reportBannerLongWaterfall(Context context, boolean success, String reason) {
        if (bannerTimer != null) {
            reportLongWaterfall(
                    context,
                    FAdsAdType.BANNER,
                    "ad_banner_longwaterfall",
                    bannerTimer,
                    reason,
                    success,
                    false);
        }
    }

    /**
     * Returns -1 for FAILED_TO_LOAD without scanning. Otherwise it returns the latency of the last
     * network response whose state matches, or 0 when nothing matches, the waterfall is null or
     * reading throws. Example: responses AD_LOADED 120 ms, FAILED_TO_LOAD 300 ms and AD_LOADED 80
     * ms, with state AD_LOADED, give 80.
     */
    static synchronized long extractLineItemLatency(@NonNull final MaxNetworkResponseInfo.AdLoadState state, @Nullable final MaxAdWaterfallInfo waterfallInfo) {
        long latencyValue = 0;
        try {
            if (state == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
                latencyValue = -1;
            } else if (waterfallInfo != null) {
                List<MaxNetworkResponseInfo> networkResponses = waterfallInfo.getNetworkResponses();
                if (!networkResponses.isEmpty()) {
                    for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                        if (networkResponse.getAdLoadState() == state) {
                            latencyValue = networkResponse.getLatencyMillis();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logging.FAdsLogger.instance.log("error, extractLineItemLatency: %s ", e.getLocalizedMessage());
        }
        return latencyValue;
    }

    /**
     * data must be non-null, because waterfall_latency is written to it in every case, even when
     * waterfallInfo is null.
     */
    public static synchronized void reportLatency(@Nullable FAdsApplovinMaxListener listener,
                                                  @NonNull final MaxNetworkResponseInfo.AdLoadState state,
                                                  @Nullable final MaxAdWaterfallInfo waterfallInfo,
                                                  final long waterfallLatency,
                                                  final HashMap<String, String> data) {
        if (waterfallInfo != null) {
            long latencyValue = extractLineItemLatency(state, waterfallInfo);
            // Non-zero includes the -1 of a failed state, which putLineItemLatency then skips, so
            // only a real latency is stored as lineitem_latency.
            if (latencyValue != 0) {
                putLineItemLatency(state, data, latencyValue);
            } else if (listener != null) {
                final HashMap<String, String> dataAssert = new HashMap<>();
                dataAssert.put("type", "latency_is_empty" + getLoadStateSuffix(state));
                FAdsEventParams.putMediation(dataAssert);
                listener.FAdsEvent("ad_assert", dataAssert, FAdsEventPriority.DEFAULT.getPriority());
            }
        }
        data.put("waterfall_latency", String.valueOf(waterfallLatency));
    }

    /**
     * Same per-network logging as logWaterfall, but for a failed load's waterfall. The inner and
     * outer catches log any throwable, including one from checking whether logging is enabled.
     */
    public static void logWaterfallError(@NonNull MaxError error) {
        try {
            if (FAdsApplovinMax.getFAdsInstance().isLogEnabled()) {
                try {
                    if ((error.getWaterfall() != null) && (error.getWaterfall().getNetworkResponses() != null)) {
                        for (MaxNetworkResponseInfo networkResponse :
                                error.getWaterfall().getNetworkResponses()) {
                            logging.FAdsLogger.instance.log("Network -> %s %s  %s  %s  %s  %s  %s  %s ", networkResponse.getMediatedNetwork(),
                                    "...latency: ",
                                    networkResponse.getLatencyMillis(),
                                    " milliseconds",
                                    "...credentials: ",
                                    networkResponse.getCredentials(),
                                    "...error: ",
                                    networkResponse.getError());
                        }
                    }
                } catch (Throwable e) {
                    logging.FAdsLogger.instance.log("error, printWaterfallInfo: %s ", e.getLocalizedMessage());
                }
            }
        } catch (Throwable throwable) {
            logging.FAdsLogger.instance.log("error, printWaterfallInfo: %s  ", throwable.getLocalizedMessage());
        }
    }

    /**
     * Returns "" when the ad, its waterfall or the test name is null.
     */
    public static synchronized String getAdWaterfallTestName(MaxAd ad) {
        return ad != null && ad.getWaterfall() != null && ad.getWaterfall().getTestName() != null ? ad.getWaterfall().getTestName() : "";
    }

    public static synchronized String getErrorWaterfallTestName(MaxError e) {
        return e != null && e.getWaterfall() != null && e.getWaterfall().getTestName() != null ? e.getWaterfall().getTestName() : "";
    }

    /**
     * Any state other than AD_LOADED and FAILED_TO_LOAD gets no suffix.
     */
    private static String getLoadStateSuffix(MaxNetworkResponseInfo.AdLoadState state) {
        return state == MaxNetworkResponseInfo.AdLoadState.AD_LOADED ? "_cached" :
                (state == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD ? "_failed" : "");
    }

    private static void putLineItemLatency(@NonNull MaxNetworkResponseInfo.AdLoadState state,
                                           HashMap<String, String> data, long latencyValue) {
        if (state != MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
            data.put("lineitem_latency", String.valueOf(latencyValue));
        }
    }

    /**
     * Example: "X", true, false produce "X|mainCached|fastNotCached".
     */
    static void putWaterfallStates(@NotNull String fillWaterFall, boolean isMainEnabledCaching, boolean isFastEnabledCaching, HashMap<String, String> data) {
        String status;
        status = fillWaterFall + "|" + (isMainEnabledCaching ? "mainCached" : "mainNotCached") + "|" +
                (isFastEnabledCaching ? "fastCached" : "fastNotCached");
        data.put("waterfallsStates", status);
    }

    /**
     * Example: a start at 10000 ms and a report at 12500 ms give durationMillis 2500 and time_1s
     * "2.5". reason is added only when non-empty, connection only with a context, and network and
     * lineitem only when isExtended, which the three report methods here pass as false. The map is
     * sent twice: as text appended to the event name, then as data with the seconds value.
     */
    private static void reportLongWaterfall(Context context, FAdsAdType type, String event, LoadTimer timerInfo,
                                            String reason, boolean success, boolean isExtended) {
        final long endTimeMillis = SystemClock.elapsedRealtime();
        final long durationMillis = endTimeMillis - timerInfo.startTimeMillis;
        final float time_1s = (durationMillis / 1000f);
        HashMap<String, String> data = new HashMap<>();
        data.put("time_1s", time_1s + "");
        data.put("success", success ? "1" : "0");
        FAdsEventParams.putMediation(data);
        if (isExtended) {
            data.put("network", adnetworks.FAdsNetworkNames.instance.format(timerInfo.network));
            data.put("lineitem", timerInfo.lineItem);
        }
        if (!TextUtils.isEmpty(reason)) data.put("reason", reason);
        if (context != null) data.put("connection", FAdsConnection.getConnectionName(context, false));
        dispatchEvent(type, event + " information for a developer: " + data);
        dispatchEventWithData(type, event, data, time_1s);
    }

    /**
     * onAdEvent receives a readable event name with the data map appended; onAdEventWithData
     * receives the bare event name, the map and the duration in seconds.
     */
    public interface Listener {
        void onAdEvent(FAdsAdType type, String event);

        void onAdEventWithData(FAdsAdType type, String event, HashMap<String, String> adData, float loadingTime);
    }
}
