/*
 * Applies a bid response to its matching line item. setUpFacebookBiddingResult finds the line item
 * whose liid equals the response's liid_network value and acts only if that item has an appId
 * server parameter. It then stamps the request time and parses bid_price. A parsable price goes to
 * extractFBbidPrice, which stores the price and the response and records a bid_cache event. A null
 * or unparsable price goes to extractFBpriceInCaseError, which zeroes the price, clears the
 * response, stamps a failure time, records bid_fail and sends an ad_assert event.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.concurrent.LinkedBlockingDeque

internal class FacebookBiddingUseCase(
    private val analyticsUseCase: IAnalyticsUseCase,
    private val dateTimeManager: DateTimeManager
) {

    /**
     * Overwrites the item's price and attached response, so a later bid for the same item replaces
     * them; the log reads the price back from the model after it is set.
     */
    private fun extractFBbidPrice(
        biddingModel: LineItemNetworksModel,
        preciOfDouble: Double,
        biddingDataModel: BiddingDataModel,
        type: String
    ) {
        biddingModel.biddingPrice = preciOfDouble
        biddingModel.setUpBiddingDataModel(biddingDataModel)
        analyticsUseCase.saveAnalyticsEvent(type, "bid_cache", biddingModel)
        LogManager.log(
            LogMessages.BIDDING_PRICE_FROM_NETWORK.text,
            biddingModel.biddingPrice,
            biddingModel.network,
            type
        )
    }

    /**
     * Resets the item to a zero price with no response so it carries no stale bid; when called
     * from setUpFacebookBiddingResult, preciOfDouble is always null, so the log shows null beside
     * the raw bidding values.
     */
    private fun extractFBpriceInCaseError(
        preciOfDouble: Double?,
        biddingDataModel: BiddingDataModel,
        biddingModel: LineItemNetworksModel,
        type: String
    ) {
        LogManager.log(
            LogMessages.BIDDING_FB_PRICE_ERROR.text,
            preciOfDouble,
            biddingDataModel.biddingValues
        )
        biddingModel.biddingPrice = 0.0
        biddingModel.setUpBiddingDataModel(null)
        biddingModel.getAnalytics().cachedTimeRequestBidFailInMillis.set(dateTimeManager.getTimeInMillis())
        analyticsUseCase.saveAnalyticsEvent(type, "bid_fail", biddingModel)
        with(analyticsUseCase) {
            sendFadsEvent(
                "ad_assert",
                fadsEventApAssertError(type, biddingModel, "1"),
                2
            )
        }
    }


    fun setUpFacebookBiddingResult(
        type: String,
        biddingDataModel: BiddingDataModel?,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    ) {

        // A null model, empty values or a missing liid_network key leave every line item
        // untouched.
        if (biddingDataModel != null && biddingDataModel.biddingValues.isNotEmpty() &&
            biddingDataModel.biddingValues.containsKey("liid_network")
        ) {
            // A null value falls back to liid 0; a non-String value fails the cast, and
            // non-numeric text makes toInt throw NumberFormatException.
            val liidNetwork = biddingDataModel.biddingValues["liid_network"] as String?
            val liidNetworkInt = liidNetwork?.toInt() ?: 0
            var biddingModel: LineItemNetworksModel? = null
            // The first match in deque order wins; for example, liid_network "42" selects only the
            // earliest item whose liid is 42, even if others share it.
            for (modelLi in networkModelLineItems) {
                if (modelLi.liid.get() == liidNetworkInt) {
                    biddingModel = modelLi
                    break
                }
            }
            // Items without an appId server parameter are skipped entirely, so no timestamp or
            // price is recorded for them.
            if (
                biddingModel != null &&
                biddingModel.readServerLineItemParams().containsKey("appId")
            ) {
                // The time is stamped before bid_price is checked, so it is set even when that key
                // is absent or its value fails to parse.
                biddingModel.getAnalytics().cachedTimeRequestBidInMillis.set(dateTimeManager.getTimeInMillis())
                if (biddingDataModel.biddingValues.containsKey("bid_price")) {
                    val bidPrice = biddingDataModel.biddingValues["bid_price"] as String?
                    val preciOfDouble: Double? = bidPrice?.toDoubleOrNull()
                    // Example: "1.25" parses to 1.25 and is cached; "abc" or a null value gives
                    // null and takes the error path.
                    if (preciOfDouble != null) {
                        extractFBbidPrice(biddingModel, preciOfDouble, biddingDataModel, type)
                    } else {
                        extractFBpriceInCaseError(
                            preciOfDouble,
                            biddingDataModel,
                            biddingModel,
                            type
                        )
                    }
                }
            }
        }
    }
}
