/*
 * Value class holding the parsed manual delays for a banner waterfall: global timings, flags and a
 * revenue multiplier, plus optional per-network, wait-response and ad unit rotation settings. The
 * last two constructor parameters default to null, so callers such as the default model may omit
 * them. equals requires the exact same class and compares every field, with nulls equal only to
 * nulls. hashCode folds the same fields with factor 31 and uses 0 for nulls.
 */
package banner

class FAdsBannerManualDelaysModel(
    val wfId: String,
    val isOn: Boolean,
    val isDoubleViews: Boolean,
    val globalTimeForPrecache: Long,
    val globalTimeToShow: Long,
    val revenueTimeMultiplier: Double,
    val timeToShowByNetworks: List<FAdsBannerTimeToShowByNetwork>?,
    val timeToWaitResponse: Long? = null,
    val bannerAdUnitRotation: FAdsBannerAdUnitRotation? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FAdsBannerManualDelaysModel

        if (wfId != other.wfId) return false
        if (isOn != other.isOn) return false
        if (isDoubleViews != other.isDoubleViews) return false
        if (globalTimeForPrecache != other.globalTimeForPrecache) return false
        if (globalTimeToShow != other.globalTimeToShow) return false
        if (revenueTimeMultiplier != other.revenueTimeMultiplier) return false
        if (timeToShowByNetworks != other.timeToShowByNetworks) return false
        if (timeToWaitResponse != other.timeToWaitResponse) return false
        // Rotation equality goes through FAdsBannerAdUnitRotation.equals, which compares the items
        // lists.
        if (bannerAdUnitRotation != other.bannerAdUnitRotation) return false

        return true
    }

    override fun hashCode(): Int {
        var result = wfId.hashCode()
        result = 31 * result + isOn.hashCode()
        result = 31 * result + isDoubleViews.hashCode()
        result = 31 * result + globalTimeForPrecache.hashCode()
        result = 31 * result + globalTimeToShow.hashCode()
        result = 31 * result + revenueTimeMultiplier.hashCode()
        result = 31 * result + (timeToShowByNetworks?.hashCode() ?: 0)
        result = 31 * result + (timeToWaitResponse?.hashCode() ?: 0)
        // Must keep the same field set as equals so that equal models hash alike.
        result = 31 * result + (bannerAdUnitRotation?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The per-network list prints under a different label than its property name.
        return "FAdsBannerManualDelaysModel(" +
                "wfId=$wfId, " +
                "isOn=$isOn, " +
                "isDoubleViews=$isDoubleViews, " +
                "globalTimeForPrecache=$globalTimeForPrecache, " +
                "globalTimeToShow=$globalTimeToShow, " +
                "revenueTimeMultiplier=$revenueTimeMultiplier, " +
                "listOfFAdsBannerTimeToShowByNetworks=$timeToShowByNetworks, " +
                "timeToWaitResponse=$timeToWaitResponse, " +
                "bannerAdUnitRotation=$bannerAdUnitRotation)"
    }
}
