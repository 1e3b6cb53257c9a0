/*
 * Runs one rewarded-ad bid through AmazonBidding and hands the resulting network name and ad to a
 * caller's callback. startAuction stores the callback and starts the load. When the bid reports
 * back, onBidResult marks the first auction as done, resets the rewarded state and delivers the
 * result through deliverResult, which clears the stored callback. Once a bid has reported, or
 * while a callback is still pending, later calls get (null, null) at once.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import logging.Logger
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

object HeaderBiddingAuction {


    /**
     * Only onBidResult clears this, and nothing here sets it back to true, so only one auction can
     * reach AmazonBidding after a bid has reported.
     */
    private val isFirstAuction = AtomicBoolean(true)

    private var pendingCallback: (AuctionCallback )? = null

    /**
     * Fires the stored callback at most once and then drops it, so any later result finds no
     * callback and is ignored.
     */
    private fun deliverResult(name: String?, ad: Any?) {
        pendingCallback?.onResult(name, ad)
        pendingCallback = null
    }

    fun startAuction(
        context: Activity,
        fAdsParams: FAdsParams,
        functionBiddingCallback: (AuctionCallback )
    ) {
        try {
            // A second call made while the first is still waiting fails straight away, because
            // pendingCallback is not null.
            if (isFirstAuction.get() && pendingCallback == null) {

                pendingCallback = functionBiddingCallback

                createRewardedBid(context, fAdsParams)

            } else {
                Logger.printLog(
                    "HeaderBidding:  %s %s", "rewarded, error startAuction, isFirstAuction : ",
                    isFirstAuction.get()
                )
                functionBiddingCallback.onResult(null, null)
            }
        } catch (e: Exception) {
            functionBiddingCallback.onResult(null, null)
            Logger.printLog("HeaderBidding:  %s %s ", "error startAuction : ", e.message)
        }
    }


    fun hasBidders(bidders: HashMap<*, *>): Boolean {
        return bidders.isNotEmpty()
    }

    private fun createRewardedBid(activity: Activity, fAdsParams: FAdsParams) {
        try {
            AmazonBidding.loadRewarded(activity,{ networkName, ad ->
                onBidResult(networkName, ad)
            }, fAdsParams)
        } catch (e: Exception) {
            // A throw while starting the load answers with an empty name and leaves isFirstAuction
            // true, so a later startAuction can try again.
            AmazonBidding.resetRewarded()
            deliverResult("", null)
            Logger.printLog("HeaderBidding:  %s %s ", "error createRewardedBid : ", e.message)
        }
    }

    private fun onBidResult(name: String?, ad: Any?) {
        // Set before delivery, so a caller that starts a new auction from inside its callback is
        // already refused.
        isFirstAuction.set(false)
        AmazonBidding.resetRewarded()
        deliverResult(name, ad)
    }
}
