package com.almedex.fadskit.sdk.models

/**
 * Defaults: a single failure delay of 10000 and a bid wait of 5000.
 */
data class RewardedFads(
    val delayFailed: ArrayList<Float> = arrayListOf(
        10000f
    ),
    val waitBids: Float = 5000f
)
