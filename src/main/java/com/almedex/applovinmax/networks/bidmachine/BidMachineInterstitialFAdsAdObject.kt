/*
 * Wraps a BidMachine interstitial so the fullscreen ad-object base type can load, show and tear it
 * down. load builds a request, attaches an inner listener, posts a timeout task on the shared
 * timers and then starts loading. The listener's callbacks stop those timers, update the atomic
 * flags and timing records, and pass each event on to the caller's load listener. Price, network
 * and creative ID are read from the loaded ad's auction result.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.content.Context
import android.os.SystemClock

import com.almedex.applovinmax.trySafety
import com.almedex.applovinmax.FadsFailToShowUseCase
import com.almedex.applovinmax.networks.PreBidTimePerformance

import io.bidmachine.AdContentType
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class BidMachineInterstitialFAdsAdObject(
    private val bidMachineTimers: BidMachineTimers,
    private val preBidTimePerformance: PreBidTimePerformance
) : FAdsFullscreenFAdsAdObject() {

    /**
     * True from just before the load call until a load, failure, timeout, expiry, close or
     * show-failure event clears it.
     */
    val isRequestLoading: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set by show() or the isShowCalled(Boolean) setter; load failure and show failure reset it to
     * false.
     */
    private val isInvokedShow = AtomicBoolean(false)
    /**
     * Holds the elapsedRealtime of the latest impression or close; it reads 0 until either event
     * happens.
     */
    private var timeStampInterstitialMillis: AtomicLong = AtomicLong(0)
    private var interstitialAd: InterstitialAd? = null
    private var fadsFailToShowUseCase: FadsFailToShowUseCase? = null

    override fun canShow() = interstitialAd?.canShow() ?: false

    override fun getCreativeId(): String? = interstitialAd?.auctionResult?.creativeId

    override fun getLineItemLatency() = preBidTimePerformance.getLineItemLatency()

    /**
     * Falls back to "bidmachine" when there is no ad or no auction result, for example before load
     * or after destroy.
     */
    override fun getNetwork(): String = interstitialAd?.auctionResult?.networkKey ?: "bidmachine"

    override fun getPriceCPM(): Double? = interstitialAd?.auctionResult?.price

    override fun getTimeStampInterstitial(): Long = timeStampInterstitialMillis.get()

    override fun isLoading(): Boolean = isRequestLoading.get()

    override fun isShowCalled(): Boolean = isInvokedShow.get()

    override fun load(
        context: Context,
        placementId: String?,
        fadsPriceFloor: Double?,
        loadListenerFAds: FAdsAdObjectLoadListener<FAdsAdObject>
    ) {
        trySafety {
            fadsFailToShowUseCase = FadsFailToShowUseCase(context)
            val interstitialRequest = InterstitialRequest.Builder()
                .setPlacementId(placementId)
                .setPriceFloorParams(fadsPriceFloor?.let { BidMachineNetwork.toPriceFloorParams(it) })
                .setAdContentType(AdContentType.All)
                .build()
            val interstitialAd = InterstitialAd(context).also {
                it.setListener(BidMachineInterstitialListener(loadListenerFAds))
            }
            // Records the request time before the timeout task is posted, so the later timeout,
            // loaded and failed times can be measured from this point.
            preBidTimePerformance.requestTime(SystemClock.elapsedRealtime())
            // Reports a request timeout when no load result arrives in time
            bidMachineTimers.post {
                isRequestLoading.set(false)
                bidMachineTimers.stop()
                preBidTimePerformance.requestTimeOut(SystemClock.elapsedRealtime())
                loadListenerFAds.onRequestTimeout()
            }
            isRequestLoading.set(true)
            interstitialAd.load(interstitialRequest)
            // Assigned after load() is called; the listener callbacks get the ad as a parameter
            // and do not read this field.
            this.interstitialAd = interstitialAd
        }
    }

    override fun show() {
        trySafety {
            isInvokedShow.set(true)
            interstitialAd?.show()
        }
    }

    /**
     * Setter overload that lets the caller reset or force the show flag.
     */
    override fun isShowCalled(isShowCalled: Boolean) = isInvokedShow.set(isShowCalled)

    override fun destroy() {
        trySafety {
            // Detaches the listener before destroying the ad, so this object forwards no further
            // events after teardown.
            interstitialAd?.run {
                setListener(null)
                destroy()
            }
            bidMachineTimers.stop()
            // After this, canShow() is false, the price and creative are null, and the network
            // reads "bidmachine".
            interstitialAd = null
        }
    }

    private inner class BidMachineInterstitialListener(
        private val loadListenerFAds: FAdsAdObjectLoadListener<FAdsAdObject>
    ) : InterstitialListener {

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            bidMachineTimers.stop()
            isRequestLoading.set(false)
            preBidTimePerformance.loadedTime(SystemClock.elapsedRealtime())
            loadListenerFAds.onLoaded(this@BidMachineInterstitialFAdsAdObject)
        }

        override fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            bidMachineTimers.stop()
            isRequestLoading.set(false)
            // A failed load also clears the show flag, so a load that never succeeded does not
            // count as shown.
            isInvokedShow.set(false)
            preBidTimePerformance.failedTime(SystemClock.elapsedRealtime())
            loadListenerFAds.onFailToLoad(
                this@BidMachineInterstitialFAdsAdObject,
                bmError.message
            )
        }

        override fun onAdImpression(interstitialAd: InterstitialAd) {
            timeStampInterstitialMillis.set(SystemClock.elapsedRealtime())
            loadListenerFAds.onAdImpression(this@BidMachineInterstitialFAdsAdObject)
        }

        override fun onAdClosed(interstitialAd: InterstitialAd, isFinished: Boolean) {
            // Overwrites the impression timestamp, so after a close the getter returns the close
            // time.
            timeStampInterstitialMillis.set(SystemClock.elapsedRealtime())
            isRequestLoading.set(false)
            loadListenerFAds.onAdClosed(this@BidMachineInterstitialFAdsAdObject)
        }

        override fun onAdExpired(interstitialAd: InterstitialAd) {
            // Expiry ends any pending load state and stops the timers before the caller is told.
            isRequestLoading.set(false)
            bidMachineTimers.stop()
            loadListenerFAds.onAdExpired(this@BidMachineInterstitialFAdsAdObject)
        }

        override fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            isRequestLoading.set(false)
            isInvokedShow.set(false)
            loadListenerFAds.onAdShowFailed(
                this@BidMachineInterstitialFAdsAdObject,
                bmError.message
            )
        }

        override fun onAdClicked(interstitialAd: InterstitialAd) {
            loadListenerFAds.onAdClicked(this@BidMachineInterstitialFAdsAdObject)
        }
    }
}
