/*
 * Runs the banner bid auction and keeps the last bid's price and token for later reads.
 * startAuction first drops any earlier bid. When banner bidders are configured, it builds the
 * Amazon banner bundle and hands it straight to the callback. Otherwise it reports null.
 */
package com.almedex.admobmediation.bidding

import android.os.Bundle
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.networks.AmazonNetwork

internal class BannerBidder : Bidder {
    private var price: Long? = null
    private var token: String? = null

    private fun hasBidders(fAdsParams: FAdsParams) = fAdsParams.bannerBidders.isNotEmpty()

    private fun clearBid() {
        price = null
        token = null
    }

    override fun reset() {
        // AmazonNetwork keeps no banner request state to clear. Price and token are kept.
    }

    override fun startAuction(fAdsParams: FAdsParams, biddingCallback: BiddingCallback) {
        clearBid()
        if (hasBidders(fAdsParams)) {
            (object : BidResultListener {
                // The listener is invoked directly with only a bundle, so price and token take the
                // interface defaults and are stored as null.
                override fun invoke(bundle: Bundle?, price: Long?, token: String?) {
                    this@BannerBidder.price = price
                    this@BannerBidder.token = token
                    biddingCallback.onResult(bundle)
                }
            }).invoke(AmazonNetwork.amazonBannerBundle(fAdsParams))
        } else {
            FAdsUtils.writeLogs("[Bidding] Auction starting is denied. Reason: Block banner bidders is empty")
            biddingCallback.onResult(null)
        }
    }

    override fun getToken(): String? = token
    override fun getPrice(): Long? = price
}
