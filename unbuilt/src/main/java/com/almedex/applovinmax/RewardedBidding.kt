/*
 * Runs one rewarded header-bidding auction and hands its result to a single caller-supplied
 * callback. startAuction stores the callback and calls requestBids only while firstAuction is true
 * and no callback is pending; otherwise it answers the caller with nulls at once. Bid results
 * arrive through onBidResult, which marks the first auction done, clears the rewarded bid and
 * forwards to deliverResult. An exception in requestBids reaches deliverResult with an empty bids
 * string.
 */
package com.almedex.applovinmax

import android.app.Activity
import logging.FAdsLogger
import java.util.concurrent.atomic.AtomicBoolean

object RewardedBidding {
    private val firstAuction = AtomicBoolean(true)
    private var callback: BidCallback? = null

    private fun requestBids(context: Activity, fAdsParams: FAdsParams) {
        try {
            FAdsHeaderBidding.createRewardedBid(
                context,
                { bids, requestBids -> onBidResult(bids, requestBids) },
                fAdsParams
            )
        } catch (e: Exception) {
            // firstAuction stays true on this path, so a later startAuction can request bids
            // again.
            FAdsHeaderBidding.clearRewardedBid()
            deliverResult("", null)
            FAdsLogger.instance.log("HeaderBidding:  %s %s ", "error createRewardedBid : ", e.message)
        }
    }

    private fun onBidResult(bids: String?, requestBids: Any?) {
        // Nothing in this object sets the flag back to true, so every later startAuction is
        // answered with nulls.
        firstAuction.set(false)
        FAdsHeaderBidding.clearRewardedBid()
        deliverResult(bids, requestBids)
    }

    private fun deliverResult(bids: String?, requestBids: Any?) {
        val pending = callback
        // The callback is cleared before use, so each stored callback receives at most one result.
        callback = null
        pending?.onResult(bids, requestBids)
    }

    fun startAuction(
        context: Activity,
        fAdsParams: FAdsParams,
        functionBiddingCallback: BidCallback
    ) {
        try {
            // A pending callback also blocks a second request while the first auction is still
            // running.
            if (firstAuction.get() && callback == null) {
                callback = functionBiddingCallback
                requestBids(context, fAdsParams)
            } else {
                FAdsLogger.instance.log(
                    "HeaderBidding:  %s %s",
                    "rewarded, error startAuction, isFirstAuction : ",
                    firstAuction.get()
                )
                functionBiddingCallback.onResult(null, null)
            }
        } catch (e: Exception) {
            functionBiddingCallback.onResult(null, null)
            FAdsLogger.instance.log("HeaderBidding:  %s %s ", "error startAuction : ", e.message)
        }
    }

    fun hasBidders(bidders: HashMap<String, HashMap<String, String>>) = bidders.isNotEmpty()
}
