/*
 * Runs one header-bidding auction through FAdsHeaderBidding and delivers its result to a single
 * stored callback. startAuction accepts a call only while no auction has completed and none is
 * pending. runAuction then starts the bid, and both its success and failure paths release
 * FAdsHeaderBidding before notifyResult hands over the result and clears the callback.
 */
package com.almedex.applovinmax;

import android.app.Activity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import logging.FAdsLogger;

final class HeaderBiddingAuction {
    /**
     * Cleared only when createInterBid reports back, so after a thrown error a later startAuction
     * can try again.
     */
    private final static AtomicBoolean firstAuction = new AtomicBoolean(true);
    @Nullable
    private static BidCallback callback;

    static void startAuction(Activity context, @NotNull FAdsConfig config, BidCallback callback) {
        try {
            // firstAuction turns false only when createInterBid reports back. Calls made before
            // that get (null, null) at once while a callback is stored.
            if (firstAuction.get() && HeaderBiddingAuction.callback == null) {
                HeaderBiddingAuction.callback = callback;
                runAuction(context, config);
            } else {
                FAdsLogger.instance.log("HeaderBidding: %s %s ", "inter, error startAuction, isFirstAuction : ", firstAuction.get());
                callback.onResult(null, null);
            }
        } catch (Exception e) {
            callback.onResult(null, null);
            FAdsLogger.instance.log("HeaderBidding: %s %s ", "error startAuction : ", e.getMessage());
        }
    }

    private static void runAuction(Activity context, FAdsConfig config) {
        try {
            FAdsHeaderBidding.createInterBid(context, new BidCallback() {
                @Override
                public void onResult(@Nullable String bidPrice, Object bid) {
                    // From here on, every startAuction answers (null, null) at once.
                    firstAuction.set(false);
                    FAdsHeaderBidding.release();
                    notifyResult(bidPrice, bid);
                }
            }, config);
        } catch (Throwable t) {
            FAdsHeaderBidding.release();
            // This failure path reports an empty price string, unlike the null price given to
            // rejected calls.
            notifyResult("", null);
            FAdsLogger.instance.log("HeaderBidding: %s %s ", "error createInterBid : ", t.getMessage());
        }
    }

    /**
     * True when at least one entry exists; an empty map means no bids.
     */
    static boolean hasBids(HashMap<String, HashMap<String, String>> extraParams) {
        return !extraParams.isEmpty();
    }

    private static void notifyResult(String bidPrice, Object bid) {
        BidCallback bidCallback = callback;
        if (bidCallback != null) {
            bidCallback.onResult(bidPrice, bid);
            // Clearing after delivery lets a later startAuction store a new callback.
            callback = null;
        }
    }
}
