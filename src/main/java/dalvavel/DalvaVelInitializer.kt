/*
 * Loads per-format bidmachine metadata from FAdsParams into a fresh DalvaVelConfig, then starts
 * the BidMachine SDK and reports readiness to a stored callback. loadConfigAsync must run before
 * start, because start reads the testConfig that loadConfig fills; otherwise the config is set to
 * null and the callback fires at once. With a seller id, both the bidder post and the SDK
 * initialization callback lead to notifyReady, and only the first of them reaches the callback.
 */
package dalvavel

import android.content.Context
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.absDouble
import com.lanbezo.applovinmax.trySafety
import com.lanbezo.applovinmax.trySafetyWithFallback
import com.almedex.applovinmax.networks.bidmachine.BidMachineTimers
import com.almedex.applovinmax.networks.bidmachine.DalvaVelConfig
import io.bidmachine.BidMachine
import io.bidmachine.PriceFloorParams

object DalvaVelInitializer {

    private val bidder = BidMachineTimers()

    /**
     * Cleared after its first invocation, so it runs at most once per start.
     */
    private var readyCallback: (() -> Unit)? = null
    /**
     * Seller id and test flag set by loadConfig; null before then.
     */
    private var testConfig: kotlin.Pair<String, Boolean>? = null

    @JvmStatic
    fun start(context: Context, fAdsParams: FAdsParams, readyCallback: () -> Unit) {
        this.readyCallback = readyCallback
        trySafetyWithFallback(
            block = { initialize(fAdsParams, context) },
            errorBlock = { onSdkFailed() }
        )
    }

    fun loadConfigAsync(fAdsParams: FAdsParams) {
        trySafety {
            loadConfig(fAdsParams)
        }
    }

    /**
     * Converts milliseconds to seconds, e.g. 2500.0 gives 2.5.
     */
    private fun convertMillis(millis: Double) = millis / 1000

    private fun loadConfig(fAdsParams: FAdsParams) {
        resetParams(fAdsParams)

        // Parses the first format that has a bidmachine key (banner, then interstitial, then
        // rewarded) into the same config again, so that format's values win for the shared test
        // flags and placement id; e.g. if banner and rewarded both have seller ids, resetParams
        // leaves rewarded's placementId and this pass restores banner's.
        testConfig = when {
            "bidmachine" in fAdsParams.bannerBidders -> {
                val map = fAdsParams.bannerBidders["bidmachine"]
                parseConfig(map ?: emptyMap(), fAdsParams.dalvaVelConfig, 0)
            }
            "bidmachine" in fAdsParams.interstitialBidders -> {
                val map = fAdsParams.interstitialBidders["bidmachine"]
                parseConfig(map ?: emptyMap(), fAdsParams.dalvaVelConfig, 1)
            }
            "bidmachine" in fAdsParams.rewardedBidders -> {
                val map = fAdsParams.rewardedBidders["bidmachine"]
                parseConfig(map ?: emptyMap(), fAdsParams.dalvaVelConfig, 2)
            }
            else -> kotlin.Pair("", false)
        }
    }

