/*
 * Holds two preloading settings: an on/off switch, off by default, and a count defaulting to 2.
 */
package com.lanbezo.admobmediation.interstitial

data class FAdsAdMobPreloading(val isOn: Boolean = false, val countPreloading: Int = 2) {
    override fun toString(): String {
        return "FAdsAdMobPreloading(isOn=$isOn, countPreloading=$countPreloading)"
    }
}
