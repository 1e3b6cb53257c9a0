/*
 * Defines the contract a banner ad adapter implements: a subclass loads a banner and reports the
 * outcome to the listener it is given, then exposes the view, creative id, liid and revenue.
 * Bidding support is optional, with empty or null-returning defaults.
 */
package com.almedex.fadskit.sdk.banner;

import android.view.View;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.models.BiddingDataModel;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class FadsCustomEventBanner {

    /**
     * Nullable, so callers must handle a missing view.
     */
    @Nullable
    protected abstract View bannerView();

    @Nullable
    protected abstract String getCreativeId();

    protected abstract int getLiid();

    @Nullable
    protected abstract String revenue();

    /**
     * Returns null unless a subclass overrides it.
     */
    @Nullable
    protected BiddingDataModel biddingDataModel() {
        return null;
    }

    protected void notifyBidderLoss() {
        //case bid with notification
    }

    protected void notifyBidderWin(BiddingDataModel biddingDataModel) {

    }

    /**
     * Can throw any Exception, so callers must handle thrown failures as well as those reported
     * through onBannerFailed.
     */
    protected abstract void loadBanner(@NonNull final CustomEventBannerListener customEventBannerListener,
                                       @NonNull final Map<String, Object> localExtras,
                                       @NonNull final Map<String, String> serverExtras) throws Exception;

    protected void loadBidding(@NonNull final CustomEventBannerListener customEventBannerListener,
                               @NonNull final Map<String, Object> localExtras,
                               @NonNull final Map<String, String> serverExtras) throws Exception {
        //optional
    }

    protected abstract void onInvalidate();

    protected void onInvalidateBidding() {
        //optional
    }

    /**
     * Both callbacks have empty defaults, so implementers override only what they need.
     */
    public interface CustomBiddingListener {

        default void onBiddingLoaded(final BiddingDataModel biddingModel) {

        }

        default void onBiddingError(LogMessages errorCodes, String message) {

        }
    }

    /**
     * Extends the bidding listener, so one object passed to loadBanner or loadBidding also
     * receives bidding results.
     */
    public interface CustomEventBannerListener extends CustomBiddingListener {

        void onBannerLoaded();

        void onBannerFailed(LogMessages errorCode);

        void onBannerClicked();

        void onBannerExpanded();

        void onBannerCollapsed();

    }

}
