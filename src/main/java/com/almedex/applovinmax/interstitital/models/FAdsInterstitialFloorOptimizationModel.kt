/*
 * Groups three ad unit strings with a retry count that defaults to 3.
 */
package com.almedex.applovinmax.interstitital.models

data class FAdsInterstitialFloorOptimizationModel(
    val adUnitHigh: String = "",
    val adUnitMedium: String = "",
    val adUnitMain: String = "",
    val countRetry: Int = 3
)
