/*
 * Applies an Amazon bid response to a queue of line items by matching a price key from the
 * response against each line item's own price table. Matched items get a bid price, the bidding
 * data model, a cache timestamp and a "bid_cache" analytics event. Unmatched items are reset to a
 * zero price with no bidding data, and get a failure timestamp, a "bid_fail" event and an assert
 * event. Line items without a "pricemap" server parameter are not touched.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.common.Json
import com.almedex.fadskit.sdk.common.MoneyManager
import com.almedex.fadskit.sdk.common.isNotNullOrEmpty
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import org.json.JSONException
import java.util.concurrent.LinkedBlockingDeque

class AmazonBiddingUseCase(
    private val analyticsUseCaseImpl: IAnalyticsUseCase,
    private val dateTimeManager: DateTimeManager
) {

    /**
     * Declared to throw JSONException, since the line item's price table is parsed from a JSON
     * string.
     */
    @Throws(JSONException::class)
    fun setUpAmazonBiddingResult(
        type: String,
        biddingDataModel: BiddingDataModel?,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {
        // With no bidding model or no Amazon response, the method returns without touching any
        // line item.
        val amazonSDKResponse = biddingDataModel?.dtbAdResponse
        if (amazonSDKResponse != null) {
            // The response's "pricemap" value is not a price but a key into each line item's price
            // table; a non-String value fails this cast.
            val priceMap = biddingDataModel.biddingValues["pricemap"] as String?
            if (priceMap.isNotNullOrEmpty()) {
                networkModelLineItems.forEach { model ->
                    if (model.readServerLineItemParams().containsKey("pricemap")) {
                        val biddingPriceJson = model.readServerLineItemParams()["pricemap"] as String?
                        val biddingPriceMap = Json.jsonStringToMap(biddingPriceJson)
                        // Example: if the response key is "p1" and the line item's table is
                        // {"p1":"2.5"}, the price string "2.5" is read, converted to 2.5 and
                        // passed to MoneyManager.
                        if (biddingPriceMap.containsKey(priceMap)) {
                            // The timestamp is set before the price so that it records when the
                            // cached bid was taken.
                            model.getAnalytics().cachedTimeRequestBidInMillis.set(dateTimeManager.getTimeInMillis())
                            val price = biddingPriceMap[priceMap]
                            // The looked-up value must be non-null and parse as a double here,
                            // otherwise this line throws.
                            model.biddingPrice = MoneyManager
                                .formatRevenueFromEcmpForUnit(price?.toDouble()!!)
                                .toDouble()
                            model.setUpBiddingDataModel(biddingDataModel)
                            analyticsUseCaseImpl.saveAnalyticsEvent(
                                type,
                                "bid_cache",
                                model
                            )

                        } else {
                            LogManager.log(
                                LogMessages.BIDDING_AMAZON_PRICE_ERROR.text,
                                priceMap,
                                biddingPriceMap
                            )
                            // Clearing the price and the bidding model keeps an earlier cached bid
                            // from surviving a failed lookup.
                            model.biddingPrice = 0.0
                            model.setUpBiddingDataModel(null)
                            model.getAnalytics().cachedTimeRequestBidFailInMillis.set(dateTimeManager.getTimeInMillis())

                            analyticsUseCaseImpl.saveAnalyticsEvent(
                                type,
                                "bid_fail",
                                model
                            )

                            analyticsUseCaseImpl.sendFadsEvent(
                                "ad_assert",
                                analyticsUseCaseImpl.fadsEventApAssertError(
                                    type,
                                    model,
                                    "1"
                                ),
                                2
                            )
                        }
                        // Runs for both branches, so the log shows either the matched price or 0.0
                        // for each line item that has a price table.
                        LogManager.log(
                            LogMessages.BIDDING_PRICE_FROM_NETWORK.text,
                            model.biddingPrice,
                            model.network,
                            type
                        )
                    }
                }
            }
        }
    }
}
