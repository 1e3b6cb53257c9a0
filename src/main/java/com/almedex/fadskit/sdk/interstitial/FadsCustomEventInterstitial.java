package com.almedex.fadskit.sdk.interstitial;

import android.content.Context;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for one interstitial network adapter. The optional bidding hooks and lifecycle
 * listener default to no-ops or null, so adapters override only what they support.
 */
public abstract class FadsCustomEventInterstitial {
    public interface CustomBiddingListener {
        void onBiddingLoaded(BiddingDataModel biddingDataModel);
        void onBiddingError(LogMessages message, String label);
    }

    public interface FadsCustomEventInterstitialListener extends CustomBiddingListener {
        /**
         * Called when an ad is loaded successfully and is ready to be shown.
         */
        void onInterstitialLoaded();

        /**
         * Called when an ad fails.
         * @param errorCode the reason of error
         */
        void onInterstitialFailed(LogMessages errorCode);

        /**
         * Called when an ad is shown.
         */
        void onInterstitialShown();

        /**
         * Called when an ad is clicked.
         */
        void onInterstitialClicked();

        /**
         * Called when a user leaves the application.
         */
        void onLeaveApplication();

        /**
         * Called when an ad is dismissed.
         */
        void onInterstitialDismissed();

        /**
         * Called when an ad impression is recorded.
         */
        void onInterstitialImpression();

        void onInterstitialExpired();
    }

    /**
     * The default is null, so callers must handle an adapter without a lifecycle listener.
     */
    protected FadsKitLifecycleListener getLifecycleListener() {
        return null;
    }

    abstract protected void loadInterstitial(
            @NonNull final Context context,
            @NonNull final FadsCustomEventInterstitialListener customEventInterstitialListener,
            @NonNull final Map<String, Object> localExtras,
            @NonNull final Map<String, String> serverExtras) throws Exception;

    /**
     * The default does nothing, so no bidding callback reaches the listener unless a subclass
     * overrides it.
     */
    protected void loadBidding(
            @NonNull final FadsCustomEventInterstitialListener customEventInterstitialListener,
            @NonNull final Map<String, Object> localExtras,
            @NonNull final Map<String, String> serverExtras) throws Exception {}

    /**
     * Returns null unless a subclass supplies a bidding result.
     */
    @Nullable
    protected BiddingDataModel biddingDataModel() {
        return null;
    }

    /**
     * The win, loss and bidding-invalidate hooks do nothing unless overridden.
     */
    protected void notifyBidderWin(BiddingDataModel model) {}

    protected void notifyBidderLoss() {}

    protected void onInvalidateBidding() {}

    abstract protected void showInterstitial() throws Exception;

    abstract protected void onInvalidate() throws Exception;

    /**
     * The creative id may be null, and so may the revenue below.
     */
    @Nullable
    abstract protected String getCreativeId();

    abstract protected boolean isReady();

    @Nullable
    abstract protected String getRevenue();
}
