/*
 * Turns the BidMachine entries of FAdsParams into a DalvaVelConfig plus a seller id and test flag,
 * then starts the BidMachine SDK with them. Call order matters: extractParamsFromConfig must run
 * before initializeSdk, because initializeSdk reads configValues, and a null configValues counts
 * as a blank seller id. initializeSdk keeps the ready callback in shared state.
 * invokePreBidIsReady fires it once, whether the SDK answers first, the five-second timer fires
 * first, or the seller id is blank. The last two helpers turn a price into revenue and a floor
 * into SDK params.
 */
package com.almedex.applovinmax.networks.bidmachine

import android.content.Context
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.isNotBlankOrNotEmpty
import com.almedex.applovinmax.toPositiveDouble
import com.almedex.applovinmax.trySafety
import com.almedex.applovinmax.tryWithErrorCallback
import io.bidmachine.BidMachine
import io.bidmachine.PriceFloorParams

const val NAME_NETWORK_BID_MACHINE = "bidmachine"
const val NAME_NETWORK_BID_MACHINE_PREFIX = "BM_"
/**
 * Base pause in milliseconds; BidMachineTimers waits five times this, 5000 ms, before its fallback
 * runs.
 */
const val FAKE_POST_BID_PAUSE = 1000L
const val KEY_POST_BID_FAILED_DEFAULT_CPM = 0.05
const val KEY_POST_BID_DEFAULT_FLOOR = 1.1
/**
 * Keys read from each ad type's BidMachine bidder map in extractParams.
 */
const val KEY_BID_MACHINE = "sellerId"
const val KEY_BID_MACHINE_PLACEMENT_ID = "placementId"
const val KEY_BID_MACHINE_TEST_MODE = "isTest"
const val KEY_BID_MACHINE_PRICE_FLOOR = "priceFloorMultiplier"
const val KEY_BID_MACHINE_PRICE_FLOOR_MIN = "priceFloorMinCPM"

/**
 * Type codes passed to extractParams. Any other value enables no ad type but, with a seller id,
 * still writes the test flags and placement id.
 */
private const val KEY_BANNER = 0
private const val KEY_INTERSTITIAL = 1
private const val KEY_REWARDED = 2

/**
 * Keys of the test flags copied into DalvaVelConfig, unlike isTest, which is returned instead of
 * stored.
 */
const val KEY_BID_MACHINE_TEST_EXPIRED = "isTestExpired"
const val KEY_BID_MACHINE_TEST_TIMEOUT = "isTestRequestTimeout"
const val KEY_BID_MACHINE_TEST_FAIL_TO_PLAY = "isTestFailToPlay"
const val KEY_BID_MACHINE_TEST_FAIL_TO_SHOW = "isTestFailToShow"

internal object BidMachineNetwork {
    /**
     * Held until the first invokePreBidIsReady call, which clears it so a later SDK or timer
     * callback does nothing.
     */
    private var initializedCallback: (() -> Unit)? = null
    private val bidMachineTimers = BidMachineTimers()
    /**
     * Set by extractParamsFromConfig; until then it is null, and initializeSdk reads that as a
     * blank seller id.
     */
    internal var configValues: Pair<String, Boolean>? = null

    /**
     * Writes post-bid settings for one ad type into dalvaVelConfig and returns the seller id with
     * the test-mode flag. Returns ("", false) untouched when bidders is empty or dalvaVelConfig is
     * null.
     */
    fun extractParams(
        bidders: Map<String, String>,
        dalvaVelConfig: DalvaVelConfig?,
        type: Int
    ): Pair<String, Boolean> {
        if (bidders.isEmpty() || dalvaVelConfig == null) return Pair("", false)
        // Only the integer 1 turns a flag on: "1" gives true, while "0" or an absent key gives
        // false. A string that is not an integer makes toInt throw.
        val isTest = bidders[KEY_BID_MACHINE_TEST_MODE]?.toInt() == 1
        val isTestExpired = bidders[KEY_BID_MACHINE_TEST_EXPIRED]?.toInt() == 1
        val isTestRequestTimeout = bidders[KEY_BID_MACHINE_TEST_TIMEOUT]?.toInt() == 1
        val isTestFailToPlay = bidders[KEY_BID_MACHINE_TEST_FAIL_TO_PLAY]?.toInt() == 1
        val isTestFailToShow = bidders[KEY_BID_MACHINE_TEST_FAIL_TO_SHOW]?.toInt() == 1
        val key = bidders[KEY_BID_MACHINE] ?: ""
        val placementId = bidders[KEY_BID_MACHINE_PLACEMENT_ID] ?: ""
        // An absent key, or a null from toPositiveDouble, falls back to 1.1, and the minimum floor
        // uses the same default.
        val priceFloor = bidders[KEY_BID_MACHINE_PRICE_FLOOR]?.toDouble()?.toPositiveDouble() ?: KEY_POST_BID_DEFAULT_FLOOR
        val priceFloorMin = bidders[KEY_BID_MACHINE_PRICE_FLOOR_MIN]?.toDouble()?.toPositiveDouble() ?: KEY_POST_BID_DEFAULT_FLOOR
        // With a blank seller id, nothing in dalvaVelConfig is changed, but isTest is still
        // returned.
        if (key.isNotBlankOrNotEmpty()) {
            // Each call enables its own type and writes these floors to it alone.
            when (type) {
                KEY_BANNER -> {
                    dalvaVelConfig.setUpDalvaVelBidderBannerEnabled(true)
                    dalvaVelConfig.setUpDalvaVelBidderBannerPriceFloor(priceFloor)
                    dalvaVelConfig.setUpDalvaVelBidderBannerPriceFloorMin(priceFloorMin)
                }
            }
            when (type) {
                KEY_INTERSTITIAL -> {
                    dalvaVelConfig.setUpDalvaVelBidderInterstitialEnabled(true)
                    dalvaVelConfig.setUpDalvaVelBidderInterstitialPriceFloor(priceFloor)
                    dalvaVelConfig.setUpDalvaVelBidderInterstitialPriceFloorMin(priceFloorMin)
                }
            }
            when (type) {
                KEY_REWARDED -> {
                    dalvaVelConfig.setUpDalvaVelBidderRewardedEnabled(true)
                    dalvaVelConfig.setUpDalvaVelBidderRewardedPriceFloor(priceFloor)
                    dalvaVelConfig.setUpDalvaVelBidderRewardedPriceFloorMin(priceFloorMin)
                }
            }
            dalvaVelConfig.setUpIsTestExpired(isTestExpired)
            dalvaVelConfig.setUpIsTestFailToShow(isTestFailToShow)
            dalvaVelConfig.setUpIsTestRequestTimeout(isTestRequestTimeout)
            dalvaVelConfig.setUpIsTestFailToPlay(isTestFailToPlay)
            // Placement id and test flags are shared by all types, so the last call with a
            // non-blank seller id decides them.
            dalvaVelConfig.setUpPlacementId(placementId)
        }
        return Pair(key, isTest)
    }

