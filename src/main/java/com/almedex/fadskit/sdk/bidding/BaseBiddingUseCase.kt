/*
 * Declares the contract for a bidding use case. It covers a shared count of bidding networks,
 * recording bid prices, timeouts and failures per ad type against a deque of line items, building
 * network and custom bidder tokens, building line item parameters, and checking whether a bidding
 * model was found. The count is exposed as an AtomicInteger rather than a plain Int.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.NetworksDataNames
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

interface BaseBiddingUseCase {

    fun readBiddingNetworksSize(): AtomicInteger

    fun setUpBiddingNetworksSize(value: Int)

    /**
     * The bidding data model is nullable, so implementations must accept a call for an ad type
     * that has no bidding response.
     */
    fun setUpForNetworksBiddingPrice(
        type: String,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>,
        biddingDataModel: BiddingDataModel?
    )

    fun setUpCachedTimeRequestBidTimeOut(
        type: String,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    )

    fun setUpCachedTimeRequestBidFail(
        type: String,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    )

    fun setUpBiddingTokensForNetwork(modelLineItem: LineItemNetworksModel)

    fun setUpCustomBidderTokens(modelLineItem: LineItemNetworksModel): JSONObject?

    fun createLineItemParamsFromBiddingModel(
        modelWithMaxPriceLineItem: LineItemNetworksModel?,
        dataModel: NetworksDataNames?
    ): MutableMap<String, String>

    /**
     * The AtomicBoolean is passed in as a mutable flag, so an implementation can report through it
     * as well as through the returned Boolean.
     */
    fun checkIsBiddingModelNotFound(
        index: Int,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>,
        isBiddingModelFound: AtomicBoolean
    ): Boolean
}
