/*
 * Wraps a BidMachine BannerView as an FAdsViewAdObject. load builds a banner request with a fixed
 * size and an optional price floor, creates a view sized to that height, and stores it. The inner
 * listener reports load success, failure and clicks back to the caller's load listener. Price,
 * network, creative id and showability are read from the stored view's auction result, so before
 * load they return null, false or the default network. destroy detaches the listener and drops the
 * view.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.almedex.applovinmax.trySafety
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError
import kotlin.math.roundToInt

class BidMachineBannerFAdsViewAdObject(
    isAdaptive: Boolean,
) : FAdsViewAdObject() {
    /**
     * When adaptive is true the size is 728x90; otherwise it is 320x50.
     */
    private val bannerSize = if (isAdaptive) {
        BannerSize.Size_728x90
    } else {
        BannerSize.Size_320x50
    }

    private var bannerView: BannerView? = null

    override fun getPriceCPM(): Double? {
        return bannerView?.auctionResult?.price
    }

    override fun getNetwork(): String {
        // Returns "bidmachine" while there is no view or auction result yet.
        return bannerView?.auctionResult?.networkKey ?: "bidmachine"
    }

    override fun getCreativeId(): String? {
        return bannerView?.auctionResult?.creativeId
    }

    override fun getView(): View? {
        return bannerView
    }

    override fun canShow(): Boolean {
        return bannerView?.canShow() == true
    }

    override fun destroy() {
        trySafety {
            Log.d("ApplovinMax[F]", "destroy:")
            bannerView?.apply {
                // Clears the listener before destroying, so no late callback reaches the caller's
                // load listener.
                setListener(null)
                destroy()
            }
            bannerView = null
        }
    }

    override fun load(
        context: Context,
        adUnitId: String?,
        priceFloor: Double?,
        loadListener: FAdsAdObjectLoadListener<FAdsAdObject>
    ) {
        trySafety {
            // A null priceFloor passes null floor params, so the request carries no floor.
            val request = BannerRequest.Builder()
                .setSize(bannerSize)
                .setPriceFloorParams(priceFloor?.let { BidMachineNetwork.toPriceFloorParams(it) })
                .build()

            BannerView(context).apply {
                // Width fills the parent. Height converts the size's dp height to pixels; for
                // example, 50 dp at density 2.0 gives 100 px.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        bannerSize.height.toFloat(),
                        resources.displayMetrics
                    ).roundToInt()
                )
                setListener(BannerAdListener(loadListener))
                Log.d("ApplovinMax[F]", "load FAdsAdObjectLoadListener: $request$priceFloor")
                load(request)

                // The view is stored only after load(request) is issued. The getters read auction
                // data through this field.
                bannerView = this
            }
        }
    }

    private inner class BannerAdListener(
        private val loadListener: FAdsAdObjectLoadListener<FAdsAdObject>
    ) : BannerListener {

        override fun onAdExpired(ad: BannerView) {
            TODO("Not yet implemented")
        }

        override fun onAdImpression(ad: BannerView) {
            TODO("Not yet implemented")
        }

        override fun onAdLoaded(ad: BannerView) {
            Log.d("ApplovinMax[F]", "onAdLoaded:")
            // Passes the outer object, not the BannerView, so the caller gets back the
            // FAdsAdObject it loaded.
            loadListener.onLoaded(this@BidMachineBannerFAdsViewAdObject)
        }

        override fun onAdLoadFailed(ad: BannerView, error: BMError) {
            Log.d("ApplovinMax[F]", "onAdLoadFailed:")
            // Only the BMError's message text is forwarded.
            loadListener.onFailToLoad(this@BidMachineBannerFAdsViewAdObject, error.message)
        }

        override fun onAdShowFailed(ad: BannerView, error: BMError) {
            TODO("Not yet implemented")
        }

        override fun onAdClicked(ad: BannerView) {
            // Clicks go through the same load listener, so that one listener also receives click
            // events after loading.
            loadListener.onAdClicked(this@BidMachineBannerFAdsViewAdObject)
        }
    }

    override fun isLoading(): Boolean {
        TODO("Not yet implemented")
    }

    override fun isShowCalled(): Boolean {
        TODO("Not yet implemented")
    }

    override fun isShowCalled(param: Boolean) {
        TODO("Not yet implemented")
    }

    override fun getTimeStampInterstitial(): Long {
        TODO("Not yet implemented")
    }

    override fun getLineItemLatency(): Long {
        TODO("Not yet implemented")
    }
}
