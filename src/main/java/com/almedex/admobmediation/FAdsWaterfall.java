/*
 * Measures how long ad loads take and reports the timings as analytics events. Callers stamp a
 * start time for each format, per waterfall and per line-item request, then later call the
 * matching calculate method. That method computes elapsed seconds from the stamp and passes a
 * parameter map through sendFAdsEvent to the registered FAdsEventSender. Banner and interstitial
 * keep one reusable slot each, while rewarded requests are keyed by video id and cleared once the
 * rewarded waterfall is reported. setUpLatency and printWaterfallInfo read the mediation
 * ResponseInfo separately, to add line-item and waterfall latency or to log each adapter's
 * outcome.
 */
package com.almedex.admobmediation;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import com.almedex.admobmediation.mappers.NetworkParamValueMapper;


import java.util.HashMap;
import java.util.Map;

public class FAdsWaterfall {


   /**
    * Start stamps live in static fields, so one in-flight measurement per format is tracked, and a
    * new set call overwrites the previous stamp.
    */
   private static AdUnitParam bannerTimeRequest;
   private static AdUnitParam bannerTimeWaterfall;
   private static AdUnitParam interstitialTimeRequest;
   private static AdUnitParam interstitialTimeWaterfall;
   /**
    * Keyed by video id so several rewarded requests can be timed at once; an entry stays until
    * calculateRewardedTimeWaterfall clears the whole map.
    */
   private static final Map<String, AdUnitParam> rewardedTimeRequest = new HashMap<>();
   private static AdUnitParam rewardedTimeWaterfall;
   /**
    * Sentinel returned by the get...LatencyWaterfall methods when no waterfall start was stamped;
    * setUpLatency treats it as missing data.
    */
   private static final long WATERFALL_LATENCY_ERROR = -1;

   /**
    * Labels produced by generateAdLoadState for each adapter response.
    */
   public final static String AD_LOAD_NOT_ATTEMPTED = "AD_LOAD_NOT_ATTEMPTED";
   public final static String AD_LOADED = "AD_LOADED";
   public final static String FAILED_TO_LOAD = "FAILED_TO_LOAD";

   /**
    * Receives every event and log line; while it is null, events and logs are silently dropped.
    */
   private static FAdsEventSender eventListener;

   public interface FAdsEventSender {
      void sendEvent(AdFormat format, String eventName, HashMap<String, String> params, float value);

      void writeLog(AdFormat format, String message);
   }

   private static void sendEvent(AdFormat format, String eventName, HashMap<String, String> eventParams,
                                 float value) {
      if (eventListener != null) {
         eventListener.sendEvent(format, eventName, eventParams, value);
      }
   }

   static void setEventListener(FAdsEventSender eventListener) {
      FAdsWaterfall.eventListener = eventListener;
   }

   /**
    * Runs only when logging is enabled. It formats each adapter response in the waterfall (class
    * name, latency, derived load state, credentials, and error if any) and writes one log entry
    * per adapter. The formatting runs inside the task given to executeOnReturn, so exceptions
    * there are caught by the inner handler. The outer handler covers failures before the task is
    * submitted.
    */
   static public void printWaterfallInfo(@Nullable ResponseInfo responseInfo) {
      try {
         if (FAdsAdmob.getFAdsInstance().isLogEnabled()) {
            FAdsExecutors.getInstance().executeOnReturn(() -> {
               try {

                  if (responseInfo != null) {
                     for (AdapterResponseInfo adapterResponseInfo : responseInfo.getAdapterResponses()) {
                        String info = "Network -> " + adapterResponseInfo.getAdapterClassName() + "\n" +
                              "...latency: " + adapterResponseInfo.getLatencyMillis() + " milliseconds" + "\n" +
                              "...adLoadState: " + generateAdLoadState(adapterResponseInfo.getLatencyMillis(),
                              adapterResponseInfo.getAdError()) + "\n" +
                              "...credentials: " + bundleToString(adapterResponseInfo.getCredentials());
                        if (adapterResponseInfo.getAdError() != null) {
                           info += "\n...error: " + adapterResponseInfo.getAdError();
                        }
                        FAdsUtils.writeLogs(info);
                     }
                  }
               } catch (Throwable ex) {
                  FAdsUtils.writeLogs("error, printWaterfallInfo: " + ex.getLocalizedMessage());
               }
            });
         }
      } catch (Throwable ex) {
         FAdsUtils.writeLogs("error, printWaterfallInfo: " + ex.getLocalizedMessage());
      }
   }


