/*
 * Keeps bidding adapters in three separate thread-safe maps, for banner, interstitial and rewarded
 * formats, keyed by line item. Callers store an adapter per line item, can read the live map or
 * remove one entry, and clear a whole format. Clearing calls onInvalidate on every cached adapter
 * of that format inside one trySafety block, then empties the map. Storing under a key that is
 * already present replaces the old adapter without invalidating it.
 */
package com.almedex.fadskit.sdk.bidding

import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter
import java.util.concurrent.ConcurrentHashMap

class BiddingKitCache {
    private val cachedBiddingAdapterBanner =
        ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventBannerAdapter>()
    private val cachedBiddingAdapterInter =
        ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventInterstitialAdapter>()
    private val cachedBiddingAdapterReward =
        ConcurrentHashMap<LineItemNetworksModel, FadsCustomEventRewardedAdapter>()

    fun clearBiddingAdapterBanner() {
        trySafety {
            // The whole loop is wrapped as one block, not each adapter separately.
            cachedBiddingAdapterBanner.forEach { (_, adapter) ->
                adapter.onInvalidate()
            }
        }
        // Runs after the trySafety block returns, so the map is emptied even if invalidation
        // stopped partway.
        cachedBiddingAdapterBanner.clear()
    }

    fun clearBiddingAdapterInter() {
        trySafety {
            cachedBiddingAdapterInter.forEach { (_, adapter) ->
                adapter.onInvalidate()
            }
        }
        cachedBiddingAdapterInter.clear()
    }

    fun clearBiddingAdapterReward() {
        trySafety {
            cachedBiddingAdapterReward.forEach { (_, adapter) ->
                adapter.onInvalidate()
            }
        }
        cachedBiddingAdapterReward.clear()
    }

    /**
     * Returns the backing map itself, so changes made by the caller change the cache.
     */
    fun readAllBiddingAdapterBanner() = cachedBiddingAdapterBanner

    fun readAllBiddingAdapterInter() = cachedBiddingAdapterInter

    fun readAllBiddingAdapterReward() = cachedBiddingAdapterReward

    /**
     * Only drops the entry; the adapter is not invalidated.
     */
    fun removeBiddingAdapterBanner(key: LineItemNetworksModel) {
        cachedBiddingAdapterBanner.remove(key)
    }

    fun removeBiddingAdapterInter(key: LineItemNetworksModel) {
        cachedBiddingAdapterInter.remove(key)
    }

    fun removeBiddingAdapterReward(key: LineItemNetworksModel) {
        cachedBiddingAdapterReward.remove(key)
    }

    fun storeBiddingAdapterBanner(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventBannerAdapter
    ) {
        cachedBiddingAdapterBanner[modelLineItem] = adapter
    }

    fun storeBiddingAdapterInter(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventInterstitialAdapter
    ) {
        cachedBiddingAdapterInter[modelLineItem] = adapter
    }

    fun storeBiddingAdapterReward(
        modelLineItem: LineItemNetworksModel,
        adapter: FadsCustomEventRewardedAdapter
    ) {
        cachedBiddingAdapterReward[modelLineItem] = adapter
    }
}
