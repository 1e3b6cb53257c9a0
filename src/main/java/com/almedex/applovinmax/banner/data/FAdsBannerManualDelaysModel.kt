/*
 * Holds one banner manual-delay configuration: a flag for whether it is on, a double-views flag,
 * global precache and show times, a revenue multiplier, optional per-network time overrides, an
 * optional response wait time and an optional ad unit rotation. equals and hashCode are written by
 * hand over the same nine fields, so the two stay consistent. Rotation counts as enabled only when
 * a rotation object is present and reports active ad units.
 */
package com.almedex.applovinmax.banner.data

import androidx.annotation.VisibleForTesting
import banner.FAdsBannerAdUnitRotation

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerManualDelaysModel @JvmOverloads constructor(
    val wfId: String,
    val isOn: Boolean,
    val isDoubleViews: Boolean,
    val globalTimeForPrecache: Long,
    val globalTimeToShow: Long,
    val revenueTimeMultiplier: Double,
    val listOfFAdsBannerTimeToShowByNetworks: List<FAdsBannerTimeToShowByNetworksModel>?,
    val timeToWaitResponse: Long? = null,
    val bannerAdUnitRotation: FAdsBannerAdUnitRotation? = null
) {

    /**
     * A null rotation gives false, because null == true is false.
     */
    fun isRotationEnabled() = bannerAdUnitRotation?.hasActiveAdUnits() == true

    /** equality requires the exact same class; multipliers are compared by value */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using an is-check means an instance of a subclass never
        // equals an instance of this class, even when every field matches.
        if (javaClass != other?.javaClass) return false

        other as FAdsBannerManualDelaysModel

        if (wfId != other.wfId) return false
        if (isOn != other.isOn) return false
        if (isDoubleViews != other.isDoubleViews) return false
        if (globalTimeForPrecache != other.globalTimeForPrecache) return false
        if (globalTimeToShow != other.globalTimeToShow) return false
        if (revenueTimeMultiplier != other.revenueTimeMultiplier) return false
        // The list is compared with the list's own equals, so two lists holding equal network
        // models in the same order match, and two null lists also match.
        if (listOfFAdsBannerTimeToShowByNetworks != other.listOfFAdsBannerTimeToShowByNetworks) return false
        if (timeToWaitResponse != other.timeToWaitResponse) return false
        if (bannerAdUnitRotation != other.bannerAdUnitRotation) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the same fields that equals compares, in the same order, with the usual
        // multiply-by-31 scheme. Each nullable field that is null adds 0, so objects that are
        // equal always produce the same hash.
        var result = wfId.hashCode()
        result = 31 * result + isOn.hashCode()
        result = 31 * result + isDoubleViews.hashCode()
        result = 31 * result + globalTimeForPrecache.hashCode()
        result = 31 * result + globalTimeToShow.hashCode()
        result = 31 * result + revenueTimeMultiplier.hashCode()
        result = 31 * result + (listOfFAdsBannerTimeToShowByNetworks?.hashCode() ?: 0)
        result = 31 * result + (timeToWaitResponse?.hashCode() ?: 0)
        result = 31 * result + (bannerAdUnitRotation?.hashCode() ?: 0)
        return result
    }
}
