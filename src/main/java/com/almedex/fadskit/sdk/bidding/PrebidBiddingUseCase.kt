/*
 * Applies a Prebid bidding result to one cached line item. When the bidding values hold both
 * "hb_bidder" and "hb_price", it finds the line item whose liid equals "liid_network", stamps the
 * cache time, and sets the price. It then appends the bidder to the network name, attaches the
 * bidding model, saves a "bid_cache" analytics event and logs the result. Nothing happens if the
 * model, its values, either key or a matching line item is missing.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.common.toSafeDouble
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.concurrent.LinkedBlockingDeque

internal class PrebidBiddingUseCase(
    private val analyticsUseCase: IAnalyticsUseCase,
    private val dateTimeManager: DateTimeManager
) {

    /**
     * Example: network "admob" with winner "appnexus" gives "admob-appnexus"; calling it again on
     * the same item appends once more.
     */
    private fun mergeBidWinNetworkWithPrebidModel(
        biddingModel: LineItemNetworksModel,
        winNetworkName: String
    ) = "${biddingModel.network}-$winNetworkName"

    fun setUpPrebidBiddingResult(
        type: String,
        biddingDataModel: BiddingDataModel?,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        val winningBids = biddingDataModel?.biddingValues
        if (winningBids == null) return

        if (winningBids.containsKey("hb_bidder") && winningBids.containsKey("hb_price")) {
            // A missing "liid_network" falls back to 0, so only a line item with liid 0 can match.
            val winLiid = (winningBids["liid_network"] as String?)?.toInt() ?: 0

            // Only the first line item with a matching liid is updated.
            val cachedLineItem = networkModelLineItems.firstOrNull { modelLineItem ->
                modelLineItem.liid.get() == winLiid
            }

            if (cachedLineItem != null) {
                cachedLineItem.getAnalytics().cachedTimeRequestBidInMillis.set(
                    dateTimeManager.getTimeInMillis()
                )
                cachedLineItem.biddingPrice =
                    (winningBids["hb_price"] as String?)?.toSafeDouble() ?: 0.0
                (winningBids["hb_bidder"] as String?)?.let {
                    // The name is rewritten before the analytics event and the log, so both carry
                    // the merged name.
                    cachedLineItem.network = mergeBidWinNetworkWithPrebidModel(cachedLineItem, it)
                }
                cachedLineItem.setUpBiddingDataModel(
                    biddingDataModel
                )

                analyticsUseCase.saveAnalyticsEvent(
                    type,
                    "bid_cache",
                    cachedLineItem
                )

                LogManager.log(
                    LogMessages.BIDDING_PRICE_FROM_NETWORK.text,
                    cachedLineItem.biddingPrice,
                    cachedLineItem.network,
                    type
                )
            }
        }
    }

}