   /**
    * Adds latency fields to eventParams in place. With a ResponseInfo and a valid waterfall
    * latency, it writes the loaded line item's latency and the waterfall latency. If no adapter
    * loaded or the latency is the -1 sentinel, it writes nothing and instead reports an ad_assert
    * event of type latency_is_empty through the listener. Without a ResponseInfo only
    * waterfall_latency is written, and that value may be -1.
    */
   static public synchronized void setUpLatency(@Nullable FAdsAdmobMediationListener listener,
                                                @Nullable ResponseInfo responseInfo,
                                                long waterfallLatency,
                                                HashMap<String, String> eventParams) {
      if (responseInfo != null) {
         FadsLineItemInfo pair = extractLineItemLatency(responseInfo, waterfallLatency);
         if (pair != null && waterfallLatency != WATERFALL_LATENCY_ERROR) {
            eventParams.put("lineitem_latency", String.valueOf(pair.getLineItemLatency()));
            eventParams.put("waterfall_latency", String.valueOf(pair.getWaterFallLatency()));
         } else {
            if (listener != null) {
               HashMap<String, String> eventAssert = new HashMap<>();
               eventAssert.put("type", "latency_is_empty");
               FAdsUtils.setMediationVersionV4(eventAssert);
               listener.FAdsEvent("ad_assert", eventAssert, LogLevel2.DEFAULT.getValue());
            }
         }
      } else {
         eventParams.put("waterfall_latency", String.valueOf(waterfallLatency));
      }
   }

   /**
    * Scans all adapter responses and keeps the last one judged AD_LOADED, pairing its latency with
    * the given waterfall latency; returns null when none loaded or the scan throws. Both
    * synchronized methods lock on the class object.
    */
   @Nullable
   static private synchronized FadsLineItemInfo extractLineItemLatency(@NonNull ResponseInfo responseInfo, long waterFallTimeLatency) {
      FadsLineItemInfo latencyPair = null;
      try {
         for (AdapterResponseInfo adapterResponseInfo : responseInfo.getAdapterResponses()) {
            String lineItemState = generateAdLoadState(adapterResponseInfo.getLatencyMillis(), adapterResponseInfo.getAdError());
            if (lineItemState.equals(AD_LOADED)) {
               latencyPair = new FadsLineItemInfo(adapterResponseInfo.getLatencyMillis(), waterFallTimeLatency);
            }
         }
      } catch (Exception ex) {
         FAdsUtils.writeLogs("error, extractLineItemLatency: " + ex.getLocalizedMessage());
      }
      return latencyPair;
   }

   /**
    * elapsedRealtime is monotonic and counts deep sleep, so differences are not affected by
    * wall-clock changes.
    */
   static private long getTimeNow() {
      return SystemClock.elapsedRealtime();
   }

   /**
    * Reports the time since setBannerTimeWaterfall and does nothing if the waterfall was never
    * stamped. The stamp is not cleared, so a second call measures from the same start.
    */
   static public void calculateBannerTimeWaterfall(Context context, boolean success, String reason) {
      if (bannerTimeWaterfall != null) {
         sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longwaterfall", bannerTimeWaterfall, reason, success, false);
      }
   }

   /**
    * Reuses the existing holder when present instead of allocating a new one; only the time
    * changes.
    */
   static public void setBannerTimeWaterfall() {
      if (bannerTimeWaterfall == null) {
         bannerTimeWaterfall = new AdUnitParam(getTimeNow());
      } else {
         bannerTimeWaterfall.set(getTimeNow());
      }
   }

