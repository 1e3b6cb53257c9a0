/*
 * Runs a single header-bidding request for banners and hands its result to one waiting callback.
 * startAuction stores the caller's callback in a static field and asks AmazonNetwork to load a
 * banner bid. When the bid answers, or starting it throws, endTimerRequestBidding passes the
 * result on and clears the field. Once a bid has answered, isFirstAuction stays false, so every
 * later startAuction gets (null, null) at once.
 */
package com.almedex.applovinmax.banner.domain;

import android.app.Activity;
import android.os.SystemClock;

import com.almedex.applovinmax.AmazonNetwork;
import com.almedex.applovinmax.FAdsParams;
import com.almedex.applovinmax.FunctionBiddingCallback;
import com.almedex.applovinmax.logs.LogManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for work with header bidding auction for banner
 */
public final class HeaderBiddingBanner {

    /**
     * Only the bid callback sets this to false, not the error path, so a failed start leaves the
     * next startAuction free to try again.
     */
    private static final AtomicBoolean isFirstAuction = new AtomicBoolean(true);
    private static String timeBidderEndLoad = "";
    /**
     * Holds the one pending caller. While it is non-null, a bid is in flight and a second start is
     * refused.
     */
    private static @Nullable FunctionBiddingCallback globalFunctionCallback;

    protected HeaderBiddingBanner() {
    }

    /**
     * Returns the whole seconds elapsed since an elapsedRealtime timestamp, rounded up. For
     * example, 1500 ms gives ceil(1.5) = 2, returned as "2". On an exception it logs and returns
     * errorTime.
     */
    private static String convert(long time, String errorTime) {
        try {
            long diff = SystemClock.elapsedRealtime() - time;
            return String.valueOf(Math.round(Math.ceil(diff / 1000f)));
        } catch (Exception e) {
            LogManager.Companion.writeLogs("Error convert %s ", e.getLocalizedMessage());
            return errorTime;
        }
    }

    private static void createBidders(Activity activity, FAdsParams fAdsParams) {
        try {
            AmazonNetwork.amazonBannerLoad(activity, new FunctionBiddingCallback() {
                @Override
                public void invoke(String result, Object cacheData) {
                    // The first auction is marked done before the result is reported, so the
                    // waiting callback already sees getIsFirstAuction() as false.
                    isFirstAuction.set(false);
                    AmazonNetwork.resetBannerLoading();
                    endTimerRequestBidding(result, cacheData);
                }
            }, fAdsParams);
        } catch (Throwable e) {
            // The loading flag is reset and the waiting caller is released with an empty result,
            // so it is not left waiting.
            AmazonNetwork.resetBannerLoading();
            endTimerRequestBidding("", null);
            LogManager.Companion.writeLogs("HeaderBidding: %s %s ", "error createBannerBid : ", e.getMessage());
        }
    }

    private static void endTimerRequestBidding(String result, Object cacheData) {
        // The field is read once into a local, then the callback is invoked and cleared. With
        // nothing pending, the result is dropped.
        FunctionBiddingCallback callback = globalFunctionCallback;
        if (callback != null) {
            callback.invoke(result, cacheData);
            globalFunctionCallback = null;
        }
    }

    public static boolean getIsFirstAuction() {
        return isFirstAuction.get();
    }

    public static boolean isAdaptersLoading() {
        return AmazonNetwork.getIsBannerLoading();
    }

    public static boolean isAllowStartAuction(@Nullable  HashMap<String, HashMap<String, String>> headerBidderConfigs) {
        //bidders list should not be null or empty
        if (headerBidderConfigs == null || headerBidderConfigs.isEmpty()) return false;
        // Any one of these three keys enables the auction; other keys in the map do not count.
        return headerBidderConfigs.containsKey("AmazonAPS") ||
                headerBidderConfigs.containsKey("amazon") ||
                headerBidderConfigs.containsKey("AMAZON_MARKETPLACE_NETWORK");
    }

    /**
     * The callback is kept in a static field. A second call before the result arrives gets
     * (null, null) at once and starts no second bid.
     */
    public static void startAuction(
            Activity activity,
            @NotNull FAdsParams fAdsParams,
            FunctionBiddingCallback funcTimerEnd) {
        try {
            if (isFirstAuction.get() && globalFunctionCallback == null) {
                globalFunctionCallback = funcTimerEnd;
                createBidders(activity, fAdsParams);
            } else {
                LogManager.Companion.writeLogs("HeaderBidding: ", "baner, error startAuction, isFirstAuction : %s ", isFirstAuction.get());
                funcTimerEnd.invoke(null, null);
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("HeaderBidding: %s  %s ", "error startAuction : ", e.getMessage());
        }
    }
}
