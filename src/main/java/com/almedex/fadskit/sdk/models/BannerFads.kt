package com.almedex.fadskit.sdk.models

/**
 * Every instance gets its own new list, so changing one does not affect others.
 */
data class BannerFads(
    val delayFailed: ArrayList<Float> = arrayListOf(10000.0f),
    val waitBids: Float = 5000.0f
)
