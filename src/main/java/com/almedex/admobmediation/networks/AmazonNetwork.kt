/*
 * Sets up the Amazon bidding SDK inside AdMob mediation. initAmazonParams copies slot UUIDs, the
 * app key, the test flag and the video flag from the "amazon" entries of the banner, interstitial
 * and rewarded bidder maps into fadsAmazonParams. initialize then reads those stored values, so it
 * only registers the SDK once an app key is present. The bundle methods also build AdMob request
 * extras from those values and return null when a slot is empty or creation throws. All methods
 * catch and log their own failures instead of propagating them.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import android.os.Bundle
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.MRAIDPolicy
import com.almedex.admobmediation.FAdsAdmob
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.google.android.gms.ads.AdSize
import java.util.HashMap

object AmazonNetwork {

    /**
     * This is the key looked up in each bidder map, so it must match the key used in the mediation
     * config.
     */
    const val NAME_NETWORK_AMAZON = "amazon"
    private val NAME_NETWORK_INTER_STATIC = "isStatic"
    private val NAME_NETWORK_APP_KEY = "appKey"
    private val NAME_NETWORK_SLOT = "slotUUID"
    private val NAME_NETWORK_IS_TEST = "isTest"
    private val NAME_SLOT_GROUP = "amazon_slot_group"

    /**
     * Registers the banner slot under the fixed group name that amazonBannerBundle later refers
     * to. Phones get a 320x50 banner size and tablets get a 728x90 leaderboard. Nothing is
     * registered when no banner slot UUID is set.
     */
    private fun configSlotGroup(activity: Activity, params: FAdsParams) {
        if (params.fadsAmazonParams.amazonBannerSlotUUIDKey.isNotEmpty()) {
            val slotGroup = AdRegistration.SlotGroup(NAME_SLOT_GROUP)
            var h = AdSize.BANNER.height
            var w = AdSize.BANNER.width
            if (FAdsAdmob.isTabletScreen(activity)) {
                h = AdSize.LEADERBOARD.height
                w = AdSize.LEADERBOARD.width
            }
            slotGroup.addSlot(DTBAdSize(w, h, params.fadsAmazonParams.amazonBannerSlotUUIDKey))

            FAdsUtils.writeLogs("AmazonNetwork, adding slot group for banner. w: $w, h: $h, slotUUID: ${params.fadsAmazonParams.amazonBannerSlotUUIDKey}")
            AdRegistration.addSlotGroup(slotGroup)
        }
    }

    /**
     * A missing slot key becomes an empty string, which the bundle methods and configSlotGroup
     * treat as "no slot".
     */
    private fun extractSlotUUID(paramsNet: HashMap<String, String>): String = paramsNet[NAME_NETWORK_SLOT] ?: ""

    // bundle for loading
    fun amazonBannerBundle(fAdsParams: FAdsParams): Bundle? = try {
        // The bundle refers to the slot group by name rather than by UUID, so it relies on
        // configSlotGroup having registered that group during initialize.
        if (fAdsParams.fadsAmazonParams.amazonBannerSlotUUIDKey.isNotEmpty()) {
            DTBAdUtil.createAdMobBannerRequestBundle(NAME_SLOT_GROUP)
        } else {
            null
        }
    } catch (e: Throwable) {
        FAdsUtils.writeLogs("error create amazonBannerBundle: ${e.message}")
        null
    }

    fun amazonInterstitialBundle(params: FAdsParams?): Bundle? = try {
        // A null params object, or an empty or absent interstitial slot UUID, makes this return
        // null. That makes the !! below reachable only when params is non-null.
        if (params?.fadsAmazonParams?.amazonInterSlotUUIDKey.isNullOrEmpty().not()) {
            DTBAdUtil.createAdMobInterstitialRequestBundle(
                params!!.fadsAmazonParams.amazonInterSlotUUIDKey
            )
        } else {
            null
        }
    } catch (e: Throwable) {
        FAdsUtils.writeLogs("error create amazonInterstitialBundle: ${e.message}")
        null
    }

    fun amazonRewardedBundle(params: FAdsParams?): Bundle? = try {
        if (params?.fadsAmazonParams?.amazonRewardedSlotUUIDKey.isNullOrEmpty().not()) {
            DTBAdUtil.createAdMobInterstitialRequestBundle(
                params!!.fadsAmazonParams.amazonRewardedSlotUUIDKey
            )
        } else {
            null
        }
    } catch (e: Throwable) {
        FAdsUtils.writeLogs("error create amazonRewardedBundle: ${e.message}")
        null
    }

    /**
     * Synchronized on the singleton, so two threads cannot interleave their writes to
     * fadsAmazonParams.
     */
    @Synchronized
    fun initAmazonParams(fAdsParams: FAdsParams) {
        try {
            // last non-null bidder map found; its common keys are read below
            var nMapNetwork: HashMap<String, String>? = null

            // Banner, then interstitial, then rewarded are checked. When the interstitial and
            // rewarded maps both have an Amazon entry, the app key and flags are taken from the
            // rewarded one.
            if (fAdsParams.bannerBidders.containsKey(NAME_NETWORK_AMAZON)) {
                fAdsParams.bannerBidders[NAME_NETWORK_AMAZON]?.let {
                    fAdsParams.fadsAmazonParams.setBannerSlotUUID(extractSlotUUID(it))
                    nMapNetwork = it
                }
            }

            if (fAdsParams.interstitialBidders.containsKey(NAME_NETWORK_AMAZON)) {
                fAdsParams.interstitialBidders[NAME_NETWORK_AMAZON]?.let {
                    fAdsParams.fadsAmazonParams.setInterSlotUUID(
                        extractSlotUUID(it)
                    )
                    nMapNetwork = it
                }
            }

            if (fAdsParams.rewardedBidders.containsKey(NAME_NETWORK_AMAZON)) {
                fAdsParams.rewardedBidders[NAME_NETWORK_AMAZON]?.let {
                    fAdsParams.fadsAmazonParams.setRewardedSlotUUID(
                        extractSlotUUID(it)
                    )
                    nMapNetwork = it
                }
            }
            nMapNetwork?.let {
                if (it.containsKey(NAME_NETWORK_APP_KEY)) {
                    val appKey = it[NAME_NETWORK_APP_KEY]
                    appKey?.let {
                        fAdsParams.fadsAmazonParams.setAppKey(appKey)
                    }
                }

                if (it.containsKey(NAME_NETWORK_IS_TEST)) {
                    val isTest = it[NAME_NETWORK_IS_TEST]
                    isTest?.let {
                        // toInt throws NumberFormatException on non-numeric text. The outer catch
                        // then logs it and skips the isStatic step that follows.
                        fAdsParams.fadsAmazonParams.setTestMode(isTest.toInt() == 1)
                    }
                }

                if (it.containsKey(NAME_NETWORK_INTER_STATIC)) {
                    val isStatic = it[NAME_NETWORK_INTER_STATIC]
                    isStatic?.let {
                        // only 0 marks a static ad; any other value means video
                        fAdsParams.fadsAmazonParams.setVideo(isStatic.toInt() == 0)
                    }
                }
            }
        } catch (th: Throwable) {
            FAdsUtils.writeLogs("Amazon initAmazonParams onError: ${th.localizedMessage}")
        }
    }

    /**
     * Does nothing but log when no app key was stored, so initAmazonParams has to have filled
     * amazonAppKey beforehand for the SDK to start.
     */
    fun initialize(activity: Activity, fAdsParams: FAdsParams) {
        try {
            if (fAdsParams.fadsAmazonParams.amazonAppKey.isNotEmpty()) {
                // The SDK is registered with the app key before the logging, testing, network and
                // MRAID settings below are applied to it.
                AdRegistration.getInstance(fAdsParams.fadsAmazonParams.amazonAppKey, activity)
                AdRegistration.enableLogging(fAdsParams.isLog)
                AdRegistration.enableTesting(fAdsParams.fadsAmazonParams.isTestMode)
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.ADMOB))
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                configSlotGroup(activity, fAdsParams)

            } else {
                FAdsUtils.writeLogs("Amazon init appKey is empty")
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Amazon init NoClassDefFoundError onError: ${e.localizedMessage}")
        } catch (th: java.lang.Exception) {
            FAdsUtils.writeLogs("Amazon init onError: ${th.localizedMessage}")
        }
    }
}