   /**
    * Records which line item and adapter class started the current banner request; a later call
    * replaces them, so only the latest request is timed.
    */
   static public void setBannerTimeRequest(String lineItem, String className) {
      if (bannerTimeRequest == null) {
         bannerTimeRequest = new AdUnitParam(className, getTimeNow(), lineItem);
      } else {
         bannerTimeRequest.set(className, getTimeNow(), lineItem);
      }
   }

   /**
    * Passes true so network and lineitem are added, since request stamps carry them.
    */
   static public void calculateBannerTimeRequest(Context context, boolean success, String reason) {
      if (bannerTimeRequest != null) {
         sendFAdsEvent(context, AdFormat.BANNER, "ad_banner_longrequest", bannerTimeRequest, reason, success, true);
      }
   }

   static void setInterstitialTimeWaterfall() {
      if (interstitialTimeWaterfall == null) {
         interstitialTimeWaterfall = new AdUnitParam(getTimeNow());
      } else {
         interstitialTimeWaterfall.set(getTimeNow());
      }
   }

   static void calculateInterstitialTimeWaterfall(Context context, boolean success, String reason) {
      if (interstitialTimeWaterfall != null) {
         sendFAdsEvent(context, AdFormat.INTER, "ad_interstitial_longwaterfall", interstitialTimeWaterfall, reason, success, false);
      }
   }

   public static void setInterstitialTimeRequest(String lineItem, String className) {
      if (interstitialTimeRequest == null) {
         interstitialTimeRequest = new AdUnitParam(className, getTimeNow(), lineItem);
      } else {
         interstitialTimeRequest.set(className, getTimeNow(), lineItem);
      }
   }

   static public void calculateInterstitialTimeRequest(Context context, boolean success, String reason) {
      if (interstitialTimeRequest != null) {
         sendFAdsEvent(context, AdFormat.INTER, "ad_interstitial_longrequest", interstitialTimeRequest, reason, success, true);
      }
   }

   /**
    * Always stores a fresh entry, replacing any earlier one for the same video id and restarting
    * its clock.
    */
   public static void setRewardedTimeRequest(String videoId, String className) {
      rewardedTimeRequest.put(videoId, new AdUnitParam(className, getTimeNow(), videoId));
   }

   static void setRewardedTimeWaterfall() {
      if (rewardedTimeWaterfall == null) {
         rewardedTimeWaterfall = new AdUnitParam(getTimeNow());
      } else {
         rewardedTimeWaterfall.set(getTimeNow());
      }
   }

   /**
    * Unknown video ids, including ones removed by the waterfall clear, return without an event.
    * The entry is kept after reporting.
    */
   static public void calculateRewardedTimeRequest(Context context, String videoId, boolean success, String reason) {

      if (!rewardedTimeRequest.containsKey(videoId)) {
         return;
      }
      sendFAdsEvent(context, AdFormat.REWARDED, "ad_rewarded_longrequest", rewardedTimeRequest.get(videoId), reason, success, true);

   }

   /**
    * Reports the rewarded waterfall time, then drops every pending rewarded request stamp, so
    * later request reports for those ids are ignored.
    */
   static void calculateRewardedTimeWaterfall(Context context, boolean success, String reason) {
      if (rewardedTimeWaterfall != null) {
         sendFAdsEvent(context, AdFormat.REWARDED, "ad_rewarded_longwaterfall", rewardedTimeWaterfall, reason, success, false);
      }
      if (rewardedTimeRequest != null) {
         rewardedTimeRequest.clear();
      }
   }

   /**
    * Elapsed milliseconds since the banner waterfall stamp; for example, stamped at 12000 and read
    * at 15500 gives 3500. Returns -1 when never stamped.
    */
   static public long getBannerLatencyWaterfall() {
      if (bannerTimeWaterfall != null) {
         return getTimeNow() - bannerTimeWaterfall.timeRequest;
      }
      return WATERFALL_LATENCY_ERROR;
   }

