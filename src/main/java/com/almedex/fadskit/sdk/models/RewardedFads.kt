/*
 * Rewarded timing settings: delayFailed starts as a one-element list holding the default, and
 * waitBids has its own default.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.keys.KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_WAIT_BIDS_DEFAULT

data class RewardedFads(
    val delayFailed: ArrayList<Float> = arrayListOf(
        KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT
    ),
    val waitBids: Float = KEY_WAIT_BIDS_DEFAULT
)
