/*
 * Immutable holder of the parsed cascade: the ordered waterfalls, the main ad unit and the retry
 * count. equals and hashCode cover all three fields, so two models built from identical JSON
 * compare equal.
 */
package banner

class FAdsBannerCascadeFloorModel(
    val waterfalls: List<FAdsBannerCascadeWaterfall>,
    val adUnitMain: String,
    val countRetry: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAdsBannerCascadeFloorModel) return false

        if (waterfalls != other.waterfalls) return false
        if (adUnitMain != other.adUnitMain) return false
        if (countRetry != other.countRetry) return false

        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination; keep it in step with equals when adding fields.
        var result = waterfalls.hashCode()
        result = 31 * result + adUnitMain.hashCode()
        result = 31 * result + countRetry.hashCode()
        return result
    }

    override fun toString(): String {
        return "FAdsBannerCascadeFloorModel(" +
                "waterfalls=$waterfalls, " +
                "adUnitMain=$adUnitMain, " +
                "countRetry=$countRetry)"
    }
}
