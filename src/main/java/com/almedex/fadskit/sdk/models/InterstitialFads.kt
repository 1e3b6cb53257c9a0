/*
 * Holds a list of delayFailed values and a waitBids value, defaulting to constants from the keys
 * package.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.keys.KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_WAIT_BIDS_DEFAULT

/**
 * The default delayFailed list has exactly one element.
 */
data class InterstitialFads(
    val delayFailed: ArrayList<Float> = arrayListOf(KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT),
    val waitBids: Float = KEY_WAIT_BIDS_DEFAULT
)
