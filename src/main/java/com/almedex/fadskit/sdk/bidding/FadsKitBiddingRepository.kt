/*
 * Declares storage for bidding ad adapters in three separate maps, one each for banner,
 * interstitial and rewarded formats, keyed by line item model. Each format has its own clear,
 * read-all, remove and store calls, and the read-all calls return ConcurrentHashMap instances.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter
import java.util.concurrent.ConcurrentHashMap

interface FadsKitBiddingRepository {

    fun clearBiddingAdapterBanner()
    fun clearBiddingAdapterInter()
    fun clearBiddingAdapterReward()

    /**
     * Because keys are line item models, lookups and removals depend on how LineItemNetworksModel
     * defines equals and hashCode.
     */
    fun readAllBiddingAdapterBanner(): ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventBannerAdapter>
    fun readAllBiddingAdapterInter(): ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventInterstitialAdapter>
    fun readAllBiddingAdapterReward(): ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventRewardedAdapter>
    fun removeBiddingAdapterBanner(key: LineItemNetworksModel)
    fun removeBiddingAdapterInter(key: LineItemNetworksModel)
    fun removeBiddingAdapterReward(key: LineItemNetworksModel)

    /**
     * Each format keeps a separate map, so an adapter stored here is not visible through the
     * interstitial or rewarded reads.
     */
    fun storeBiddingAdapterBanner(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventBannerAdapter
    )

    fun storeBiddingAdapterInter(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventInterstitialAdapter
    )

    fun storeBiddingAdapterReward(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventRewardedAdapter
    )
}
