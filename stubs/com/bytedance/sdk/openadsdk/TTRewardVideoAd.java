// Stand-in for Pangle's rewarded video ad: a show reports shown, the reward (system properties
// pangle.reward.name, pangle.reward.amount), the video's end, then closed, once.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onSkippedVideo();
    }

    private RewardAdInteractionListener listener;
    private boolean shown;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored and nothing is drawn, where Pangle plays the video in its own
     * screen.
     */
    public void showRewardVideoAd(Activity activity) {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        TTAdNative.MAIN.post(() -> {
            listener.onAdShow();
            listener.onRewardVerify(true, Integer.getInteger("pangle.reward.amount", 1),
                    System.getProperty("pangle.reward.name", "reward"), 0, "");
            listener.onVideoComplete();
            listener.onAdClose();
        });
    }
}
