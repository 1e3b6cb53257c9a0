/*
 * Wraps one DraraTix placement as a kit rewarded video. loadWithSdkInitialized stores the listener
 * and extras, reads the placement name from the server extras, registers this object with that
 * placement and loads an ad. The SDK's callbacks are forwarded to the stored listener while it is
 * held. onAdRewarded also records the reward name and amount, which getRewardType and
 * getRewardAmount return afterwards. onInvalidate detaches the placement listener and drops the
 * kit listener, so later events reach only the skipped-ad analytics path.
 */
package com.almedex.fadskit.sdk.ads.hypermx;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;
import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixErrors;
import com.draratix.android.sdk.placement.Placement;
import com.draratix.android.sdk.placement.RewardedPlacementListener;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Rewarded adapter for a single DraraTix placement. It forwards load, show, close and reward
 * callbacks to the kit's rewarded listener.
 */
class DraraTixRewardedVideo extends FadsCustomEventRewardedVideo implements RewardedPlacementListener {
    /**
     * Assigned on each load and set to null by onInvalidate. Every callback below checks it for
     * null before forwarding.
     */
    @Nullable
    private FadsRewardedVideoListener fadsRewardedVideoListener = null;
    /**
     * Stays empty until a load finds "placementName" in the server extras. It is used for every
     * availability check, load and show.
     */
    private String placementName = "";
    /**
     * Kept so that an ad arriving after invalidation can still report its network id to the
     * skipped-ad event.
     */
    @Nullable
    private Map<String, Object> localExtras = null;

    /**
     * Holds the SDK's integer amount as text, for example 10 becomes "10". It stays null until a
     * reward arrives while a listener is attached.
     */
    @Nullable
    private String rewardAmount = null;
    @Nullable
    private String rewardType = null;

    @Override
    protected boolean hasVideoAvailable() {
        // Availability comes from the SDK singleton's placement for the stored name.
        return DraraTix.INSTANCE != null && DraraTix.INSTANCE.getPlacement(placementName).isAdAvailable();
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Returns false without touching the SDK; this adapter does not start the SDK here.
        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener fadsRewardedVideoListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        this.localExtras = localExtras;
        this.fadsRewardedVideoListener = fadsRewardedVideoListener;
        try {
            // Empty server extras report an internal error at once, before any placement is
            // registered.
            if (serverExtras.isEmpty()) {
                this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.INTERNAL_ERROR);
                return;
            }
            // Without this key the name keeps its previous value, which is empty on a first load.
            if (serverExtras.containsKey("placementName")) {
                placementName = serverExtras.get("placementName");
            }

            // The listener is registered before loadAd so that callbacks raised by the load reach
            // this object.
            DraraTix.INSTANCE.getPlacement(placementName).setPlacementListener(DraraTixRewardedVideo.this);
            DraraTix.INSTANCE.getPlacement(placementName).loadAd();
        } catch (Exception e) {
            // The exception is logged with the class name, its message and the server extras, then
            // reported as an internal error instead of being thrown.
            LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(),
                    this.getClass().getName(),
                    e.getLocalizedMessage(),
                    serverExtras);
            if (this.fadsRewardedVideoListener != null) {
                this.fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.INTERNAL_ERROR);
            }
        }
    }

    @Override
    protected void showVideo() {
        // When no ad is available, the call does nothing and no callback fires.
        if (hasVideoAvailable()) {
            DraraTix.INSTANCE.getPlacement(placementName).showAd();
        }
    }

    @Override
    protected void onInvalidate() {
        // Clearing both listeners stops SDK events from reaching the kit after invalidation.
        DraraTix.INSTANCE.getPlacement(placementName).setPlacementListener(null);
        fadsRewardedVideoListener = null;
    }

    @Override
    protected @Nullable String getCreativeId() {
        return null;
    }

    @Override
    protected @Nullable String getRevenue() {
        return null;
    }

    @Override
    protected @Nullable String getRewardAmount() {
        return rewardAmount;
    }

    @Override
    protected @Nullable String getRewardType() {
        return rewardType;
    }

    @Override
    public void onAdAvailable(@NotNull Placement placement) {
        if(fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoLoadSuccess();
        } else {
            // A null listener means the ad arrived after invalidation. The ad is then counted only
            // as a skipped cached rewarded ad, with the network id read from localExtras.
            AnalyticsSkippedCachedAdUseCase.INSTANCE.sendEvent("ad_rewarded_skip_cached", "rewarded", AdsParamsExtractor.getLiidNetwork(localExtras),null);
        }
    }

    @Override
    public void onAdClosed(@NotNull Placement placement, boolean didShowAd) {
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoClosed();
        }
    }

    @Override
    public void onAdDisplayError(@NotNull Placement placement, @NotNull DraraTixErrors error) {
        if (fadsRewardedVideoListener != null) {
            // A display error is reported to the kit as a load failure. The SDK error's enum name
            // is logged.
            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED);
        }
        LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), error.name());
    }

    @Override
    public void onAdNotAvailable(@NotNull Placement placement) {
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED);
        }
        // The placement object itself is passed to the log for this case.
        LogManager.Companion.log(LogMessages.REWARDED_LOAD_FAILED.getText(), placement);
    }

    @Override
    public void onAdRewarded(@NotNull Placement placement, @NotNull String rewardName, int rewardAmount) {
        if (fadsRewardedVideoListener != null) {
            // The reward values are stored before the completion callback. A listener that reads
            // getRewardAmount or getRewardType inside onRewardedVideoCompleted therefore sees this
            // reward, for example type "coins" and amount "5".
            this.rewardAmount = String.valueOf(rewardAmount);
            this.rewardType = rewardName;
            fadsRewardedVideoListener.onRewardedVideoCompleted();
        }
    }

    @Override
    public void onAdStarted(@NotNull Placement placement) {
        if (fadsRewardedVideoListener != null) {
            fadsRewardedVideoListener.onRewardedVideoStarted();
        }
    }
}
