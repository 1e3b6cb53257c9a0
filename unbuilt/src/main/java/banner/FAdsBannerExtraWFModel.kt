/*
 * Value class for one extra waterfall's banner timing and flag settings, with optional
 * wait-response and per-network timings. equals and hashCode take every field into account,
 * treating two null optional fields as equal. toString prints all of them.
 */
package banner

class FAdsBannerExtraWFModel(
    val adUnit: String,
    val wfExtraId: String,
    val revenueTimeMultiplier: Double,
    val isOn: Boolean,
    val isDoubleViews: Boolean,
    val timeForPrecache: Long,
    val timeToShow: Long,
    val timeToWaitResponse: Long?,
    val listOfTimeToShowByNetworks: List<FAdsBannerTimeToShowByNetwork>?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class rather than an is check, so a subclass instance
        // never equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as FAdsBannerExtraWFModel

        if (adUnit != other.adUnit) return false
        if (wfExtraId != other.wfExtraId) return false
        if (revenueTimeMultiplier != other.revenueTimeMultiplier) return false
        if (isOn != other.isOn) return false
        if (isDoubleViews != other.isDoubleViews) return false
        if (timeForPrecache != other.timeForPrecache) return false
        if (timeToShow != other.timeToShow) return false
        // List equality compares the per-network entries in order, so the same entries in a
        // different order are unequal.
        if (listOfTimeToShowByNetworks != other.listOfTimeToShowByNetworks) return false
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
        // A null list or wait time adds 0 to the hash, matching equals, which treats two nulls as
        // equal.
        result = 31 * result + (listOfTimeToShowByNetworks?.hashCode() ?: 0)
        result = 31 * result + (timeToWaitResponse?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The per-network list prints under the label listOfFAdsBannerTimeToShowByNetworks, not
        // its property name.
        return "FAdsBannerExtraWFModel(" +
                "adUnit=$adUnit, " +
                "wfExtraId=$wfExtraId, " +
                "revenueTimeMultiplier=$revenueTimeMultiplier, " +
                "isOn=$isOn, isDoubleViews=$isDoubleViews, " +
                "timeForPrecache=$timeForPrecache, " +
                "timeToShow=$timeToShow, " +
                "timeToWaitResponse=$timeToWaitResponse, " +
                "listOfFAdsBannerTimeToShowByNetworks=$listOfTimeToShowByNetworks" +
                ")"
    }
}
