/*
 * Times ad loads for each ad type and turns the results into analytics events handed to one static
 * listener. A startXTimer call records a start time in a shared static LoadTimer. The matching
 * reportXLongWaterfall call then runs logLongWaterfall, which works out the elapsed seconds,
 * builds a string map of result fields and notifies the listener twice. A report made before its
 * start call sends nothing. Other helpers fill a caller-supplied bundle with line-item and
 * waterfall latency, waterfall-state strings and test names, and print the waterfall's network
 * responses when debug logging is on.
 */
package com.lanbezo.applovinmax;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.almedex.applovinmax.mappers.NetworkParamValueMapper;
import logging.Logger;

public abstract class FAdsWaterfallLogger {
    /**
     * Raw-typed map shared across all ad types; within this class it is only emptied, after each
     * rewarded report.
     */
    private static final Map pendingRequests = new HashMap();

    /**
     * Each setListener call replaces the only listener; while it is null, every notification is
     * dropped silently.
     */
    private static EventListener listener;

    /**
     * Each timer stays null until its first start call, and reports for that ad type are skipped
     * until then.
     */
    private static LoadTimer bannerTimer = null;

    private static LoadTimer interstitialTimer = null;
    private static LoadTimer rewardedTimer = null;

    public interface EventListener {
        void onEventWithData(FAdsAdType adType, String name, HashMap data, float timer);
        void onEvent(FAdsAdType adType, String name);
    }

    /**
     * Holds a start time in SystemClock.elapsedRealtime milliseconds; network and lineItem are
     * read only when logLongWaterfall is asked to send network fields.
     */
    public static class LoadTimer {
        long startTime;
        String network;
        String lineItem;
        public LoadTimer(long ms) {
            startTime = ms;
        }
        public void setStartTime(long ms) {
            startTime = ms;
        }
    }

    public static void setListener(EventListener eventListener) {
        listener = eventListener;
    }

    /**
     * Reuses an existing timer rather than allocating one; elapsedRealtime counts from boot, so
     * wall-clock changes cannot skew the measured duration.
     */
    public static void startInterstitialTimer() {
        if (interstitialTimer == null)
            interstitialTimer = new LoadTimer(SystemClock.elapsedRealtime());
        else
            interstitialTimer.setStartTime(SystemClock.elapsedRealtime());
    }

    public static void startRewardedTimer() {
        if (rewardedTimer == null)
            rewardedTimer = new LoadTimer(SystemClock.elapsedRealtime());
        else
            rewardedTimer.setStartTime(SystemClock.elapsedRealtime());
    }

    /**
     * The null guard lets reports run before any listener is registered.
     */
    private static void notifyEventWithData(FAdsAdType adType,
                                             String eventName,
                                             HashMap eventProperties,
                                             float fltSeconds) {
        if (listener != null)
            listener.onEventWithData(adType, eventName, eventProperties, fltSeconds);
    }

    private static void notifyEvent(FAdsAdType adType, String eventName) {
        if (listener != null)
            listener.onEvent(adType, eventName);
    }

    /**
     * The network argument ends up under the "reason" key, not "network", because logLongWaterfall
     * is called with sendNetwork false.
     */
    public static void reportInterstitialLongWaterfall(Context context, boolean success, String network) {
        if (interstitialTimer != null) {
            logLongWaterfall(
                    context,
                    FAdsAdType.INTERSTITIAL,
                    "ad_interstitial_longwaterfall",
                    interstitialTimer,
                    network,
                    success,
                    false
            );
        }
    }

    public static void reportRewardedLongWaterfall(Context context, boolean success, String network) {
        if (rewardedTimer != null) {
            logLongWaterfall(
                    context,
                    FAdsAdType.REWARDED_VIDEO,
                    "ad_rewarded_longwaterfall",
                    rewardedTimer,
                    network,
                    success,
                    false
            );
        }
        // Runs even when no rewarded timer exists, so every rewarded report empties the shared
        // map.
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
    }

    public static void startBannerTimer() {
        if (bannerTimer == null)
            bannerTimer = new LoadTimer(SystemClock.elapsedRealtime());
        else
            bannerTimer.setStartTime(SystemClock.elapsedRealtime());
    }