    private fun parseConfig(metadata: Map<String, String>, adSettingsInfo: DalvaVelConfig?, isOwner: Int): kotlin.Pair<String, Boolean> {
        // Empty metadata or a null config yields an empty seller id, which initialize treats as
        // disabled.
        if (metadata.isEmpty() || adSettingsInfo == null)
            return kotlin.Pair("", false)

        // A flag is true only when its value parses to 1 ("1" or "01"); a missing key gives false,
        // and non-integer text makes toInt throw.
        val isTest: Boolean = metadata["isTest"]?.toInt() == 1
        val isTestExpired: Boolean = metadata["isTestExpired"]?.toInt() == 1
        val isTestRequestTimeout: Boolean = metadata["isTestRequestTimeout"]?.toInt() == 1
        val isTestFailToPlay: Boolean = metadata["isTestFailToPlay"]?.toInt() == 1
        val isTestFailToShow: Boolean = metadata["isTestFailToShow"]?.toInt() == 1
        val sellerId: String = metadata["sellerId"] ?: ""
        val placementId: String = metadata["placementId"] ?: ""
        val priceFloorMultiplier: Double = metadata["priceFloorMultiplier"]?.toDouble()?.absDouble() ?: 1.1
        val priceFloorMinCPM: Double = metadata["priceFloorMinCPM"]?.toDouble()?.absDouble() ?: 1.1

        // Each call enables one format (0 banner, 1 interstitial, 2 rewarded) and writes its floors.
        if (sellerId.isNotBlank()) {
            if (isOwner == 0) {
                adSettingsInfo.setUpDalvaVelBidderBannerEnabled(true)
                adSettingsInfo.setUpDalvaVelBidderBannerPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setUpDalvaVelBidderBannerPriceFloorMin(priceFloorMinCPM)
            }

            if (isOwner == 1) {
                adSettingsInfo.setUpDalvaVelBidderInterstitialEnabled(true)
                adSettingsInfo.setUpDalvaVelBidderInterstitialPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setUpDalvaVelBidderInterstitialPriceFloorMin(priceFloorMinCPM)
            }

            if (isOwner == 2) {
                adSettingsInfo.setUpDalvaVelBidderRewardedEnabled(true)
                adSettingsInfo.setUpDalvaVelBidderRewardedPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setUpDalvaVelBidderRewardedPriceFloorMin(priceFloorMinCPM)
            }
            // Test flags and placement id are shared across formats, so each call with a seller id
            // overwrites them.
            adSettingsInfo.setUpIsTestExpired(isTestExpired)
            adSettingsInfo.setUpIsTestFailToShow(isTestFailToShow)
            adSettingsInfo.setUpIsTestRequestTimeout(isTestRequestTimeout)
            adSettingsInfo.setUpIsTestFailToPlay(isTestFailToPlay)
            adSettingsInfo.setUpPlacementId(placementId)
        }
        return kotlin.Pair(sellerId, isTest)
    }

    private fun initialize(fAdsParams: FAdsParams, context: Context) {
        val sellerId = testConfig?.first ?: ""
        // A blank seller id, which is also the case when loadConfig never ran, disables the
        // network: the config is set to null and readiness is reported at once.
        if (sellerId.isNotBlank()) {
            BidMachine.setLoggingEnabled(fAdsParams.isLog)
            BidMachine.setTestMode(testConfig?.second ?: false)
            // Posted before SDK initialization; whichever of this post or the SDK callback arrives
            // first invokes the stored callback.
            bidder.post { onReady() }
            BidMachine.initialize(context, sellerId) {
                onSdkInitialized()
            }
        } else {
            fAdsParams.dalvaVelConfig = null
            notifyReady()
        }
    }

    private fun buildPriceFloor(value: Double) =
        PriceFloorParams().addPriceFloor(value)

    /**
     * Replaces any earlier settings; each format's metadata sets that format alone.
     */
    private fun resetParams(fAdsParams: FAdsParams) {
        fAdsParams.dalvaVelConfig = DalvaVelConfig()
        val bannerConfig = fAdsParams.bannerBidders["bidmachine"]
        parseConfig(bannerConfig ?: emptyMap(), fAdsParams.dalvaVelConfig, 0)

        val interstitialConfig = fAdsParams.interstitialBidders["bidmachine"]
        parseConfig(interstitialConfig ?: emptyMap(), fAdsParams.dalvaVelConfig, 1)

        val rewardedConfig = fAdsParams.rewardedBidders["bidmachine"]
        parseConfig(rewardedConfig ?: emptyMap(), fAdsParams.dalvaVelConfig, 2)
    }

    private fun notifyReady() {
        bidder.stop()
        // Invoked and then cleared, so a later call finds null and only stops the bidder.
        readyCallback?.invoke()
        readyCallback = null
    }

    private fun onSdkInitialized() {
        notifyReady()
    }

    private fun onReady() {
        notifyReady()
    }

    private fun onSdkFailed() {
        notifyReady()
    }
}
