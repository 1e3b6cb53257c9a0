/*
 * Runs a one-time interstitial bid request through AmazonBidding and hands its result to a single
 * waiting callback. Two static fields gate it: firstAuction and callback. startAuction answers
 * null straight away if an auction has already finished or one is still waiting. Otherwise it
 * stores the callback and calls createInterBid. When the result arrives it clears firstAuction,
 * calls AmazonBidding.resetInterstitial and delivers through notifyResult.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

abstract class HeaderBiddingManager {


    /**
     * Starts true and becomes false only when AmazonBidding reports a result; a thrown error in
     * createInterBid leaves it true, so a later auction may still run.
     */
    private static final AtomicBoolean firstAuction = new AtomicBoolean(true);

    private static AuctionCallback callback;

    /**
     * bids must not be null, since isEmpty is called on it directly.
     */
    public static boolean hasBids(HashMap bids) {
        return !bids.isEmpty();
    }

    // Only the first auction is run; later calls get an empty result right away.
    public static void startAuction(Activity activity, FAdsParams config, AuctionCallback auctionCallback){
            try {
                if (!firstAuction.get() || callback != null) {
                    Logger.Default.printLog("HeaderBidding: %s %s ","inter, error startAuction, isFirstAuction : ", firstAuction.get());
                    // Calls after the first finished auction, or while it runs, get null for both
                    // code and bids.
                    auctionCallback.onResult(null, null);
                    return;
                }
                // Only one pending callback is kept.
                callback = auctionCallback;
                createInterBid(activity, config);
            } catch (Exception e) {
                auctionCallback.onResult(null, null);
                Logger.Default.printLog("HeaderBidding: %s %s ","error startAuction : ", e.getMessage() );
            }
    }

    public static AtomicBoolean isFirstAuction() { return  firstAuction; }

    private static void createInterBid(Activity activity, final FAdsParams config){
        try {
           AmazonBidding.loadInterstitial(activity, new AuctionCallback() {
                    @Override
                    public void onResult(String code, Object bids) {
                        isFirstAuction().set(false);
                        AmazonBidding.resetInterstitial();
                        notifyResult(code, bids);
                    }
                }, config);
        } catch (Throwable e) {
            // On a thrown error the waiting callback receives an empty code and null bids.
            AmazonBidding.resetInterstitial();
            notifyResult("", null);
            Logger.Default.printLog("HeaderBidding: %s %s ","error createInterBid : ", e.getMessage());
        }
    }

    /**
     * Any caller may deliver a result this way, but it reaches a callback only while one is
     * waiting.
     */
    public static void notifyResult(final String code, final Object bids) {
        deliverResult(code, bids);
    }

    private static void deliverResult(final String code, final Object bids) {
        // Delivery is one-shot. The callback runs before the field is cleared, so a startAuction
        // made from inside onResult still sees a waiting callback and gets null back.
        if (callback != null) {
            callback.onResult(code, bids);
            callback = null;
        }
    }
}
