/*
 * Holds runtime settings for the DalvaVel bidder: a placement id, and for each format (banner,
 * interstitial, rewarded) an enable switch, a price floor and a minimum floor, plus four test
 * switches. Each value lives in an AtomicBoolean or DoubleHolder made with the instance, so
 * setters change it in place. Because this is a data class, copy() passes the same holder objects,
 * so a setter called on a copy also changes the original. Only the placement id is a plain var,
 * read and written through synchronized methods.
 */
package dalvavel

import java.util.concurrent.atomic.AtomicBoolean

import util.DoubleHolder

data class DalvaVelConfig(
    private var placementId: String = "",
    private val isDalvaVelBidderBannerEnabled: AtomicBoolean = AtomicBoolean(false),
    private val dalvaVelBidderBannerPriceFloor: DoubleHolder = DoubleHolder(1.1),
    private val dalvaVelBidderBannerPriceFloorMin: DoubleHolder = DoubleHolder(0.05),
    private val isDalvaVelBidderInterstitialEnabled: AtomicBoolean = AtomicBoolean(false),
    private val dalvaVelBidderInterstitialPriceFloor: DoubleHolder = DoubleHolder(1.1),
    private val dalvaVelBidderInterstitialPriceFloorMin: DoubleHolder = DoubleHolder(0.05),
    private val isDalvaVelBidderRewardedEnabled: AtomicBoolean = AtomicBoolean(false),
    private val dalvaVelBidderRewardedPriceFloor: DoubleHolder = DoubleHolder(1.1),
    private val dalvaVelBidderRewardedPriceFloorMin: DoubleHolder = DoubleHolder(0.05),

    private val isTestExpired: AtomicBoolean = AtomicBoolean(false),
    private val isTestRequestTimeout: AtomicBoolean = AtomicBoolean(false),
    private val isTestFailToPlay: AtomicBoolean = AtomicBoolean(false),
    private val isTestFailToShow: AtomicBoolean = AtomicBoolean(false),
) {

    val isDalvaVelBannerEnabled: Boolean
        get() = isDalvaVelBidderBannerEnabled.get()

    val isDalvaVelInterstitialEnabled: Boolean
        get() = isDalvaVelBidderInterstitialEnabled.get()

    val isDalvaVelRewardedEnabled: Boolean
        get() = isDalvaVelBidderRewardedEnabled.get()

    fun isTestExpired(): Boolean = isTestExpired.get()

    fun isTestRequestTimeout(): Boolean = isTestRequestTimeout.get()

    fun isTestFailToPlay(): Boolean = isTestFailToPlay.get()

    fun isTestFailToShow(): Boolean = isTestFailToShow.get()

    /**
     * Synchronized on this instance, the same monitor getPlacementId uses, so a reader sees the
     * latest id written through here.
     */
    @Synchronized
    fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    /**
     * Floor setters store the value as given. Nothing checks that the minimum stays at or below
     * the floor.
     */
    fun setDalvaVelBannerPriceFloor(price: Double){
        dalvaVelBidderBannerPriceFloor.setValue(price)
    }

    fun setDalvaVelBannerPriceFloorMin(price: Double){
        dalvaVelBidderBannerPriceFloorMin.setValue(price)
    }

    /**
     * Enable switches are atomic, so they can be flipped from any thread without locking.
     */
    fun setDalvaVelBannerEnabled(isEnabled: Boolean){
        isDalvaVelBidderBannerEnabled.set(isEnabled)
    }

    fun setDalvaVelInterstitialPriceFloor(price: Double){
        dalvaVelBidderInterstitialPriceFloor.setValue(price)
    }

    fun setDalvaVelInterstitialPriceFloorMin(price: Double){
        dalvaVelBidderInterstitialPriceFloorMin.setValue(price)
    }

    fun setDalvaVelInterstitialEnabled(isEnabled: Boolean){
        isDalvaVelBidderInterstitialEnabled.set(isEnabled)
    }

    fun setDalvaVelRewardedPriceFloor(price: Double){
        dalvaVelBidderRewardedPriceFloor.setValue(price)
    }

    fun setDalvaVelRewardedPriceFloorMin(price: Double){
        dalvaVelBidderRewardedPriceFloorMin.setValue(price)
    }

    fun setDalvaVelRewardedEnabled(isEnabled: Boolean){
        isDalvaVelBidderRewardedEnabled.set(isEnabled)
    }

    fun setTestExpired(isEnabled: Boolean){
        isTestExpired.set(isEnabled)
    }

    fun setTestRequestTimeout(isEnabled: Boolean){
        isTestRequestTimeout.set(isEnabled)
    }

    fun setTestFailToPlay(isEnabled: Boolean){
        isTestFailToPlay.set(isEnabled)
    }

    fun setTestFailToShow(isEnabled: Boolean){
        isTestFailToShow.set(isEnabled)
    }

    @Synchronized
    fun getPlacementId(): String {
        return placementId
    }

    /**
     * Returns 1.1 unless setDalvaVelInterstitialPriceFloor has replaced it.
     */
    fun getDalvaVelInterstitialPriceFloor(): Double {
        return dalvaVelBidderInterstitialPriceFloor.getValue()
    }

    /**
     * Returns 0.05 unless setDalvaVelInterstitialPriceFloorMin has replaced it.
     */
    fun getDalvaVelInterstitialPriceFloorMin(): Double {
        return dalvaVelBidderInterstitialPriceFloorMin.getValue()
    }
}
