/*
 * Times ad loading per format and reports each duration to a listener set through
 * setEventListener. Each set method stamps the current time into a static holder, and each
 * calculate method measures from that stamp. sendFAdsEvent then builds the parameter map and
 * passes it to the listener's writeLog and sendEvent. Banner and interstitial keep one holder per
 * stage, so a new stamp replaces the old one. Rewarded requests are kept per ad unit ID until the
 * rewarded waterfall is calculated. A calculate call made before its set call sends nothing, and
 * calculating does not reset the stamp.
 */
package com.almedex;

import android.content.Context;
import android.text.TextUtils;

import com.almedex.admobmediation.FAdsConnectivity;
import com.almedex.applovinmax.AdFormat;

import java.util.HashMap;
import java.util.Map;

public class FAdsWaterfall {

    /**
     * While this is null, sendEvent and writeLog drop every event and log without error.
     */
    private static FAdsEventSender eventListener;
    private static AdUnitParam bannerTimeRequest;
    private static AdUnitParam bannerTimeWaterfall;
    private static AdUnitParam interstitialTimeRequest;
    private static AdUnitParam interstitialTimeWaterfall;
    private static AdUnitParam rewardedTimeWaterfall;
    private static Map<String, AdUnitParam> rewardedTimeRequest = new HashMap<>();
    private static HashMap<String, String> params = new HashMap<>();

    public static void setEventListener(FAdsEventSender eventListener) {
        FAdsWaterfall.eventListener = eventListener;
    }

    private static void sendEvent(AdFormat adFormat, String data, HashMap<String, String> params, float time) {
        if (FAdsWaterfall.eventListener != null) {
            FAdsWaterfall.eventListener.sendEvent(adFormat, data, params, time);
        }
    }

    private static void writeLog(AdFormat adFormat, String log) {
        if (FAdsWaterfall.eventListener != null) {
            FAdsWaterfall.eventListener.writeLog(adFormat, log);
        }
    }

    /**
     * Reuses the holder, so each call restarts the timer and replaces the network class name; the
     * ad unit ID is kept as the line item reported later.
     */
    public static void setBannerTimeRequest(String adUnitID, String className) {
        if (bannerTimeRequest == null) {
            bannerTimeRequest = new AdUnitParam(className, System.currentTimeMillis(), adUnitID);
        } else {
            bannerTimeRequest.set(className, System.currentTimeMillis(), adUnitID);
        }
    }

    /**
     * The stamp is left in place, so calling this twice reports two durations measured from the
     * same start.
     */
    public static void calculateBannerTimeRequest(Context applicationContext, boolean isSuccess, String reason) {
        if (bannerTimeRequest != null) {
            sendFAdsEvent(applicationContext, AdFormat.BANNER, "ad_banner_longrequest", bannerTimeRequest, reason, isSuccess, true);
        }
    }

    public static void setInterstitialTimeRequest(String adUnitID, String className) {
        if (interstitialTimeRequest == null) {
            interstitialTimeRequest = new AdUnitParam(className, System.currentTimeMillis(), adUnitID);
        } else {
            interstitialTimeRequest.set(className, System.currentTimeMillis(), adUnitID);
        }
    }

    public static void calculateInterstitialTimeRequest(Context applicationContext, boolean isSuccess, String reason) {
        if (interstitialTimeRequest != null) {
            sendFAdsEvent(applicationContext, AdFormat.INTERSTITIAL, "ad_interstitial_longrequest", interstitialTimeRequest, reason, isSuccess, true);
        }
    }

    /**
     * Keyed by ad unit ID, so a second call for the same ID replaces its entry and restarts its
     * timer while other IDs keep theirs.
     */
    public static void setRewardedTimeRequest(String adUnitID, String className) {
        rewardedTimeRequest.put(adUnitID, new AdUnitParam(className, System.currentTimeMillis(), adUnitID));
    }

    public static void calculateRewardedTimeRequest(Context applicationContext, String adUnitID, boolean isSuccess, String reason) {
        // Unknown IDs produce no event, and that includes every ID after
        // calculateRewardedTimeWaterfall has cleared the map.
        if (!rewardedTimeRequest.containsKey(adUnitID)) return;
        sendFAdsEvent(applicationContext, AdFormat.REWARDED_VIDEO, "ad_rewarded_longrequest", rewardedTimeRequest.get(adUnitID), reason, isSuccess, true);
    }

