/*
 * Runs one banner header-bidding round. It starts an Amazon request and, when a config id is
 * present, a Prebid request, and appends each network's keyword string to one shared static
 * string. startTimerBidding stores the result callback and posts a 5000 ms timeout on the main
 * looper. Whichever comes first finishes the round: the timeout, or a network callback that finds
 * the other network no longer loading. Finishing resets both networks' loading flags, cancels the
 * timer, records the elapsed whole seconds and passes the merged keywords (or null) to the stored
 * callback. Without a stored callback nothing is delivered.
 */
package com.almedex.fads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

final class HeaderBiddingBanner {
    /**
     * Used as the postDelayed delay, so the value is in milliseconds: 5000 ms is five seconds.
     */
    private static final long TIME_IN_SEC = 5000;
    /**
     * Set when a timeout is posted and cleared in cancelTimerRequestBidding. A second
     * startTimerBidding call while a timer is pending is ignored, and the first callback is kept.
     */
    private static boolean isTimerStarted = false;
    /**
     * Main-looper handler, so the timeout runnable runs on the UI thread.
     * removeCallbacksAndMessages(null) clears every pending post from it.
     */
    private final static Handler timer = new Handler(Looper.getMainLooper());
    private static String mergedBidderKeywords = "";
    private static long timeBidderStartLoad = 0;
    /**
     * Whole seconds from auction start to finish, as a string. It is written when the timer is
     * cancelled and read by sendEventResultOfBidding.
     */
    private static String timeBidderEndLoad = "";
    /**
     * One-shot receiver for the round's result. It is nulled right after it is invoked.
     */
    private static FunctionBiddingCallback globalFunctionCallback = null;

    protected HeaderBiddingBanner() {
    }

    public static boolean isTimeBidderStarted() {
        return isTimerStarted;
    }

    public static String getMergedBidderKeywords() {
        return mergedBidderKeywords;
    }

    public static void startAuction(final int width,
                                    final int height,
                                    final HashMap<String, HashMap<String, String>> bidders,
                                    final FAds.FAdsParams params) {
        // A null bidders map throws here and is only logged, so no request starts.
        try {
            HashMap<String, String> preBidDataMap = bidders.get(HeaderBiddingValues.KEY_PRE_BID);
            // With no "prebid" entry, configId is null and createBannerBid loads Amazon alone.
            String configId = (preBidDataMap != null) ? preBidDataMap.get(HeaderBiddingValues.KEY_BID_CONF_ID) : null;
            // Clears the previous round's start time and keywords before the new requests begin.
            timeBidderStartLoad = 0;
            mergedBidderKeywords = "";
            HeaderBiddingBanner.createBannerBid(width, height, configId, params);
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error startAuction : " + exception.getMessage());
        }
    }

    public static boolean isAllowStartAuction(final HashMap<String, HashMap<String, String>> bidders) {
        // True when a "prebid" or "amazon" bidder is configured; other bidder names alone do not
        // allow an auction.
        return bidders.containsKey(HeaderBiddingValues.KEY_PRE_BID)
                || bidders.containsKey("amazon");
    }


    /**
     * Запускаем запрос Amazon и, если передан configId, запрос ПриБид
     */
    public static void createBannerBid(final int width,
                                       final int height,
                                       final String configId,
                                       final FAds.FAdsParams params) {
        try {
            timeBidderStartLoad = System.currentTimeMillis();
            FAdsUtils.writeLogs("HeaderBidding: timeBidderStartLoad: " + timeBidderStartLoad);
            AmazonNetwork.amazonBannerLoad(new FunctionBiddingCallback() {
                @Override
                public void invoke(String keywords) {
                    // Keywords are appended before the finish check, so they are part of the
                    // delivered result.
                    addBidderKeywords(keywords);
                    FAdsUtils.writeLogs("HeaderBidding: AmazonNetwork result keywords: " + keywords);
                    // Finishes only if Prebid is not still loading; otherwise the Prebid callback
                    // or the timeout finishes. Order matters: cancelTimerRequestBidding records
                    // the time and clears isTimerStarted before endTimerRequestBidding delivers.
                    if (!PrebidNetwork.getIsPrebidBannerLoading()) {
                        AmazonNetwork.resetLoading();
                        PrebidNetwork.resetLoading();
                        HeaderBiddingBanner.cancelTimerRequestBidding();
                        HeaderBiddingBanner.endTimerRequestBidding();
                        FAdsUtils.writeLogs("HeaderBidding: AmazonNetwork FunctionBiddingCallback: ");
                    }
                }
            }, params);
            // если не передан configId то не загружаем ПриБид
            if (isNeedLoadBannerAdUnit(configId)) {
                // Prebid's callback mirrors Amazon's and finishes the round once Amazon is no
                // longer loading.
                PrebidNetwork.load(configId, width, height, new FunctionBiddingCallback() {
                    @Override
                    public void invoke(String keywords) {
                        addBidderKeywords(keywords);
                        if (!AmazonNetwork.checkIsAmazonLoading()) {
                            AmazonNetwork.resetLoading();
                            PrebidNetwork.resetLoading();
                            HeaderBiddingBanner.cancelTimerRequestBidding();
                            HeaderBiddingBanner.endTimerRequestBidding();
                        }
                    }
                });
                FAdsUtils.writeLogs("HeaderBidding: PrebidNetwork FunctionBiddingCallback: ");
            }
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error createBannerBid : " + exception.getMessage());
        }
    }

