// Stand-in for MoPub's MoPubRewardedAds (the MoPub SDK can't be had here): a load reports loaded on
// a later main-looper turn (an empty ad unit id fails); a show reports started, completed with the
// reward (system properties "mopub.reward.label" and "mopub.reward.amount") and closed.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.MoPubReward;
import com.mopub.network.AdResponse;

import java.util.Collections;

public class MoPubRewardedAds {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void setRewardedAdListener(MoPubRewardedAdListener listener) {
        MoPubRewardedAdManager.listener = listener;
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return MoPubRewardedAdManager.loaded.containsKey(adUnitId);
    }

    public static void loadRewardedAd(final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedAdListener listener = MoPubRewardedAdManager.listener;
                if (TextUtils.isEmpty(adUnitId)) {
                    if (listener != null) listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                AdResponse response = new AdResponse(adUnitId);
                MoPubRewardedAdManager.loaded.put(adUnitId, response);
                MoPubRewardedAdManager.lastResponse = response;
                if (listener != null) listener.onRewardedAdLoadSuccess(adUnitId);
            }
        });
    }

    /**
     * Unlike MoPub, which plays the video before granting the reward, the stub displays nothing: a
     * show posts started, completed and closed together in one main-looper turn.
     */
    public static void showRewardedAd(final String adUnitId) {
        final MoPubRewardedAdListener listener = MoPubRewardedAdManager.listener;
        if (MoPubRewardedAdManager.loaded.remove(adUnitId) == null) {
            if (listener != null) listener.onRewardedAdShowError(adUnitId, MoPubErrorCode.NO_FILL);
            return;
        }
        final MoPubReward reward = new MoPubReward(System.getProperty("mopub.reward.label", "coins"),
                Integer.parseInt(System.getProperty("mopub.reward.amount", "1")));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onRewardedAdStarted(adUnitId);
                listener.onRewardedAdCompleted(Collections.singleton(adUnitId), reward);
                listener.onRewardedAdClosed(adUnitId);
            }
        });
    }
}
