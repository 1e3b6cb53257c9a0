/*
 * Common contract for a format bidder: run an auction, then expose its token and price.
 */
package com.almedex.admobmediation.bidding

import com.almedex.admobmediation.FAdsParams

internal interface Bidder {
    fun reset()
    fun startAuction(fAdsParams: FAdsParams, biddingCallback: BiddingCallback)
    fun getToken(): String?
    fun getPrice(): Long?

}
