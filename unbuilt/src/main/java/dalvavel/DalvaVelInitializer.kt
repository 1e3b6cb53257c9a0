package dalvavel

import android.content.Context
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.SafeUtils
import com.lanbezo.applovinmax.StringChecks
import io.bidmachine.BidMachine
import io.bidmachine.PriceFloorParams

/**
 * Readiness is reported once per start call: whichever of the SDK callback, the timeout or a
 * failure comes first fires readyCallback.
 */
object DalvaVelInitializer {

    private val bidder = TimeoutHandler()

    private var readyCallback: (() -> Unit)? = null
    private var testConfig: kotlin.Pair<String, Boolean>? = null

    @JvmStatic
    fun start(context: Context, fAdsParams: FAdsParams, readyCallback: () -> Unit) {
        // Stored before initializing, so a thrown exception still reaches the caller through
        // onSdkFailed.
        this.readyCallback = readyCallback
        SafeUtils.trySafetyWithFallback(
            block = { initialize(fAdsParams, context) },
            onFailure = { onSdkFailed() }
        )
    }

    fun loadConfigAsync(fAdsParams: FAdsParams) {
        SafeUtils.trySafety {
            loadConfig(fAdsParams)
        }
    }

    private fun convertMillis(millis: Double) = millis / 1000

    private fun loadConfig(fAdsParams: FAdsParams) {
        resetParams(fAdsParams)

        // resetParams has already applied all three maps. Here the first key present, in the order
        // interstitialListener, bannerAutoShow, rewardedEnabledFlag, alone decides the seller id
        // and test mode.
        testConfig = when {
            "bidmachine" in fAdsParams.interstitialListener -> {
                val map = fAdsParams.interstitialListener["bidmachine"]
                parseConfig(map ?: emptyMap(), fAdsParams.bannerListeners, 0)
            }
            "bidmachine" in fAdsParams.bannerAutoShow -> {
                val map = fAdsParams.bannerAutoShow["bidmachine"]
                parseConfig(map ?: emptyMap(), fAdsParams.bannerListeners, 1)
            }
            "bidmachine" in fAdsParams.rewardedEnabledFlag -> {
                val map = fAdsParams.rewardedEnabledFlag["bidmachine"]
                parseConfig(map ?: emptyMap(), fAdsParams.bannerListeners, 2)
            }
            else -> kotlin.Pair("", false)
        }
    }

