/*
 * Holds a list of waterfalls, each an ordered list of placement delay entries, plus a retry count;
 * equality compares the nested lists element by element.
 */
package models

class FAdsInterstitialCascadeModel(
    private val waterfalls: List<List<FAdsInterstitialPlacementsDelaysModel>>,
    private val retry: Int
) {
    fun getRetry() = retry

    fun getWaterfalls() = waterfalls


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAdsInterstitialCascadeModel) return false

        if (waterfalls != other.waterfalls) return false
        if (retry != other.retry) return false

        return true
    }

    override fun hashCode(): Int {
        var result = waterfalls.hashCode()
        // Example: empty waterfalls hash to 1, so with retry 2 the result is 31 * 1 + 2 = 33.
        result = 31 * result + retry
        return result
    }

    override fun toString(): String {
        return "FAdsInterstitialCascadeModel(waterfalls=$waterfalls, retry=$retry)"
    }
}
