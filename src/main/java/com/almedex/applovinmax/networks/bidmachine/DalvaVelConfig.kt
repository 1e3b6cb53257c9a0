/*
 * Holds one bidder's runtime settings: a placement id, and for each of the banner, interstitial
 * and rewarded formats an enabled flag, a price floor and a minimum floor, plus four test
 * switches. The setUp methods write values and the matching is/get methods read them back, so
 * loading code and ad code can share one instance. Flags sit in AtomicBoolean holders and floors
 * in AtomicDouble holders, each read or written on its own. Flags start false and floors at their
 * defaults until a setter runs.
 */
package com.almedex.applovinmax.networks.bidmachine

import util.AtomicDouble

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fields are private and mostly mutable holders, so the object is changed in place through its
 * methods; copy() passes the same holder references, so a copy and its source see each other's
 * later writes.
 */
data class DalvaVelConfig(
    private var placementId: String = "",

    private val isDalvaVelBidderBannerEnabled: AtomicBoolean = AtomicBoolean(false),
    private val dalvaVelBidderBannerPriceFloor: AtomicDouble = AtomicDouble(KEY_POST_BID_DEFAULT_FLOOR),
    private val dalvaVelBidderBannerPriceFloorMin: AtomicDouble = AtomicDouble(0.05),

    private val isDalvaVelBidderInterstitialEnabled: AtomicBoolean = AtomicBoolean(false),
    private val dalvaVelBidderInterstitialPriceFloor: AtomicDouble = AtomicDouble(KEY_POST_BID_DEFAULT_FLOOR),
    private val dalvaVelBidderInterstitialPriceFloorMin: AtomicDouble = AtomicDouble(0.05),

    private val isDalvaVelBidderRewardedEnabled: AtomicBoolean = AtomicBoolean(false),
    private val dalvaVelBidderRewardedPriceFloor: AtomicDouble = AtomicDouble(KEY_POST_BID_DEFAULT_FLOOR),
    private val dalvaVelBidderRewardedPriceFloorMin: AtomicDouble = AtomicDouble(0.05),

    private val isTestExpired: AtomicBoolean = AtomicBoolean(false),
    private val isTestRequestTimeout: AtomicBoolean = AtomicBoolean(false),
    private val isTestFailToPlay: AtomicBoolean = AtomicBoolean(false),
    private val isTestFailToShow: AtomicBoolean = AtomicBoolean(false)
) {
    /**
     * placementId is a plain var, so its reader and writer both take the instance lock, which
     * makes a write on one thread visible to reads on another.
     */
    @Synchronized fun readPlacementId(): String = placementId
    @Synchronized fun setUpPlacementId(id: String) { placementId = id }

    fun setUpDalvaVelBidderBannerEnabled(value: Boolean) = isDalvaVelBidderBannerEnabled.set(value)
    /**
     * Setters replace the stored value outright; nothing here checks a floor against its minimum.
     */
    fun setUpDalvaVelBidderBannerPriceFloor(value: Double) = dalvaVelBidderBannerPriceFloor.setValue(value)
    fun setUpDalvaVelBidderBannerPriceFloorMin(value: Double) = dalvaVelBidderBannerPriceFloorMin.setValue(value)

    fun setUpDalvaVelBidderInterstitialEnabled(value: Boolean) = isDalvaVelBidderInterstitialEnabled.set(value)
    fun setUpDalvaVelBidderInterstitialPriceFloor(value: Double) = dalvaVelBidderInterstitialPriceFloor.setValue(value)
    fun setUpDalvaVelBidderInterstitialPriceFloorMin(value: Double) = dalvaVelBidderInterstitialPriceFloorMin.setValue(value)

    fun setUpDalvaVelBidderRewardedEnabled(value: Boolean) = isDalvaVelBidderRewardedEnabled.set(value)
    fun setUpDalvaVelBidderRewardedPriceFloor(value: Double) = dalvaVelBidderRewardedPriceFloor.setValue(value)
    fun setUpDalvaVelBidderRewardedPriceFloorMin(value: Double) = dalvaVelBidderRewardedPriceFloorMin.setValue(value)

    fun setUpIsTestExpired(value: Boolean) = isTestExpired.set(value)
    fun setUpIsTestRequestTimeout(value: Boolean) = isTestRequestTimeout.set(value)
    fun setUpIsTestFailToPlay(value: Boolean) = isTestFailToPlay.set(value)
    fun setUpIsTestFailToShow(value: Boolean) = isTestFailToShow.set(value)

    /**
     * Each getter reads its own holder, so reading a flag and then its floor is two separate reads
     * that a concurrent setter can fall between.
     */
    fun isDalvaVelBidderBannerEnabled(): Boolean = isDalvaVelBidderBannerEnabled.get()
    fun getDalvaVelBidderBannerPriceFloor(): Double = dalvaVelBidderBannerPriceFloor.getValue()

    fun isDalvaVelBidderInterstitialEnabled(): Boolean = isDalvaVelBidderInterstitialEnabled.get()
    fun getDalvaVelBidderInterstitialPriceFloor(): Double = dalvaVelBidderInterstitialPriceFloor.getValue()
    fun getDalvaVelBidderInterstitialPriceFloorMin(): Double = dalvaVelBidderInterstitialPriceFloorMin.getValue()

    fun isDalvaVelBidderRewardedEnabled(): Boolean = isDalvaVelBidderRewardedEnabled.get()
    fun getDalvaVelBidderRewardedPriceFloor(): Double = dalvaVelBidderRewardedPriceFloor.getValue()

    fun isTestExpired(): Boolean = isTestExpired.get()
    fun isTestRequestTimeout(): Boolean = isTestRequestTimeout.get()
    fun isTestFailToPlay(): Boolean = isTestFailToPlay.get()
    fun isTestFailToShow(): Boolean = isTestFailToShow.get()
}
