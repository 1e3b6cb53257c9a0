/*
 * Runs the interstitial bid auction through its own AmazonNetwork instance and keeps the winning
 * price and token for later reads. startAuction drops any earlier bid, then asks the network to
 * load an interstitial bid. The bid's listener stores the price and token before passing the
 * bundle on. With no interstitial bidders configured, it reports null instead.
 */
package com.almedex.admobmediation.bidding

import android.os.Bundle
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.networks.AmazonNetwork

internal class InterstitialBidder : Bidder {
    private var price: Long? = null
    private var token: String? = null
    private val network = AmazonNetwork()

    private fun hasBidders(fAdsParams: FAdsParams) = fAdsParams.interstitialBidders.isNotEmpty()

    private fun clearBid() {
        price = null
        token = null
    }

    /**
     * Clears the network's interstitial request state; the stored price and token stay until the
     * next auction.
     */
    override fun reset() {
        network.clearInter()
    }

    override fun startAuction(fAdsParams: FAdsParams, biddingCallback: BiddingCallback) {
        clearBid()
        if (hasBidders(fAdsParams)) {
            network.loadInter(fAdsParams, object : BidResultListener {
                override fun invoke(bundle: Bundle?, price: Long?, token: String?) {
                    this@InterstitialBidder.price = price
                    this@InterstitialBidder.token = token
                    biddingCallback.onResult(bundle)
                }
            })
        } else {
            FAdsUtils.logDebug("[Bidding] Auction starting is denied. Reason: Block inter bidders is empty")
            biddingCallback.onResult(null)
        }
    }

    override fun getToken(): String? = token
    override fun getPrice(): Long? = price
}