    /**
     * Prints only when debug logging is enabled; any throwable raised while reading the waterfall
     * is caught and logged instead of propagating.
     */
    public static void printWaterfallInfo(MaxAd ad) {
        if (logging.DebugLog.Companion.isEnabled()) {
            if (ad == null) return;
            try {
                Iterator<MaxNetworkResponseInfo> iterator = ad.getWaterfall().getNetworkResponses().iterator();
                while (iterator.hasNext()) {
                    MaxNetworkResponseInfo networkResponse = iterator.next();
                    // Labels are passed as arguments interleaved with values, so the twelve %s
                    // placeholders must stay matched, in order, to the twelve arguments.
                    Logger.Default.printLog(
                            "Network -> %s %s %s %s %s %s %s %s %s %s %s %s  ", networkResponse.getMediatedNetwork(), "\n" +
                                    "...adLoadState: ", networkResponse.getAdLoadState(), "\n" +
                                    "...latency: ", networkResponse.getLatencyMillis(), " milliseconds", "\n" +
                                    "...credentials: ", networkResponse.getCredentials(), "\n" +
                                    "... ad waterfall latencyMillis(): ", ad.getWaterfall().getLatencyMillis(),
                            "networkResponse.getError(): ", networkResponse.getError()
                    );
                }
            } catch (Throwable throwable) {
                Logger.Default.printLog("error, printWaterfallInfo: %s ", throwable.getLocalizedMessage());
            }
        }
    }

    /**
     * Same flow as the interstitial and rewarded reports, but it does not touch the
     * pending-request map.
     */
    public static void reportBannerLongWaterfall(
            Context context,
            boolean success,
            String network
    ) {
        if (bannerTimer != null) {
            logLongWaterfall(
                    context,
                    FAdsAdType.BANNER,
                    "ad_banner_longwaterfall",
                    bannerTimer,
                    network,
                    success,
                    false
            );
        }
    }


