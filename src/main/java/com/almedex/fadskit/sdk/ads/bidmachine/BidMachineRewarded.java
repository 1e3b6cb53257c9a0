/*
 * Adapts a BidMachine rewarded ad to the kit's rewarded video contract. checkAndInitializeSdk only
 * reports whether the SDK is already initialized and does not start it. loadWithSdkInitialized
 * creates the ad on the activity with this object as its listener. The SDK callbacks map onto the
 * kit listener: load success or failure, impression as video start, reward as completion, click
 * and close. hasVideoAvailable, showVideo and the auction getters all read the rewardedAd field.
 */
package com.almedex.fadskit.sdk.ads.bidmachine;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;

import io.bidmachine.BidMachine;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedListener;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.utils.BMError;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BidMachineRewarded extends FadsCustomEventRewardedVideo implements RewardedListener {

    /**
     * Cleared by onInvalidate. Every callback checks it, so events after invalidation are dropped,
     * except a finished load, which becomes a skipped-cached analytics event.
     */
    @Nullable
    private FadsRewardedVideoListener listener;
    private @Nullable
    RewardedAd rewardedAd;
    private Map<String, Object> localExtras = new HashMap<>();

    @Override
    protected boolean hasVideoAvailable() {
        // Requires both a completed load and canShow. The result is false before any load has
        // created the ad.
        return rewardedAd != null && rewardedAd.isLoaded() && rewardedAd.canShow();
    }

    @Nullable
    @Override
    protected String getRewardType() {
        // No reward type or amount is supplied. Both getters return null, and the reward itself
        // reaches the kit only as a completion event.
        return null;
    }

    @Nullable
    @Override
    protected String getRewardAmount() {
        return null;
    }

    @Override
    protected boolean isReady() {
        return hasVideoAvailable();
    }

    @Nullable
    @Override
    protected String getRevenue() {
        if (rewardedAd != null
                && rewardedAd.getAuctionResult() != null) {
            // The auction price is returned in its string form. The result is null when no ad or
            // auction result exists.
            return String.valueOf(rewardedAd.getAuctionResult().getPrice());
        }
        return null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        if (rewardedAd != null
                && rewardedAd.getAuctionResult() != null) {
            return rewardedAd.getAuctionResult().getCreativeId();
        }
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity,
                                            @NonNull Map<String, Object> localExtras,
                                            @NonNull Map<String, String> serverExtras) throws Exception {
        // Reports the SDK's current state without starting it. Initialization is done by
        // BidMachineAdapterConfiguration.initializeNetwork.
        return BidMachine.isInitialized();
    }

    @Override
    protected void loadWithSdkInitialized(
            @NonNull final Activity activity,
            @NonNull FadsRewardedVideoListener listener,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        this.listener = listener;
        // The request carries no extra settings, unlike the interstitial, which asks for video
        // content.
        RewardedRequest rewardedRequest = new RewardedRequest.Builder()
                .build();
        // Each load replaces the field with a new ad built on the given activity.
        rewardedAd = new RewardedAd(activity);
        rewardedAd.setListener(this);
        rewardedAd.load(rewardedRequest);
    }

    @Override
    protected void onInvalidate() {
        listener = null;
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
    }

    @Override
    protected void showVideo() {
        // The ad is shown only when canShow is true. The log call below runs either way, and no
        // failure is sent to the listener when showing is skipped.
        if (rewardedAd != null && rewardedAd.canShow()) {
            rewardedAd.show();
        }
        LogManager.Companion.log(
                LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.getText(),
                this.getClass().getName(),
                listener
        );
    }

    @Override
    public void onAdExpired(@NonNull RewardedAd rewardedAd) {
        // Expiry goes through onAdShowFailed, so the kit receives SHOW_FAILED through its
        // load-failure callback.
        onAdShowFailed(rewardedAd, BMError.Expired);
    }

    @Override
    public void onAdShown(@NonNull RewardedAd rewardedAd) {
    }

    @Override
    public void onAdImpression(@NonNull RewardedAd rewardedAd) {
        if (listener != null) {
            // An impression is the kit's signal that the video has started.
            listener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onAdShowFailed(@NonNull RewardedAd rewardedAd, @NonNull BMError bmError) {
        if (listener != null) {
            // Show failures use the load-failure callback, with SHOW_FAILED to tell them apart
            // from REWARDED_STATE_LOADING_ERROR.
            listener.onRewardedVideoLoadFailure(LogMessages.SHOW_FAILED);
        }
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
        if (listener != null) {
            // When the listener is null, onInvalidate ran before the load finished. The load is
            // then counted only as a skipped cached rewarded ad, using the extras stored at load
            // time.
            listener.onRewardedVideoLoadSuccess();
        } else {
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent(
                    "ad_rewarded_skip_cached",
                    "rewarded",
                    AdsParamsExtractor.getLiidNetwork(localExtras),
                    null);
        }

        LogManager.Companion.log(
                LogMessages.REWARDED_CACHED.getText(), this.getClass().getName(), listener);
    }

    @Override
    public void onAdLoadFailed(@NonNull RewardedAd rewardedAd, @NonNull BMError bmError) {
        if (listener != null) {
            // The kit sees a fixed loading-error code, and the SDK's error message goes only to
            // the log.
            listener.onRewardedVideoLoadFailure(LogMessages.REWARDED_STATE_LOADING_ERROR);
        }
        LogManager.Companion.log(
                LogMessages.REWARDED_LOAD_FAILED.getText(),
                bmError.getMessage());
    }

    @Override
    public void onAdRewarded(@NonNull RewardedAd rewardedAd) {
        if (listener != null) {
            // The SDK's reward event is reported as video completion.
            listener.onRewardedVideoCompleted();
        }
    }

    @Override
    public void onAdClicked(@NonNull RewardedAd rewardedAd) {
        if (listener != null) {
            listener.onRewardedVideoClicked();
        }
    }

    @Override
    public void onAdClosed(@NonNull RewardedAd rewardedAd, boolean finished) {
        // The finished flag is ignored: every close reaches the kit the same way.
        if (listener != null) {
            listener.onRewardedVideoClosed();
        }
    }
}
