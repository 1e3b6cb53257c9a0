/*
 * Declares the contract for a bidding flow over a LinkedBlockingDeque of LineItemNetworksModel
 * entries: setting up a bid timeout, fetching prices, building line item parameters and bidder
 * tokens, and reporting wins and losses. Results come back through callbacks rather than return
 * values, and a cancellable timer task guards the wait for bids.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter

import java.util.concurrent.LinkedBlockingDeque

import org.json.JSONObject

interface IBiddingUseCase {
    fun isAdapterWasInvokedForInit(key: String): Boolean

    fun createLineItemParamsFromBiddingModel(modelWithMaxPriceLineItem:
                                             LineItemNetworksModel?, dataModel: NetworksDataNames?): Map<String, String>

    fun cancelTimerRequestWaitBiddingTimeOutDelayTask()
    fun startTimerRequestWaitBiddingTimeOutDelayTask(
        callback: () -> Unit,
        requestTimeOut: Long
    )

    fun isTimerTaskRequestWaitBiddingTimeOutDelayTaskNotRunning(): Boolean
    fun setUpTimeRequestBidTimeOut(networkModelLineItems:
                                   LinkedBlockingDeque<LineItemNetworksModel>)
    /**
     * The three overloads have empty default bodies, so an implementation overrides only the ad
     * formats it keeps; which overload runs is fixed at compile time by the adapter's declared
     * type.
     */
    fun storeBiddingAdapter(modelLineItem: LineItemNetworksModel, adapter:
    FadsCustomEventBannerAdapter) {

    }
    fun storeBiddingAdapter(modelLineItem: LineItemNetworksModel, adapter:
    FadsCustomEventInterstitialAdapter) {

    }

    fun storeBiddingAdapter(modelLineItem: LineItemNetworksModel, adapter:
    FadsCustomEventRewardedAdapter) {

    }
    /**
     * The winner may be null, and the callback may likewise receive a null BiddingDataModel.
     */
    fun notifyBidderWin(
        modelWithMaxPriceLineItem: LineItemNetworksModel?, responseLoadBiddingData: (BiddingDataModel?) -> Unit
    )

    fun createCustomBiddersToken(modelLineItem: LineItemNetworksModel) : JSONObject?

    fun notifyBidderLoss(winModelLineItem: LineItemNetworksModel)
    /**
     * Both callbacks are function parameters, so any result reaches the caller only through them.
     */
    fun fetchBiddingPrice(
        callbackBiddingReady: () -> Unit,
        callbackToLoadBiddingData: (networksData: NetworksDataNames?, biddingData:
        LineItemNetworksModel) -> Unit,
        networkModelLineItems: LinkedBlockingDeque<LineItemNetworksModel>
    )

    fun unsubscribeCreateAdsLoadingStateListener()
}
