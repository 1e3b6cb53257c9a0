/*
 * Runs one rewarded header bid through AmazonNetwork. The caller's callback is parked in a shared
 * field until the bid's completion handler passes it the key and data, and then the field is
 * cleared. Once the first bid has returned, every later startAuction call gets (null, null) at
 * once and starts no load.
 */
package com.almedex.applovinmax

import android.app.Activity
import com.almedex.applovinmax.logs.LogManager
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

object HeaderBiddingRewarded {
    /**
     * Set to false only inside the bid's completion handler. After the first bid returns, every
     * call goes to the else branch.
     */
    private val isFirstAuction = AtomicBoolean(true)
    /**
     * Holds the waiting caller between createBidders and endTimerRequestBidding. While it is
     * non-null, a bid is in flight.
     */
    private var globalFunctionCallback: FunctionBiddingCallback? = null

    fun startAuction(context: Activity, fAdsParams: FAdsParams, functionBiddingCallback: FunctionBiddingCallback) {
        try {
            when (isFirstAuction.get()) {
                true -> {
                    // A second call made before the bid returns is answered with (null, null)
                    // and starts no load.
                    if (globalFunctionCallback != null) {
                        functionBiddingCallback.invoke(null, null)
                    } else {
                        globalFunctionCallback = functionBiddingCallback
                        createBidders(context, fAdsParams)
                    }
                }
                else -> {
                    LogManager.writeLogs(
                            "HeaderBidding:  %s %s",
                            "rewarded, error startAuction, isFirstAuction : ",
                            isFirstAuction.get(),
                    )
                    functionBiddingCallback.invoke(null, null)
                }
            }
        } catch (ex: Exception) {
            functionBiddingCallback.invoke(null, null)
            LogManager.writeLogs(
                    "HeaderBidding:  %s %s ",
                    "error startAuction : ",
                    ex.message,
            )
        }
    }

    /**
     * True for any map with at least one entry. The inner maps are not inspected.
     */
    fun isAllowStartAuction(bidders: HashMap<String, HashMap<String, String>>): Boolean =
            bidders.entries.isNotEmpty()

    private fun createBidders(activity: Activity, params: FAdsParams) {
        try {
            AmazonNetwork.amazonRewardedLoad(
                    activity,
                    { key, data ->
                        isFirstAuction.set(false)
                        // The handler ends the first-auction phase and clears the rewarded loading
                        // state before handing key and data to the waiting callback.
                        AmazonNetwork.resetRewardedLoading()
                        endTimerRequestBidding(key, data)
                    },
                    params,
            )
        } catch (ex: Exception) {
            // If the load throws, the waiting callback gets an empty key and null data.
            // isFirstAuction stays true, so a later startAuction can try again.
            AmazonNetwork.resetRewardedLoading()
            endTimerRequestBidding("", null)
            LogManager.writeLogs(
                    "HeaderBidding:  %s %s ",
                    "error createRewardedBid : ",
                    ex.message,
            )
        }
    }

    private fun endTimerRequestBidding(key: String?, data: Any?) {
        globalFunctionCallback?.invoke(key, data)
        // Cleared after the call so that the next startAuction is not treated as a second request
        // while one is pending.
        globalFunctionCallback = null
    }
}
