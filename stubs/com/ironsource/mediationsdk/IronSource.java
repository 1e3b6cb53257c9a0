// Stand-in for ironSource's SDK entry: keeps the consent and meta data; the app key and the revenue
// data it is given go to the log. A demand-only load answers on a later main-looper turn (an empty
// instance id fails); a show reports opened (and rewarded for a rewarded video), then closed.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class IronSource {
    private static final Map<String, String> metaData = new HashMap<>();
    private static Boolean consent;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;

    public enum AD_UNIT {
        INTERSTITIAL, REWARDED_VIDEO
    }

    /**
     * Does nothing here; ironSource's onPause and onResume pass the activity lifecycle to its SDK.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    /**
     * Only logs the key; ironSource's init starts its SDK for the given ad units.
     */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d("IronSource", "initISDemandOnly " + appKey);
    }

    public static void setAdRevenueData(String dataSource, JSONObject impressionData) {
        Log.d("IronSource", "ad revenue from " + dataSource + ": " + impressionData);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void removeInterstitialListener() {
        interstitialListener = null;
    }

    /**
     * Nothing is fetched, unlike ironSource; a load that finds no listener at that turn is
     * dropped.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        MAIN.post(() -> {
            if (interstitialListener == null) return;
            if (TextUtils.isEmpty(instanceId)) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
            } else {
                interstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    /**
     * True once any demand-only interstitial is loaded; in ironSource this reports mediation
     * interstitials, not demand-only instances.
     */
    public static boolean isInterstitialReady() {
        return !interstitials.isEmpty();
    }

    /**
     * No ad appears on screen, unlike ironSource; opened and closed go to the listener captured
     * here.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        if (listener == null) return;
        if (!interstitials.remove(instanceId)) {
            listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
            return;
        }
        MAIN.post(() -> listener.onInterstitialAdOpened(instanceId));
        MAIN.post(() -> listener.onInterstitialAdClosed(instanceId));
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void removeRewardedVideoListener() {
        rewardedVideoListener = null;
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        MAIN.post(() -> {
            if (rewardedVideoListener == null) return;
            if (TextUtils.isEmpty(instanceId)) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
            } else {
                rewardedVideos.add(instanceId);
                rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return rewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) return;
        if (!rewardedVideos.remove(instanceId)) {
            listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
            return;
        }
        MAIN.post(() -> listener.onRewardedVideoAdOpened(instanceId));
        MAIN.post(() -> listener.onRewardedVideoAdRewarded(instanceId));
        MAIN.post(() -> listener.onRewardedVideoAdClosed(instanceId));
    }

    /** The stand-in takes part in no auction, so it has no bidding data. */
    public static String getISDemandOnlyBiddingData() {
        return null;
    }
}
