/*
 * Runs a one-time banner bid auction. startAuction stores the caller's callback and starts
 * FAdsBannerBid.loadBanner. When the load reports back, the first-auction flag is cleared and the
 * result goes to the stored callback at most once. A later call, or a call made while a callback
 * is still pending, is answered at once with null results. pendingCallback and isFirstAuction are
 * static, so all callers share one auction slot.
 */
package c;

import android.app.Activity;

import com.lanbezo.applovinmax.AuctionCallback;
import com.lanbezo.applovinmax.FAdsBidListener;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.FAdsLog;

public abstract class FAdsHeaderBidding {

    public static final AtomicBoolean isFirstAuction = new AtomicBoolean(true);

    public static final AtomicBoolean getFirstAuctionFlag() {
        return isFirstAuction;
    }

    /**
     * Delivers the bidding result to the pending callback.
     */
    public static final void notifyResult(String network, Object data) {
        invokeCallback(network, data);
    }


    public static void startAuction(Activity activity, FAdsBidListener listener, AuctionCallback callback) {
        try {
            AtomicBoolean firstAuction = isFirstAuction;
            // Both checks are needed: the flag stays true until the first bid returns, so the
            // pending check stops a second start during that wait.
            if (firstAuction.get() && pendingCallback == null) {
                pendingCallback = callback;
                runBidding(activity, listener);
            } else {
                FAdsLog.writer.write("HeaderBidding: ", "baner, error startAuction, isFirstAuction : %s ", firstAuction.get());
                // A refused caller still gets a reply, with a null price and a null response.
                callback.onResult(null, null);
            }
        } catch (Exception e) {
            // An exception here, including one thrown by the caller's onResult, is only logged.
            FAdsLog.writer.write("HeaderBidding: %s  %s ", "error startAuction : ", e.getMessage());
        }

    }

    public static final void runBidding(Activity activity, FAdsBidListener listener) {
        try {
            com.lanbezo.applovinmax.FAdsBannerBid.loadBanner(activity, new AuctionCallback() {
                @Override
                public void onResult(String apsPrice, Object amazonAdResponse) {
                    // The flag is cleared only on a reported result. A load that throws goes
                    // through the catch below instead and leaves the flag true, so a later
                    // startAuction can try again.
                    getFirstAuctionFlag().set(false);
                    com.lanbezo.applovinmax.FAdsBannerBid.resetBanner();
                    notifyResult(apsPrice, amazonAdResponse);
                }
            }, listener);
        } catch (Throwable e) {
            Object[] args = new Object[2];
            args[0] = "error createBannerBid : ";
            com.lanbezo.applovinmax.FAdsBannerBid.resetBanner();
            // Answers the stored callback with an empty network name and frees the slot, so the
            // caller is not left pending.
            invokeCallback("", null);
            args[1] = e.getMessage();
            FAdsLog.writer.write("HeaderBidding: %s %s ", args);
        }

    }

    public static AuctionCallback pendingCallback = null;

    /**
     * The slot is cleared after delivery, so a second result for the same auction finds no
     * callback and is dropped.
     */
    public static final void invokeCallback(String network, Object data) {
        AuctionCallback callback = pendingCallback;
        if (callback != null) {
            callback.onResult(network, data);
            pendingCallback = null;
        }
    }

    public static final boolean isFirstAuctionPending() {
        return isFirstAuction.get();
    }

    /**
     * Returns false for a null or empty map; otherwise returns true only if one of the three
     * listed network keys is present.
     */
    public static boolean hasAmazonNetwork(HashMap<String, ?> networks) {
        return networks != null && !networks.isEmpty() && (networks.containsKey("AmazonAPS") || networks.containsKey("amazon") || networks.containsKey("AMAZON_MARKETPLACE_NETWORK"));
    }

    public static boolean isApplovinInitialized() {
        return com.lanbezo.applovinmax.FAdsBannerBid.isBannerLoading();
    }

}
