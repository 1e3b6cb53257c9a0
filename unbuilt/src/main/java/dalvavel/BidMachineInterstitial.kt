/*
 * Wraps a BidMachine interstitial behind the BaseDalvaVelAd contract. The load method builds a
 * request with an optional price floor, attaches a listener and arms a fallback timer. The
 * listener callbacks then cancel that timer, clear the loading flag, record timing in
 * PreBidTimePerformance and forward the events to the caller's DalvaVelLoadListener. The isLoading
 * and isShowing flags are shared by load, the listener and the public getters. The reset method
 * shows the held ad, and clear detaches and destroys it; both act only once load has stored an ad.
 */
package dalvavel

import android.content.Context
import android.os.SystemClock
import com.almedex.applovinmax.ContextHolder
import com.almedex.applovinmax.SafeExecutor
import io.bidmachine.AdContentType
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import performance.PreBidTimePerformance

internal class BidMachineInterstitial(
    private val bidMachineTimers: BidMachineTimers,
    private val preBidTimePerformance: PreBidTimePerformance
) : BaseDalvaVelAd() {

    /**
     * Set only at the end of load and nulled by clear; before that, the getters fall back to null,
     * "bidmachine" or false.
     */
    private var interstitialAd: InterstitialAd? = null

    private var contextWrapper: ContextHolder? = null

    /**
     * Set true by reset and setLoaded(true), and false on load or show failure; isTest returns
     * this flag.
     */
    private val isShowing = AtomicBoolean(false)
    /**
     * True from just before the load request until a load result, expiry, close or the fallback
     * timer; isExpired returns this flag.
     */
    private val isLoading = AtomicBoolean(false)
    /**
     * Holds the elapsedRealtime of the most recent impression or close.
     */
    private var lastDisplayTime = AtomicLong(0L)

    private inner class BidMachineInterstitialListener(
        private val loadListenerFAds: DalvaVelLoadListener<DalvaVelAd>
    ) : InterstitialListener {

        // Cancels the fallback timer first so that a finished load does not also reach onReady;
        // success is forwarded through onAdShown.
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            bidMachineTimers.cancelAll()
            isLoading.set(false)
            preBidTimePerformance.setEndTime(SystemClock.elapsedRealtime())
            loadListenerFAds.onAdShown(this@BidMachineInterstitial)
        }

        // A failed load records a lap time rather than an end time and passes the SDK error
        // message on.
        override fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            bidMachineTimers.cancelAll()
            isLoading.set(false)
            isShowing.set(false)
            preBidTimePerformance.setLapTime(SystemClock.elapsedRealtime())
            loadListenerFAds.onAdLoadFailed(this@BidMachineInterstitial, bmError.message)
        }

        override fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            isLoading.set(false)
            isShowing.set(false)
            loadListenerFAds.onAdShowFailed(this@BidMachineInterstitial, bmError.message)
        }

        // The impression stamps lastDisplayTime and is reported to the caller through onAdLoaded.
        override fun onAdImpression(interstitialAd: InterstitialAd) {
            lastDisplayTime.set(SystemClock.elapsedRealtime())
            loadListenerFAds.onAdLoaded(this@BidMachineInterstitial)
        }

        override fun onAdClicked(interstitialAd: InterstitialAd) {
            loadListenerFAds.onAdClicked(this@BidMachineInterstitial)
        }

        override fun onAdExpired(interstitialAd: InterstitialAd) {
            isLoading.set(false)
            bidMachineTimers.cancelAll()
            loadListenerFAds.onAdExpired(this@BidMachineInterstitial)
        }

        // Closing stamps lastDisplayTime again, so after a close the field holds the close time
        // rather than the impression time.
        override fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean) {
            lastDisplayTime.set(SystemClock.elapsedRealtime())
            isLoading.set(false)
            loadListenerFAds.onAdClosed(this@BidMachineInterstitial)
        }
    }

    override fun getCreativeId(): String? {
        return interstitialAd?.auctionResult?.creativeId
    }

    override fun isTest(): Boolean {
        return isShowing.get()
    }

    /**
     * Marks the ad as showing before calling show, so isTest turns true even when no ad is held
     * and show is skipped.
     */
    override fun reset() {
        SafeExecutor.runSafely {
            isShowing.set(true)
            interstitialAd?.show()
        }
    }

    override fun getPrice(): Double? {
        return interstitialAd?.auctionResult?.price
    }

    override fun getTimestamp(): Long {
        return preBidTimePerformance.elapsedTime()
    }

    override fun isExpired(): Boolean {
        return isLoading.get()
    }

    override fun getPlacementId(): String {
        // Falls back to "bidmachine" when there is no ad or no auction result yet.
        return interstitialAd?.auctionResult?.networkKey ?: "bidmachine"
    }

    override fun isLoaded(): Boolean {
        return interstitialAd?.canShow() ?: false
    }

    override fun load(
        context: Context,
        placementId: String?,
        priceFloor: Double?,
        loadListenerFAds: DalvaVelLoadListener<DalvaVelAd>
    ) {
        SafeExecutor.runSafely {
            contextWrapper = ContextHolder(context)

            val interstitialAdRequest = InterstitialRequest.Builder()
                .setPlacementId(placementId)
                .setPriceFloorParams(
                    if (priceFloor != null) PriceFloorParamsFactory.createPriceFloorParams(
                        priceFloor
                    ) else null
                )
                .setAdContentType(AdContentType.All)
                .build()

            val interstitialAd = InterstitialAd(context).apply {
                setListener(BidMachineInterstitialListener(loadListenerFAds))
            }
            preBidTimePerformance.setStartTime(SystemClock.elapsedRealtime())
            // Fires when the load gets no callback before the timeout
            bidMachineTimers.runDelayed {
                // onReady is reported only from this timer path; the timer also stamps a pause
                // time and clears isLoading.
                isLoading.set(false)
                bidMachineTimers.cancelAll()
                preBidTimePerformance.setPauseTime(SystemClock.elapsedRealtime())
                loadListenerFAds.onReady()
            }
            // Set after the timer is armed and just before load, so a callback fired from inside
            // load still resets the flag to false.
            isLoading.set(true)
            interstitialAd.load(interstitialAdRequest)

            // Stored only after the load has started, so the getters keep reading the previous
            // field value until this point.
            this@BidMachineInterstitial.interstitialAd = interstitialAd
        }
    }

    override fun setLoaded(boolean: Boolean) {
        isShowing.set(boolean)
    }

    override fun clear() {
        SafeExecutor.runSafely {
            // The listener is detached before destroy so that no later callback from this ad
            // reaches the caller's listener.
            interstitialAd?.apply {
                setListener(null)
                destroy()
            }
            // Cancelling the timers also stops a pending fallback from calling onReady after
            // clear.
            bidMachineTimers.cancelAll()
            this@BidMachineInterstitial.interstitialAd = null
        }
    }
}
