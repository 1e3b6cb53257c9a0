/*
 * Holds a from and to pair of strings with a delay, compared field by field.
 */
package models

class FAdsInterstitialPlacementsDelaysModel(private val from: String, private val to: String, private val delay: Long) {

    fun getDelay() = delay

    fun getFrom() = from

    fun getTo() = to

    override fun equals(other: Any?): Boolean {
        // Direction matters: a to b and b to a are unequal, and since the hash starts from from
        // and then mixes in to, they usually hash differently too.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FAdsInterstitialPlacementsDelaysModel

        if (from != other.from) return false
        if (to != other.to) return false
        if (delay != other.delay) return false

        return true
    }

    override fun hashCode(): Int {
        var result = from.hashCode()
        result = 31 * result + to.hashCode()
        result = 31 * result + delay.hashCode()
        return result
    }

    override fun toString(): String {
        return "FAdsInterstitialPlacementsDelaysModel(from=$from, to=$to, delay=$delay)"
    }
}
