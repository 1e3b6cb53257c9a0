/*
 * Implements the repository by forwarding every call to the BiddingKitCache given at construction,
 * so all state lives in that cache and repositories built on one cache share it. Banner and
 * interstitial remove and store calls are wrapped in runCatching, which discards any exception the
 * cache throws. The rewarded remove and store calls and all clear and read calls are not wrapped,
 * so their exceptions reach the caller.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter
import java.util.concurrent.ConcurrentHashMap

class FadsKitBiddingRepositoryIml(
    private val biddingKitCache: BiddingKitCache
) : FadsKitBiddingRepository {

    override fun clearBiddingAdapterBanner() {
        biddingKitCache.clearBiddingAdapterBanner()
    }

    override fun clearBiddingAdapterInter() {
        biddingKitCache.clearBiddingAdapterInter()
    }

    override fun clearBiddingAdapterReward() {
        biddingKitCache.clearBiddingAdapterReward()
    }

    override fun readAllBiddingAdapterBanner(): ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventBannerAdapter> =
        biddingKitCache.readAllBiddingAdapterBanner()

    override fun readAllBiddingAdapterInter(): ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventInterstitialAdapter> =
        biddingKitCache.readAllBiddingAdapterInter()

    override fun readAllBiddingAdapterReward(): ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventRewardedAdapter> =
        biddingKitCache.readAllBiddingAdapterReward()

    override fun removeBiddingAdapterBanner(key: LineItemNetworksModel) {
        // The Result from runCatching is discarded, so a failed removal is silent and the caller
        // cannot tell whether the key was removed.
        runCatching {
            biddingKitCache.removeBiddingAdapterBanner(key)
        }
    }

    override fun removeBiddingAdapterInter(key: LineItemNetworksModel) {
        runCatching {
            biddingKitCache.removeBiddingAdapterInter(key)
        }
    }

    override fun removeBiddingAdapterReward(key: LineItemNetworksModel) {
        // Unlike the banner and interstitial versions, this call is not guarded, so an exception
        // from the cache propagates to the caller.
        biddingKitCache.removeBiddingAdapterReward(key)
    }

    override fun storeBiddingAdapterBanner(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventBannerAdapter
    ) {
        // Failures are dropped without logging, so the caller gets no signal when the adapter was
        // not stored.
        runCatching {
            biddingKitCache.storeBiddingAdapterBanner(modelLineItem, adapter)
        }
    }

    override fun storeBiddingAdapterInter(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventInterstitialAdapter
    ) {
        runCatching {
            biddingKitCache.storeBiddingAdapterInter(modelLineItem, adapter)
        }
    }

    override fun storeBiddingAdapterReward(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventRewardedAdapter
    ) {
        // Not wrapped in runCatching, so a failure while storing a rewarded adapter propagates to
        // the caller.
        biddingKitCache.storeBiddingAdapterReward(modelLineItem, adapter)
    }
}
