/*
 * Holds three ad unit names, labelled high, medium and main, plus a retry count, with equality,
 * hashing and text form over all four.
 */
package models

/**
 * All three ad unit parameters are Strings in the order high, medium, main, so positional
 * arguments in another order compile and silently swap roles; the getters below are declared in a
 * different order.
 */
class FAdsInterstitialFloorOptimizationModel(
    private val adUnitHigh: String,
    private val adUnitMedium: String,
    private val adUnitMain: String,
    private val countRetry: Int
) {

    fun getAdUnitHigh() = adUnitHigh

    fun getAdUnitMain() = adUnitMain

    fun getAdUnitMedium() = adUnitMedium

    fun getCountRetry() = countRetry

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAdsInterstitialFloorOptimizationModel) return false

        if (adUnitHigh != other.adUnitHigh) return false
        if (adUnitMedium != other.adUnitMedium) return false
        if (adUnitMain != other.adUnitMain) return false
        if (countRetry != other.countRetry) return false

        return true
    }

    override fun hashCode(): Int {
        var result = adUnitHigh.hashCode()
        result = 31 * result + adUnitMedium.hashCode()
        result = 31 * result + adUnitMain.hashCode()
        result = 31 * result + countRetry.hashCode()
        return result
    }

    override fun toString(): String {
        return "FAdsInterstitialFloorOptimizationModel(adUnitHigh=$adUnitHigh, adUnitMedium=$adUnitMedium, adUnitMain=$adUnitMain, countRetry=$countRetry)"
    }
}
