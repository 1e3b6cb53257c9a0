/*
 * Wraps a BidMachine interstitial as a DalvaVelAd: it loads one with an optional price floor,
 * shows it, and passes SDK callbacks to a LoadListener. load builds the request, attaches an
 * AdListener, records the pre-bid start time and schedules a timeout through BidMachineTimers. A
 * successful load, a failed load, expiry and the timeout each clear the loading flag and cancel
 * pending timers. The atomic loading and showing flags back isLoading and isShowing. destroy
 * detaches the listener before destroying the SDK ad.
 */
package dalvavel

import android.content.Context
import android.os.SystemClock

import com.lanbezo.applovinmax.AdsParams
import com.lanbezo.applovinmax.FailToShowUseCase
import com.lanbezo.applovinmax.ThreadPoster

import featureflag.FeatureFlagProvider

import io.bidmachine.AdContentType
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import performance.PreBidTimePerformance

class BidMachineDalvaVelInterstitial(
    private val bidMachineTimers: BidMachineTimers,
    private val preBidTimer: PreBidTimePerformance,
    private val featureFlags: FeatureFlagProvider,
    private val params: AdsParams,
) : DalvaVelAd() {

    /**
     * True from just before the SDK load request until a load result, an expiry, a close, a show
     * failure or the timeout clears it.
     */
    private val loading = AtomicBoolean()
    /**
     * Raised by show and cleared by a load or show failure, or from outside through setShowing.
     */
    private val showing = AtomicBoolean()

    /**
     * Stamped with elapsed-realtime at impression, then overwritten at close.
     */
    private val lastClosedTime = AtomicLong(0L)


    private var interstitialAd: InterstitialAd? = null
    private var applovinAdapter: FailToShowUseCase?=null

    /**
     * Uses the auction result's network key once one exists, and "bidmachine" while there is no ad
     * or result.
     */
    override val networkName: String
        get() = interstitialAd?.auctionResult?.networkKey ?: "bidmachine"

    /**
     * False while no ad exists, and otherwise whatever the SDK's canShow reports.
     */
    override val isReady: Boolean
        get() = interstitialAd?.canShow() == true

    override val creativeId: String?
        get() = interstitialAd?.auctionResult?.creativeId

    override val preBidDuration: Long
        get() = preBidTimer.getPreBidDuration()

    override val isShowing: Boolean
        get() = showing.get()

    override val isLoading: Boolean
        get() = loading.get()

    override val price: Double?
        get() = interstitialAd?.auctionResult?.price

    override fun destroy() {
        // The listener is cleared before destroy, so later SDK callbacks are not forwarded to the
        // LoadListener.
        ThreadPoster.trySafety {
            interstitialAd?.apply {
                setListener(null)
                destroy()
            }
            bidMachineTimers.cancelAll()
            interstitialAd = null
        }
    }

    override fun show() {
        ThreadPoster.trySafety {
            // The flag is raised before the SDK is asked to show.
            showing.set(true)
            interstitialAd?.show()
        }
    }

    override fun setShowing(isShowing: Boolean) {
        showing.set(isShowing)
    }

    fun load(
        context: Context,
        placementId: String?,
        priceFloor: Double?,
        loadListener: LoadListener,
    ) {
        ThreadPoster.trySafety {
            applovinAdapter = FailToShowUseCase(context, featureFlags, params)
            val adRequest = InterstitialRequest.Builder()
                .setPlacementId(placementId)
                .setPriceFloorParams(priceFloor?.let { PriceFloorFactory.buildPriceFloor(it) })
                .setAdContentType(AdContentType.All)
                .build()

            // Each load creates a new SDK ad. It is stored in the field only after load is
            // requested, so until then the getters still see the previous ad or null.
            val interstitialAd = InterstitialAd(context)
            interstitialAd.setListener(AdListener(loadListener))

            preBidTimer.onLoadStart(SystemClock.elapsedRealtime())
            // Reports a timeout when the ad does not load in time
            bidMachineTimers.runDelayed {
                // Runs on the main looper five seconds after scheduling, unless a load result,
                // expiry or destroy calls cancelAll first.
                loading.set(false)
                bidMachineTimers.cancelAll()
                preBidTimer.onLoadTimeout(SystemClock.elapsedRealtime())
                loadListener.onLoadTimeout()
            }
            loading.set(true)

            interstitialAd.load(adRequest)

            this.interstitialAd = interstitialAd
        }
    }

    /**
     * An inner class, so it can update the outer flags and timers and hand the wrapper, not the
     * SDK ad, to the LoadListener.
     */
    private inner class AdListener(
        private val loadListener: LoadListener,
    ) : InterstitialListener
    {

        override fun onAdLoaded(ad: InterstitialAd) {
            // Removes the pending timeout so onLoadTimeout is not reported after a success.
            bidMachineTimers.cancelAll()
            loading.set(false)
            preBidTimer.onLoadSuccess(SystemClock.elapsedRealtime())

            loadListener.onAdLoaded(this@BidMachineDalvaVelInterstitial)
        }

        override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
            bidMachineTimers.cancelAll()
            loading.set(false)
            // Also clears showing, because a failed load leaves nothing that can be shown.
            showing.set(false)
            preBidTimer.onLoadFail(SystemClock.elapsedRealtime())

            loadListener.onAdLoadFailed(this@BidMachineDalvaVelInterstitial, error.message)
        }

        // Leaves timers untouched, since the load already finished before any show.
        override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
            loading.set(false)
            showing.set(false)

            loadListener.onAdShowFailed(this@BidMachineDalvaVelInterstitial, error.message)
        }

        override fun onAdImpression(ad: InterstitialAd) {
            lastClosedTime.set(SystemClock.elapsedRealtime())
            loadListener.onAdImpression(this@BidMachineDalvaVelInterstitial)
        }

        override fun onAdClicked(ad: InterstitialAd) {
            loadListener.onAdClicked(this@BidMachineDalvaVelInterstitial)
        }

        override fun onAdExpired(ad: InterstitialAd) {
            // Clears loading and cancels timers but keeps the ad object, so isReady then depends
            // on the SDK's canShow.
            loading.set(false)
            bidMachineTimers.cancelAll()

            loadListener.onAdExpired(this@BidMachineDalvaVelInterstitial)
        }

        override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
            // Clears loading but not showing. The finished argument is ignored.
            lastClosedTime.set(SystemClock.elapsedRealtime())
            loading.set(false)

            loadListener.onAdClosed(this@BidMachineDalvaVelInterstitial)
        }
    }
}