    /**
     * Проверяем есть ли конфиг id если нет то нам и не нужно прогружать
     */
    private static boolean isNeedLoadBannerAdUnit(final String configId) {
        return !TextUtils.isEmpty(configId);
    }

    /**
     * Запускаем таймер ожидания 5 секунд если случается timeout то отправляем ключ в моПаб
     */
    public static void startTimerBidding(final FunctionBiddingCallback functionCallback) {
        try {
            if (!isTimerStarted) {
                isTimerStarted = true;
                globalFunctionCallback = functionCallback;
                // On timeout, the round finishes with whatever keywords have arrived so far, which
                // may be none (null is delivered).
                timer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AmazonNetwork.resetLoading();
                        PrebidNetwork.resetLoading();
                        HeaderBiddingBanner.cancelTimerRequestBidding();
                        HeaderBiddingBanner.endTimerRequestBidding();
                    }
                }, TIME_IN_SEC);
            }
        } catch (Exception exception) {
            // If posting fails, the caller still gets a result: null, delivered at once.
            if (globalFunctionCallback != null) {
                globalFunctionCallback.invoke(null);
            }
            FAdsUtils.writeLogs("HeaderBidding: error createBannerBid : " + exception.getMessage());
        }
    }

    public static void sendEventResultOfBidding() {
        HeaderBiddingEvents.sendBiddingBiddedEvent(
                PrebidNetwork.getBundleCustomTargeting(),
                timeBidderEndLoad);
    }

    private static void endTimerRequestBidding() {
        // The null check makes delivery happen once. A later finishing path, such as a timeout
        // racing a callback, finds no callback and does nothing.
        if (globalFunctionCallback != null) {
            // An empty merged string is delivered as null, not "".
            if (TextUtils.isEmpty(mergedBidderKeywords)) {
                globalFunctionCallback.invoke(null);
            } else {
                globalFunctionCallback.invoke(mergedBidderKeywords);
            }
            globalFunctionCallback = null;
        }
    }

    private static void cancelTimerRequestBidding() {
        try {
            isTimerStarted = false;
            timeBidderEndLoad = convert(timeBidderStartLoad, "1");
            // Removes the pending timeout so it cannot fire after a network already finished the
            // round.
            timer.removeCallbacksAndMessages(null);
            FAdsUtils.writeLogs("HeaderBidding: cancelTimerRequestBidding ok: " + timeBidderEndLoad);
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error cancelTimerRequestBidding : " + exception.getMessage());
        }
    }


    /**
     * Возвращаем время в секундах которое потребовалось на ожидание биддинга, при ошибке defValue
     */
    public static String convert(long timeStart, String defValue) {
        try {
            // Example: 2300 ms elapsed gives 2.3, ceil gives 3.0, and the method returns "3". Any
            // started second counts as a full one.
            float diff = (System.currentTimeMillis() - timeStart) / 1000.0F;
            double roundedDiff = Math.ceil(diff);
            return String.valueOf(Math.round(roundedDiff));
        } catch (Exception eError) {
            FAdsUtils.writeLogs("Error convert " + eError.getLocalizedMessage());
        }
        return defValue;
    }

    /**
     * Synchronized so callbacks from both networks append one after another. Strings are joined
     * with no separator, e.g. "a:1," + "b:2," gives "a:1,b:2,". Null or empty input is skipped.
     */
    private static synchronized void addBidderKeywords(String keywords) {
        try {
            if (!TextUtils.isEmpty(keywords)) {
                FAdsUtils.writeLogs("HeaderBidding: addBidderKeywords : " + keywords);
                mergedBidderKeywords += keywords;
                FAdsUtils.writeLogs("HeaderBidding: mergedBidderKeywords : " + mergedBidderKeywords);
            }
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error addBidderKeywords : " + exception.getMessage());
        }
    }
}