    @JvmStatic
    fun initializeSdk(context: Context, fAdsParams: FAdsParams, readyCallback: () -> Unit) {
        // A new call replaces any callback not yet fired.
        BidMachineNetwork.initializedCallback = readyCallback
        // Every branch here ends by reporting ready: at once, from the SDK callback, from the
        // timer, or from the second block.
        tryWithErrorCallback({
            val sellerId = configValues?.first ?: ""
            if (sellerId.isNotBlankOrNotEmpty()) {
                BidMachine.setLoggingEnabled(fAdsParams.isLog)
                // The test flag comes from the same ad type that supplied the seller id.
                BidMachine.setTestMode(configValues?.second ?: false)
                // Fallback: report ready even if the SDK does not call back in time
                bidMachineTimers.post {
                    invokePreBidIsReady()
                }
                BidMachine.initialize(context, sellerId) {
                    invokePreBidIsReady()
                }
            } else {
                // A blank seller id drops the post-bid config entirely, so later readers see
                // dalvaVelConfig as null.
                fAdsParams.dalvaVelConfig = null
                invokePreBidIsReady()
            }
        }, {
            invokePreBidIsReady()
        })
    }

    /**
     * Stops the fallback timer first, then fires and clears the callback, so only the first of the
     * SDK callback and the timer reaches readyCallback.
     */
    fun invokePreBidIsReady() {
        bidMachineTimers.stop()
        initializedCallback?.invoke()
        initializedCallback = null
    }

    /**
     * Replaces any previous DalvaVelConfig. The three calls run in a fixed order: banner,
     * interstitial, then rewarded.
     */
    fun setUpBidderParams(params: FAdsParams) {
        params.dalvaVelConfig = DalvaVelConfig()
        extractParams(params.bannerBidders[NAME_NETWORK_BID_MACHINE] ?: emptyMap(), params.dalvaVelConfig, KEY_BANNER)
        extractParams(params.interstitialBidders[NAME_NETWORK_BID_MACHINE] ?: emptyMap(), params.dalvaVelConfig, KEY_INTERSTITIAL)
        extractParams(params.rewardedBidders[NAME_NETWORK_BID_MACHINE] ?: emptyMap(), params.dalvaVelConfig, KEY_REWARDED)
    }

    fun extractParamsFromConfig(fAdsParams: FAdsParams) {
        trySafety {
            setUpBidderParams(fAdsParams)
            // This repeats extractParams for the first type that has a BidMachine entry, whose
            // seller id and test flags are then the ones used.
            configValues = when {
                fAdsParams.bannerBidders.containsKey(NAME_NETWORK_BID_MACHINE) -> {
                    extractParams(fAdsParams.bannerBidders[NAME_NETWORK_BID_MACHINE]
                            ?: emptyMap(), fAdsParams.dalvaVelConfig, KEY_BANNER)
                }
                fAdsParams.interstitialBidders.containsKey(NAME_NETWORK_BID_MACHINE) -> {
                    extractParams(fAdsParams.interstitialBidders[NAME_NETWORK_BID_MACHINE]
                            ?: emptyMap(), fAdsParams.dalvaVelConfig, KEY_INTERSTITIAL)
                }
                fAdsParams.rewardedBidders.containsKey(NAME_NETWORK_BID_MACHINE) -> {
                    extractParams(fAdsParams.rewardedBidders[NAME_NETWORK_BID_MACHINE]
                            ?: emptyMap(), fAdsParams.dalvaVelConfig, KEY_REWARDED)
                }
                else -> {
                    // With no BidMachine entry for any type, configValues holds a blank seller id,
                    // so initializeSdk nulls dalvaVelConfig.
                    Pair("", false)
                }
            }
        }
    }

    /**
     * Divides by a thousand; for example, 2.5 becomes 0.0025.
     */
    fun toRevenue(value: Double): Double = value / 1000

    /**
     * Builds floor params that hold just this one floor value.
     */
    fun toPriceFloorParams(value: Double): PriceFloorParams? = PriceFloorParams().addPriceFloor(value)
}