   static public long getRewardedLatencyWaterfall() {
      if (rewardedTimeWaterfall != null) {
         return getTimeNow() - rewardedTimeWaterfall.timeRequest;
      }
      return WATERFALL_LATENCY_ERROR;
   }

   static public long getInterstitialLatencyWaterfall() {
      if (interstitialTimeWaterfall != null) {
         return getTimeNow() - interstitialTimeWaterfall.timeRequest;
      }
      return WATERFALL_LATENCY_ERROR;
   }


   /**
    * Builds and emits one timing event. Example: stamped at 4000 ms and called at 6500 ms gives
    * value 2.5, sent as time_1s "2.5" and as the float value. network and lineitem are added only
    * for request events, reason only when non-empty, and connection only with a non-null context.
    * The same map is first written to the log, then sent.
    */
   static private void sendFAdsEvent(Context context,
                                     AdFormat format,
                                     String type,
                                     AdUnitParam unitParam,
                                     String reason,
                                     boolean isSuccess,
                                     boolean addNetworkName) {
      float value = (getTimeNow() - unitParam.timeRequest) / 1000.0F;
      HashMap<String, String> event = new HashMap<>();
      event.put("time_1s", "" + value);
      event.put("success", isSuccess ? "1" : "0");
      FAdsUtils.setMediationVersionV4(event);
      if (addNetworkName) {
         event.put("network", NetworkParamValueMapper.INSTANCE.remapNetworkParamValue(unitParam.className));
         event.put("lineitem", unitParam.lineItem);
      }
      if (!TextUtils.isEmpty(reason)) {
         event.put("reason", reason);
      }
      if (context != null) {
         event.put("connection", FAdsConnectivity.getConnectionName(context, false));
      }
      writeLog(format, type + " information for a developer: " + event.toString());
      sendEvent(format, type, event, value);
   }


   /**
    * Each key is written on its own line preceded by a newline, so an empty bundle yields an empty
    * string.
    */
   static private String bundleToString(Bundle bundle) {
      StringBuilder b = new StringBuilder();
      for (String key : bundle.keySet()) {
         b.append("\n").append(key).append(": ").append(bundle.get(key));
      }
      return b.toString();

   }

   static private void writeLog(AdFormat format, String response) {
      if (eventListener != null) {
         eventListener.writeLog(format, response);
      }
   }


   /**
    * An error wins over latency: any AdError means FAILED_TO_LOAD; otherwise a non-zero latency
    * counts as AD_LOADED and zero as AD_LOAD_NOT_ATTEMPTED. Example: latency 850 with no error is
    * AD_LOADED, while latency 850 with an error is FAILED_TO_LOAD.
    */
   static private String generateAdLoadState(long latencyMilliSec, AdError adError) {
      String adLoadState = AD_LOAD_NOT_ATTEMPTED;
      if (adError != null) {
         adLoadState = FAILED_TO_LOAD;
      } else if (latencyMilliSec != 0) {
         adLoadState = AD_LOADED;
      }
      return adLoadState;
   }


   /**
    * Mutable timing holder. The one-argument form is used for waterfall stamps and leaves
    * className and lineItem null; the three-argument form is used for request stamps.
    */
   static class AdUnitParam {
      String className;
      String lineItem;
      long timeRequest;
      AdUnitParam(String className, long timeRequest, String lineItem) {
         this.className = className;
         this.timeRequest = timeRequest;
         this.lineItem = lineItem;
      }

      AdUnitParam(long timeRequest) {
         this.timeRequest = timeRequest;
      }

      void set(long timeRequest) {
         this.timeRequest = timeRequest;
      }

      void set(String className, long timeRequest, String lineItem) {
         this.className = className;
         this.timeRequest = timeRequest;
         this.lineItem = lineItem;
      }
   }

}
