/*
 * Holds a pair of strings, from and to, with a Long delay. Instances compare equal only when all
 * three fields match.
 */
package com.almedex.applovinmax.interstitital.models

data class FAdsInterstitialPlacementsDelaysModel(
    val from: String,
    val to: String,
    val delay: Long
) {
    // Equality requires the exact same class, not a subtype.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FAdsInterstitialPlacementsDelaysModel
        if (from != other.from) return false
        if (to != other.to) return false
        return delay == other.delay
    }

    /**
     * Combines from, to and delay in that order, multiplying by 31 at each step. Equal instances
     * therefore always get equal hash codes, which equals relies on.
     */
    override fun hashCode(): Int {
        var result = from.hashCode()
        result = 31 * result + to.hashCode()
        result = 31 * result + delay.hashCode()
        return result
    }
}