    /**
     * Waterfall holders are built with only a start time, so their class name and line item stay
     * null; sendFAdsEvent does not report them for waterfall events.
     */
    public static void setBannerTimeWaterfall() {
        if (bannerTimeWaterfall == null) {
            bannerTimeWaterfall = new AdUnitParam(System.currentTimeMillis());
        } else {
            bannerTimeWaterfall.set(System.currentTimeMillis());
        }
    }

    public static void calculateBannerTimeWaterfall(Context applicationContext, boolean isSuccess, String reason) {
        if (bannerTimeWaterfall != null) {
            sendFAdsEvent(applicationContext, AdFormat.BANNER, "ad_banner_longwaterfall", bannerTimeWaterfall, reason, isSuccess, false);
        }
    }

    public static void setInterstitialTimeWaterfall() {
        if (interstitialTimeWaterfall == null) {
            interstitialTimeWaterfall = new AdUnitParam(System.currentTimeMillis());
        } else {
            interstitialTimeWaterfall.set(System.currentTimeMillis());
        }
    }

    public static void calculateInterstitialTimeWaterfall(Context applicationContext, boolean isSuccess, String reason) {
        if (interstitialTimeWaterfall != null) {
            sendFAdsEvent(applicationContext, AdFormat.INTERSTITIAL, "ad_interstitial_longwaterfall", interstitialTimeWaterfall, reason, isSuccess, false);
        }
    }

    public static void setRewardedTimeWaterfall() {
        if (rewardedTimeWaterfall == null) {
            rewardedTimeWaterfall = new AdUnitParam(System.currentTimeMillis());
        } else {
            rewardedTimeWaterfall.set(System.currentTimeMillis());
        }
    }

    public static void calculateRewardedTimeWaterfall(Context applicationContext, boolean isSuccess, String reason) {
        if (rewardedTimeWaterfall != null) {
            sendFAdsEvent(applicationContext, AdFormat.REWARDED_VIDEO, "ad_rewarded_longwaterfall", rewardedTimeWaterfall, reason, isSuccess, false);
        }
        // Clearing the per-unit request stamps here means a later calculateRewardedTimeRequest
        // sends nothing until setRewardedTimeRequest is called again.
        if (rewardedTimeRequest != null) {
            rewardedTimeRequest.clear();
        }
    }

    private static void sendFAdsEvent(Context applicationContext, AdFormat adFormat,
                                     String eventName, AdUnitParam param, String reason, boolean isSuccess, boolean sendClassName) {
        // Both values come from System.currentTimeMillis. For a stamp at 1,000,000 ms and a
        // current time of 1,002,500 ms, spendTime is 2500 and spendSeconds is 2.5, sent as "2.5".
        long spendTime = System.currentTimeMillis() - param.timeRequest;
        float spendSeconds = (float) spendTime / 1000;
        HashMap<String, String> determineParams = new HashMap<>();
        determineParams.put("time_1s", spendSeconds + "");
        determineParams.put("success", isSuccess ? "1" : "0");
        // Only request events carry network and line item; a null class name is still put as a
        // null value.
        if (sendClassName) {
            determineParams.put("network", param.className);
            determineParams.put("lineitem", param.lineItem);
        }
        // A null or empty reason leaves the key out rather than sending an empty value.
        if (!TextUtils.isEmpty(reason)) {
            determineParams.put("reason", reason);
        }
        // Without a context the connection key is omitted.
        if (applicationContext != null) {
            determineParams.put("connection", FAdsConnectivity.getConnectionName(applicationContext, false));
        }
        writeLog(adFormat, eventName + " information for a developer: " + determineParams.toString());
        sendEvent(adFormat, eventName, determineParams, spendSeconds);
    }

    /**
     * Mutable timing holder whose timeRequest is an epoch time in milliseconds; the set methods
     * update the same instance in place.
     */
    static class AdUnitParam {
        long timeRequest;
        String className;
        String lineItem;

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

    /**
     * Receives every event this class produces; time is the same duration in seconds as the
     * time_1s parameter.
     */
    public interface FAdsEventSender {
        void sendEvent(AdFormat adFormat, String data, HashMap<String, String> fAdsParams, float time);
        void writeLog(AdFormat adFormat, String error);
    }
}
