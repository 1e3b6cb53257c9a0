/*
 * Carries banner settings: delayFailed defaults to a one-element list and waitBids to a shared key
 * constant.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.keys.KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_WAIT_BIDS_DEFAULT

data class BannerFads(
    val delayFailed: ArrayList<Float> = arrayListOf(KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT),
    val waitBids: Float = KEY_WAIT_BIDS_DEFAULT
)
