/*
 * Defines the base class that each rewarded-video network adapter extends. Subclasses supply
 * loading, readiness, showing, cleanup, and reward or revenue details, while the bidding and
 * lifecycle hooks have do-nothing defaults. Loading enters through the final loadCustomEvent,
 * which forwards to the subclass and contains any exception it throws.
 */
package com.almedex.fadskit.sdk.rewardedvideo;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class FadsCustomEventRewardedAd {

    /**
     * Any Exception from loadWithSdkInitialized stops here and only its message is logged, so the
     * listener gets no call from this method on that path. Errors that are not Exceptions still
     * propagate.
     */
    final void loadCustomEvent(@NonNull final Activity activity,
                               @NonNull final FadsRewardedVideoListener customEventRewardedVideoListener,
                               @NonNull final Map<String, Object> localExtras,
                               @NonNull final Map<String, String> serverExtras) {
        try {
            loadWithSdkInitialized(activity, customEventRewardedVideoListener, localExtras, serverExtras);
        } catch (Exception e) {
            LogManager.Companion.log(e.getMessage());
        }
    }

    protected abstract boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity,
                                                     @NonNull final Map<String, Object> localExtras,
                                                     @NonNull final Map<String, String> serverExtras) throws Exception;

    protected abstract void loadWithSdkInitialized(@NonNull final Activity activity,
                                                   @NonNull final FadsRewardedVideoListener customEventRewardedVideoListener,
                                                   @NonNull final Map<String, Object> localExtras,
                                                   @NonNull final Map<String, String> serverExtras) throws Exception;


    protected abstract boolean isReady();

    protected abstract void show();

    protected abstract void onInvalidate();

    /**
     * Reward type, amount, revenue and creative id are all nullable strings, so callers must
     * handle null for each one.
     */
    @Nullable
    protected abstract String getRewardType();

    @Nullable
    protected abstract String getRewardAmount();

    @Nullable
    protected abstract String getRevenue();

    @Nullable
    protected abstract String getCreativeId();

    /**
     * Null by default; subclasses that need lifecycle callbacks override it.
     */
    @Nullable
    protected FadsKitLifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * This bidding hook and the ones below do nothing by default, and biddingDataModel returns
     * null, so only adapters that take part in bidding need to override them.
     */
    protected void loadBidding(@NonNull final FadsRewardedVideoListener customEventRewardedVideoListener,
                               @NonNull final Map<String, Object> localExtras,
                               @NonNull final Map<String, String> serverExtras) throws Exception {
    }

    protected void notifyBidderWin(BiddingDataModel biddingDataModel) {

    }

    protected void notifyBidderLoss() {

    }

    protected void onInvalidateBidding() {

    }

    @Nullable
    protected BiddingDataModel biddingDataModel() {
        return null;
    }
}
