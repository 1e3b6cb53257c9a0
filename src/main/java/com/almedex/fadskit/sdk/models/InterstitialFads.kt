package com.almedex.fadskit.sdk.models

/**
 * Each instance built with defaults gets its own delayFailed list, but copy() shares it.
 */
data class InterstitialFads(
    val delayFailed: ArrayList<Float> = arrayListOf(10000F),
    val waitBids: Float = 5000F
)
