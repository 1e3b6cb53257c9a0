/*
 * Holds the settings of one extra banner waterfall: its ad unit and id, a revenue time multiplier,
 * on and double-views flags, precache, show and wait-response times, and an optional list of
 * per-network show times. Equality and hashing are written by hand over all nine properties, so
 * two instances match only when every property matches, with null compared as a value.
 */
package com.almedex.applovinmax.banner.data

data class FAdsBannerExtraWFModel(
    val adUnit: String,
    val wfExtraId: String,
    val revenueTimeMultiplier: Double,
    val isOn: Boolean,
    val isDoubleViews: Boolean,
    val timeForPrecache: Long,
    val timeToShow: Long,
    val timeToWaitResponse: Long? = null,
    val listOfFAdsBannerTimeToShowByNetworks: List<FAdsBannerTimeToShowByNetworksModel>?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class; a null other has a null javaClass, so it returns false
        // here.
        if (javaClass != other?.javaClass) return false

        other as FAdsBannerExtraWFModel

        if (adUnit != other.adUnit) return false
        if (wfExtraId != other.wfExtraId) return false
        if (revenueTimeMultiplier != other.revenueTimeMultiplier) return false
        if (isOn != other.isOn) return false
        if (isDoubleViews != other.isDoubleViews) return false
        if (timeForPrecache != other.timeForPrecache) return false
        if (timeToShow != other.timeToShow) return false
        // Lists compare element by element in order, and two null lists count as equal.
        if (listOfFAdsBannerTimeToShowByNetworks != other.listOfFAdsBannerTimeToShowByNetworks) return false
        if (timeToWaitResponse != other.timeToWaitResponse) return false

        return true
    }

    override fun hashCode(): Int {
        var result = adUnit.hashCode()
        result = 31 * result + wfExtraId.hashCode()
        result = 31 * result + revenueTimeMultiplier.hashCode()
        result = 31 * result + isOn.hashCode()
        result = 31 * result + isDoubleViews.hashCode()
        result = 31 * result + timeForPrecache.hashCode()
        result = 31 * result + timeToShow.hashCode()
        // A null list or wait time adds 0, so two instances that equals treats as equal still get
        // the same hash.
        result = 31 * result + (listOfFAdsBannerTimeToShowByNetworks?.hashCode() ?: 0)
        result = 31 * result + (timeToWaitResponse?.hashCode() ?: 0)
        return result
    }
}
