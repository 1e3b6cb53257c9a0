/*
 * Runs one banner header-bidding request through AmazonNetwork and passes its result to one
 * waiting callback. startAuction stores the callback in static state, and createBidders then
 * starts the Amazon banner load. The Amazon callback and a thrown error both go to
 * endTimerRequestBidding, which invokes the stored callback and clears it. After Amazon delivers a
 * result, isFirstAuction stays false, so later auctions get (null, null) immediately.
 */
package com.almedex.applovinmax;

import android.app.Activity;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class HeaderBiddingBanner {

    private static String timeBidderEndLoad = "";

    private static FunctionBiddingCallback globalFunctionCallback;
    /**
     * Set to false only in the Amazon callback, so a thrown error leaves later auctions allowed.
     */
    private static final AtomicBoolean isFirstAuction = new AtomicBoolean(true);

    protected HeaderBiddingBanner() {
        //not using
    }

    /**
     * Rounds the elapsed milliseconds since auctionLoadBegin up to whole seconds. For example,
     * 1200 ms gives 1.2, which becomes "2". The passed timeValue is returned only when the
     * calculation throws.
     */
    private static String convert(long auctionLoadBegin, String timeValue) {
        try {
            long auctionLoadEnd = SystemClock.elapsedRealtime();
            double duration = (auctionLoadEnd - auctionLoadBegin) / 1000F;
            timeValue = String.valueOf(Math.round(Math.ceil(duration)));
            return timeValue;
        } catch (Exception exception) {
            FAdsUtils.writeLogs("Error convert " + exception.getLocalizedMessage());
        }
        return timeValue;
    }

    private static void createBidders(final Activity activity, final FAdsParams fAdsParams) {
        try {
            AmazonNetwork.amazonBannerLoad(activity, new FunctionBiddingCallback() {
                @Override
                public void invoke(String result, Object cacheData) {
                    isFirstAuction.set(false);
                    AmazonNetwork.resetBannerLoading();
                    endTimerRequestBidding(result, cacheData);
                }
            }, fAdsParams);
        } catch (Throwable throwable) {
            // On a throw the waiting callback gets an empty string and null, and the banner
            // loading state is reset.
            AmazonNetwork.resetBannerLoading();
            endTimerRequestBidding("", null);
            FAdsUtils.writeLogs(HeaderBiddingValues.TAG + "error createBannerBid : " + throwable.getMessage());
        }
    }

    /**
     * Clearing after the call makes any later delivery a no-op.
     */
    private static void endTimerRequestBidding(String result, Object cacheData) {
        if (globalFunctionCallback != null) {
            globalFunctionCallback.invoke(result, cacheData);
            globalFunctionCallback = null;
        }
    }

    /**
     * Returns AmazonNetwork's banner loading state as is.
     */
    private static boolean isAdaptersLoading() {
        return AmazonNetwork.getIsBannerLoading();
    }

    /**
     * True for any non-empty map; a null map throws.
     */
    static boolean isAllowStartAuction(HashMap<String, HashMap<String, String>> networks) {
        return !networks.isEmpty();
    }

    static void startAuction(final Activity activity, final FAdsParams fAdsParams, final FunctionBiddingCallback functionCallback) {
        try {
            if (isFirstAuction.get() && globalFunctionCallback == null) {
                // Stored before createBidders, so a result delivered during that call still
                // reaches it. A second call before the result gets (null, null) below.
                globalFunctionCallback = functionCallback;
                createBidders(activity, fAdsParams);
            } else {
                FAdsUtils.writeLogs(HeaderBiddingValues.TAG + "baner, error startAuction, isFirstAuction : " + isFirstAuction.get());
                functionCallback.invoke(null, null);
            }
        } catch (Exception exception) {
            // Unlike the refused path above, an exception here only logs, and the callback is not
            // invoked.
            FAdsUtils.writeLogs(HeaderBiddingValues.TAG + "error startAuction : " + exception.getMessage());
        }
    }
}