    private fun parseConfig(metadata: Map<String, String>, adSettingsInfo: AdSettingsInfo?, isOwner: Int): kotlin.Pair<String, Boolean> {
        if (metadata.isEmpty() || adSettingsInfo == null)
            return kotlin.Pair("", false)

        // Only the value 1 sets a flag; a non-numeric string throws NumberFormatException.
        val isTest: Boolean = metadata["isTest"]?.toInt() == 1
        val isTestExpired: Boolean = metadata["isTestExpired"]?.toInt() == 1
        val isTestRequestTimeout: Boolean = metadata["isTestRequestTimeout"]?.toInt() == 1
        val isTestFailToPlay: Boolean = metadata["isTestFailToPlay"]?.toInt() == 1
        val isTestFailToShow: Boolean = metadata["isTestFailToShow"]?.toInt() == 1
        val sellerId: String = metadata["sellerId"] ?: ""
        val placementId: String = metadata["placementId"] ?: ""
        // Negative floors are made positive and missing ones default to 1.1, so "-2.5" becomes
        // 2.5.
        val priceFloorMultiplier: Double = metadata["priceFloorMultiplier"]?.toDouble()?.let { SafeUtils.absDouble(it) } ?: 1.1
        val priceFloorMinCPM: Double = metadata["priceFloorMinCPM"]?.toDouble()?.let { SafeUtils.absDouble(it) } ?: 1.1

        // Each call enables exactly one format (0 banner, 1 interstitial, 2 rewarded) but writes
        // floors to all three, so the last call's floors win.
        if (StringChecks.isValid(sellerId)) {
            if (isOwner == 0) {
                adSettingsInfo.setDalvaVelBannerEnabled(true)
                adSettingsInfo.setDalvaVelBannerPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setDalvaVelBannerPriceFloorMin(priceFloorMinCPM)
            } else {
                adSettingsInfo.setDalvaVelBannerEnabled(false)
                adSettingsInfo.setDalvaVelBannerPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setDalvaVelBannerPriceFloorMin(priceFloorMinCPM)
            }

            if (isOwner == 1) {
                adSettingsInfo.setDalvaVelInterstitialEnabled(true)
                adSettingsInfo.setDalvaVelInterstitialPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setDalvaVelInterstitialPriceFloorMin(priceFloorMinCPM)
            } else {
                adSettingsInfo.setDalvaVelInterstitialEnabled(false)
                adSettingsInfo.setDalvaVelInterstitialPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setDalvaVelInterstitialPriceFloorMin(priceFloorMinCPM)
            }

            if (isOwner == 2) {
                adSettingsInfo.setDalvaVelRewardedEnabled(true)
                adSettingsInfo.setDalvaVelRewardedPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setDalvaVelRewardedPriceFloorMin(priceFloorMinCPM)
            } else {
                adSettingsInfo.setDalvaVelRewardedEnabled(false)
                adSettingsInfo.setDalvaVelRewardedPriceFloor(priceFloorMultiplier)
                adSettingsInfo.setDalvaVelRewardedPriceFloorMin(priceFloorMinCPM)
            }
            adSettingsInfo.setTestExpired(isTestExpired)
            adSettingsInfo.setTestFailToShow(isTestFailToShow)
            adSettingsInfo.setTestRequestTimeout(isTestRequestTimeout)
            adSettingsInfo.setTestFailToPlay(isTestFailToPlay)
            adSettingsInfo.setPlacementId(placementId)
        }
        // Returned even when the seller id is invalid and no settings were written.
        return kotlin.Pair(sellerId, isTest)
    }

    private fun initialize(fAdsParams: FAdsParams, context: Context) {
        // testConfig is set only by loadConfig; before that the seller id falls back to an empty
        // string.
        val sellerId = testConfig?.first ?: ""
        if (StringChecks.isValid(sellerId)) {
            BidMachine.setLoggingEnabled(fAdsParams.cmpEnabled)
            BidMachine.setTestMode(testConfig?.second ?: false)
            // Armed before BidMachine.initialize, so an init that never calls back still releases
            // the caller.
            bidder.runDelayed({ onReady() })
            BidMachine.initialize(context, sellerId) {
                onSdkInitialized()
            }
        } else {
            // Without a valid seller id the settings are dropped and the caller is released at
            // once.
            fAdsParams.adSettingsInfo = null
            notifyReady()
        }
    }

    private fun buildPriceFloor(value: Double) =
        PriceFloorParams().addPriceFloor(value)

    /**
     * Replaces any earlier settings. The calls run in the order 0, 1, 2, so floors from the
     * rewardedEnabledFlag metadata prevail.
     */
    private fun resetParams(fAdsParams: FAdsParams) {
        fAdsParams.adSettingsInfo = AdSettingsInfo()
        val map1 = fAdsParams.interstitialListener["bidmachine"]
        parseConfig(map1 ?: emptyMap(), fAdsParams.bannerListeners, 0)

        val map2 = fAdsParams.bannerAutoShow["bidmachine"]
        parseConfig(map2 ?: emptyMap(), fAdsParams.bannerListeners, 1)

        val map3 = fAdsParams.rewardedEnabledFlag["bidmachine"]
        parseConfig(map3 ?: emptyMap(), fAdsParams.bannerListeners, 2)
    }

    /**
     * Cancels the pending timeout, then clears the callback so later triggers do nothing.
     */
    private fun notifyReady() {
        bidder.cancelAll()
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