    // -1 for a failed load, otherwise the latency of the last response in the given state
    public static synchronized long extractLineItemLatency(
            MaxNetworkResponseInfo.AdLoadState adLoadState,
            MaxAdWaterfallInfo waterfall
    ) {
        // Zero means no response in the requested state was found; reportWaterfallLatency treats 0
        // as missing latency.
        long lineItemLatency = 0;
        try {
            // A failed load returns -1 at once without scanning the responses.
            if (adLoadState == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
                lineItemLatency = -1;
            } else if (waterfall != null) {
                List<MaxNetworkResponseInfo> networkResponses = waterfall.getNetworkResponses();
                if (!networkResponses.isEmpty()) {
                    // The last matching response wins; for example, two AD_LOADED responses with
                    // latencies 120 and 340 give 340.
                    for (MaxNetworkResponseInfo networkResponse : networkResponses) {
                        if (networkResponse.getAdLoadState() == adLoadState) {
                            lineItemLatency =
                                    networkResponse.getLatencyMillis();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.Default.printLog("error, extractLineItemLatency: %s ", e.getLocalizedMessage());
        }

        return lineItemLatency;
    }


    /**
     * The bundle must be non-null, since waterfall_latency is written into it even when the
     * waterfall is null.
     */
    public static synchronized void reportWaterfallLatency(
            FAdsApplovinMaxListener reporter,
            MaxNetworkResponseInfo.AdLoadState adLoadState,
            MaxAdWaterfallInfo waterfall,
            long waterfallLatency,
            HashMap bundle
    ) {
        if (waterfall != null) {
            long lineItemLatency = extractLineItemLatency(adLoadState, waterfall);
            // A failed state yields -1, which takes this branch, but putLineItemLatency then
            // writes nothing, so failed loads produce neither a line-item latency nor an assert.
            if (lineItemLatency != 0) {
                putLineItemLatency(adLoadState, bundle, lineItemLatency);
            } else if (reporter != null) {
                HashMap assertParams = new HashMap();
                assertParams.put("type", "latency_is_empty" + getLatencySuffix(adLoadState));
                FAdsConfigUtils.putMediation(assertParams);
                reporter.FAdsEvent("ad_assert",
                        assertParams,
                        FAdsEventPriority.DEFAULT
                                .getValue()
                );
            }
        }
        // Stored as a string, like every other value put into these bundles.
        bundle.put("waterfall_latency", String.valueOf(waterfallLatency));
    }


    public static void printErrorWaterfallInfo(MaxError error) {
        try {
            // The outer try also covers the debug-enabled check itself, which the inner try does
            // not.
            if (logging.DebugLog.Companion.isEnabled()) {
                try {
                    if (error.getWaterfall() != null) {
                        if (error.getWaterfall().getNetworkResponses() != null) {
                            Iterator<MaxNetworkResponseInfo> iterator = error.getWaterfall().getNetworkResponses().iterator();
                            while (iterator.hasNext()) {
                                MaxNetworkResponseInfo networkResponse = iterator.next();
                                Logger.Default.printLog(
                                        "Network -> %s %s  %s  %s  %s  %s  %s %s ",
                                        networkResponse.getMediatedNetwork(), "...latency: ",
                                        networkResponse.getLatencyMillis(), " milliseconds",
                                        "...credentials: ", networkResponse.getCredentials(),
                                        "...error: ", networkResponse.getError()

                                );
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.Default.printLog("error, printWaterfallInfo: %s ", throwable.getLocalizedMessage());
                }
            }
        }
        catch (Throwable throwable) {
            Logger.Default.printLog("error, printWaterfallInfo: %s  ", throwable.getLocalizedMessage());
        }
    }

    /**
     * Falls back to an empty string when the ad, its waterfall or the test name is null, so
     * callers never receive null.
     */
    public static synchronized String getWaterfallTestName(MaxAd ad) {
        return ad == null || ad.getWaterfall() == null || ad.getWaterfall().getTestName() == null ? "" : ad.getWaterfall().getTestName();
    }

    public static synchronized String getErrorWaterfallTestName(MaxError error) {
        return error == null || error.getWaterfall() == null || error.getWaterfall().getTestName() == null ? "" : error.getWaterfall().getTestName();
    }


    /**
     * AD_LOADED gives "_cached", FAILED_TO_LOAD gives "_failed", and any other state gives an
     * empty suffix.
     */
    private static String getLatencySuffix(MaxNetworkResponseInfo.AdLoadState adLoadState) {
        return adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED ? "_cached" :
                adLoadState == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD ? "_failed" : "";
    }

    private static void putLineItemLatency(
            MaxNetworkResponseInfo.AdLoadState adLoadState,
            HashMap bundle, long lineItemLatency
    ) {
        // Failed loads add no lineitem_latency key, so the -1 marker never reaches the bundle.
        if (adLoadState != MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD) {
            bundle.put(
                    "lineitem_latency",
                    String.valueOf(lineItemLatency)
            );
        }
    }

    public static void putWaterfallStates(
            String postfix, boolean doubleMainInventoryLoaded, boolean singleFastInventoryLoaded,
            HashMap bundle
    ) {
        // For example, postfix "v2" with main loaded and fast not loaded gives
        // "v2|mainCached|fastNotCached".
        String waterfallStatesString = postfix + "|" +
                (doubleMainInventoryLoaded ? "mainCached" : "mainNotCached") +
                "|" + (singleFastInventoryLoaded ? "fastCached" : "fastNotCached");
        bundle.put(
                "waterfallsStates",
                waterfallStatesString
        );
    }

    private static void logLongWaterfall(
            Context context, FAdsAdType adType, String className, LoadTimer timer,
            String line, boolean success, boolean sendNetwork
    ) {
        // Elapsed milliseconds since the timer's last start; 2500 ms becomes 2.5 seconds.
        long ms = SystemClock.elapsedRealtime() - timer.startTime;
        float fltSeconds = (float) ms / 1000f;

        HashMap fbEntries = new HashMap();

        // String concatenation renders the float in Java's default form, e.g. "2.5".
        fbEntries.put("time_1s", "" + fltSeconds);
        fbEntries.put("success", success ? "1" : "0");
        FAdsConfigUtils.putMediation(fbEntries);

        if (sendNetwork) {
            // The network name passes through NetworkParamValueMapper before it is stored; the
            // line item is stored as is.
            fbEntries.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(timer.network));
            fbEntries.put("lineitem", timer.lineItem);
        }
        // Null or empty reasons are left out rather than stored as blank.
        if (!TextUtils.isEmpty(line)) {
            fbEntries.put("reason", line);
        }
        // Connection type is added only when a context is supplied; a null context just omits the
        // key.
        if (context != null) {
            fbEntries.put("connection", NetworkState.getConnectionType(context, false));
        }

        // The listener first receives a readable message built from the map's toString, then the
        // same map with the elapsed seconds.
        notifyEvent(adType, className + " information for a developer: " + fbEntries);
        notifyEventWithData(adType, className, fbEntries, fltSeconds);

    }

}
