/*
 * Holds process-wide BidMachine state. initAsync builds a fresh AdProviderConfig from the
 * "bidmachine" segment maps in FAdsParams and stores the seller id and test flag, which initialize
 * then uses to start the SDK. initAsync must run first; otherwise sellerConfig is null, the seller
 * is blank, and initialize clears adProvider and reports ready at once. The SDK completion, the
 * delayed runner and the fallback block all lead to fireReadyCallback. Whichever calls it first
 * invokes the stored callback, and the callback is then nulled.
 */
package ads

import android.content.Context
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.absValue
import com.almedex.applovinmax.isNonBlankString
import com.almedex.applovinmax.runSafely
import com.almedex.applovinmax.runSafelyWithFallback
import io.bidmachine.BidMachine
import io.bidmachine.PriceFloorParams

object BidderManager {

    /**
     * Seller id and test-mode flag set by initAsync; while null, initialize treats the seller as
     * blank.
     */
    private var sellerConfig: Pair<String, Boolean>? = null
    /**
     * Gives a second route to the ready callback besides BidMachine's completion;
     * fireReadyCallback cancels it.
     */
    private val readyNotifier: DelayedRunner = DelayedRunner()
    /**
     * One-shot callback, nulled after its first invocation so later triggers do nothing.
     */
    private var readyCallback: (() -> Unit)? = null

    @JvmStatic
    fun initialize(context: Context, fAdsParams: FAdsParams, readyCallback: () -> Unit) {
        this.readyCallback = readyCallback
        runSafelyWithFallback({
            val sellerId: String = sellerConfig?.first ?: ""
            if (isNonBlankString(sellerId)) {
                BidMachine.setLoggingEnabled(fAdsParams.isLog)
                // Test mode comes from the isTest key of the same segment map that supplied the
                // seller id.
                BidMachine.setTestMode(sellerConfig?.second ?: false)
                // Armed before BidMachine.initialize so both routes race; the later one finds the
                // callback already null.
                readyNotifier.runDelayed { fireReadyCallback() }
                BidMachine.initialize(context, sellerId) {
                    fireReadyCallback()
                }
            } else {
                // With no seller, clearing adProvider drops the per-format settings that initAsync
                // wrote.
                fAdsParams.adProvider = null
                fireReadyCallback()
            }
        }, {
            // The fallback block also reports ready, so the caller is not left waiting.
            fireReadyCallback()
        })
    }

    fun initAsync(fAdsParams: FAdsParams) {
        runSafely {
            // Parses all three maps first, so every format whose map has a seller id gets enabled,
            // not just the one chosen below.
            applyBidMachineConfig(fAdsParams)
            // Only the first key found, in banner, interstitial, rewarded order, supplies the
            // seller. A present but empty map gives a blank seller without trying later types.
            sellerConfig = when {
                fAdsParams.bannerSegments.containsKey("bidmachine") -> {
                    parseConfig(
                        fAdsParams.bannerSegments["bidmachine"] ?: mapOf(),
                        fAdsParams.adProvider,
                        0)
                }
                fAdsParams.interstitialSegments.containsKey("bidmachine") -> {
                    parseConfig(
                        fAdsParams.interstitialSegments["bidmachine"] ?: mapOf(),
                        fAdsParams.adProvider,
                        1)
                }
                fAdsParams.rewardedSegments.containsKey("bidmachine") -> {
                    parseConfig(
                        fAdsParams.rewardedSegments["bidmachine"] ?: mapOf(),
                        fAdsParams.adProvider,
                        2)
                }
                else -> {
                    Pair("", false)
                }
            }
        }
    }

    private fun applyBidMachineConfig(fAdsParams: FAdsParams) {
        // A fresh config on each call, so formats enabled by an earlier call are discarded.
        fAdsParams.adProvider = AdProviderConfig()
        parseConfig(
            fAdsParams.bannerSegments["bidmachine"] ?: mapOf(),
            fAdsParams.adProvider,
            0)
        parseConfig(
            fAdsParams.interstitialSegments["bidmachine"] ?: mapOf(),
            fAdsParams.adProvider,
            1)
        parseConfig(
            fAdsParams.rewardedSegments["bidmachine"] ?: mapOf(),
            fAdsParams.adProvider,
            2)
    }

    // Applies the config for the given ad type (0 banner, 1 interstitial, 2 rewarded)
    // and returns the seller id together with the test flag
    private fun parseConfig(config: Map<String, String>,
                            adProvider: AdProviderConfig?,
                            adType: Int): Pair<String, Boolean> {
        // An empty map or null provider yields a blank seller and writes nothing.
        return if (config.isNotEmpty() && adProvider != null) {
            // A flag is true only for the integer 1; a missing key gives false, and non-numeric
            // text makes toInt throw NumberFormatException.
            val isTest = config.get("isTest")?.toInt()?.let { it == 1 } ?: false
            val isTestExpired = config.get("isTestExpired")?.toInt()?.let { it == 1 } ?: false
            val isTestRequestTimeout = config.get("isTestRequestTimeout")?.toInt()?.let { it == 1 } ?: false
            val isTestFailToPlay = config.get("isTestFailToPlay")?.toInt()?.let { it == 1 } ?: false
            val isTestFailToShow = config.get("isTestFailToShow")?.toInt()?.let { it == 1 } ?: false
            val sellerId: String = config["sellerId"] ?: ""
            val placementId: String = config["placementId"] ?: ""
            val priceFloor: Double = config["priceFloorMultiplier"]?.toDouble()?.absValue() ?: 1.1
            val priceFloorMin: Double = config["priceFloorMinCPM"]?.toDouble()?.absValue() ?: 1.1
            if (isNonBlankString(sellerId)) {
                // Each call with a seller id enables its own type and writes these floors to it
                // alone.
                when (adType) {
                    0 -> {
                        adProvider.bannerEnabled = true
                        adProvider.bannerPriceFloor = priceFloor
                        adProvider.bannerPriceFloorMin = priceFloorMin
                    }
                }
                when (adType) {
                    1 -> {
                        adProvider.interstitialEnabled = true
                        adProvider.interstitialPriceFloor = priceFloor
                        adProvider.interstitialPriceFloorMin = priceFloorMin
                    }
                }
                when (adType) {
                    2 -> {
                        adProvider.rewardedEnabled = true
                        adProvider.rewardedPriceFloor = priceFloor
                        adProvider.rewardedPriceFloorMin = priceFloorMin
                    }
                }
                // These fields are shared by all formats, so the last parsed map with a seller id
                // wins. In initAsync the when branch reparses the first matched type, so if banner
                // and rewarded both have seller ids, banner's placementId ends up stored.
                adProvider.testExpired = isTestExpired
                adProvider.testFailToShow = isTestFailToShow
                adProvider.testRequestTimeout = isTestRequestTimeout
                adProvider.testFailToPlay = isTestFailToPlay
                adProvider.placementId = placementId
            }
            Pair(sellerId, isTest)
        } else {
            Pair("", false)
        }
    }

    private fun fireReadyCallback() {
        // Cancelling first stops the delayed runner from firing a second time after the SDK route.
        readyNotifier.cancelAll()
        readyCallback?.invoke()
        readyCallback = null
    }

    /**
     * Plain division with no rounding, for example 2500.0 gives 2.5.
     */
    fun toSeconds(milliseconds: Double): Double {
        return (milliseconds / 1000)
    }


    fun createPriceFloorParams(price: Double): PriceFloorParams? {
        // Builds floor params holding only the given price.
        return PriceFloorParams().addPriceFloor(price)
    }
}
