/*
 * Wraps a BidMachine RewardedAd so the ad layer can drive it. load builds a request with an
 * optional price floor, creates the ad, attaches a listener and stores the ad. The listener
 * forwards each SDK event to the FAds load listener, passing this wrapper as the source. canShow,
 * show and priceCPM read the stored ad, and destroy detaches the listener and drops it.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.content.Context
import com.almedex.applovinmax.networks.bidmachine.BidMachineNetwork.toPriceFloorParams
import com.almedex.applovinmax.trySafety
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

class BidMachineRewardedFAdsAdObject : FAdsFullscreenFAdsAdObject() {
    private var rewardedAd: RewardedAd? = null

    override fun load(context: Context, placementId: String?, priceFloor: Double?, loadListenerFAds: FAdsAdObjectLoadListener<FAdsAdObject>) {
        trySafety {
            val bidMachineRequest = RewardedRequest.Builder()
                    .setPriceFloorParams(priceFloor?.toPriceFloorParams())
                    .build()
            val ad = RewardedAd(context)
            ad.setListener(BidMachineRewardedListener(loadListenerFAds))
            ad.load(bidMachineRequest)
            // The ad is stored only after loading starts, so if any earlier step throws, the ad is
            // never stored and canShow stays false.
            rewardedAd = ad
        }
    }

    /**
     * False while no ad is stored.
     */
    override fun canShow(): Boolean = rewardedAd?.canShow() ?: false

    override fun show() {
        rewardedAd?.show()
    }

    override val network: String
        get() = TODO("Not yet implemented")
    /**
     * Null until an auction result exists, because of the safe-call chain.
     */
    override val priceCPM: Double?
        get() = rewardedAd?.auctionResult?.price
    override val isLoading: Boolean
        get() = TODO("Not yet implemented")
    override val timeStampInterstitial: Long
        get() = TODO("Not yet implemented")
    override val creativeId: String?
        get() = TODO("Not yet implemented")
    override val lineItemLatency: Long
        get() = TODO("Not yet implemented")
    override val isShowCalled: Boolean
        get() = TODO("Not yet implemented")

    override fun isShowCalled(boolean: Boolean) {
        TODO("Not yet implemented")
    }

    override fun destroy() {
        trySafety {
            rewardedAd?.apply {
                // The listener is detached before destroy, so the load listener is no longer wired
                // to this ad.
                setListener(null)
                destroy()
            }
            rewardedAd = null
        }
    }

    inner class BidMachineRewardedListener(private val loadListener: FAdsAdObjectLoadListener<FAdsAdObject>) :
            RewardedListener {

        override fun onAdLoaded(ad: RewardedAd) {
            // this@BidMachineRewardedFAdsAdObject passes the wrapper, not the SDK's RewardedAd, so
            // callers always see the FAds object.
            loadListener.onLoaded(this@BidMachineRewardedFAdsAdObject)
        }

        override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
            loadListener.onFailToLoad(this@BidMachineRewardedFAdsAdObject, error.message)
        }

        override fun onAdImpression(ad: RewardedAd) {
            loadListener.onAdImpression(this@BidMachineRewardedFAdsAdObject)
        }

        override fun onAdClicked(ad: RewardedAd) {
            loadListener.onAdClicked(this@BidMachineRewardedFAdsAdObject)
        }

        override fun onAdExpired(ad: RewardedAd) {
            loadListener.onAdExpired(this@BidMachineRewardedFAdsAdObject)
        }

        override fun onAdRewarded(ad: RewardedAd) {
            loadListener.onAdRewarded(this@BidMachineRewardedFAdsAdObject)
        }

        override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
            loadListener.onAdShowFailed(this@BidMachineRewardedFAdsAdObject, error.message)
        }

        /**
         * The finished flag is dropped; the load listener gets only the wrapper.
         */
        override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
            loadListener.onAdClosed(this@BidMachineRewardedFAdsAdObject)
        }
    }

}
