/*
 * Declares the two bidding result callbacks with empty default bodies, so implementers override
 * only the ones they need.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel

/**
 * Колбэки результата биддинга.
 */
interface CustomBiddingListener {
    fun onBiddingError(messages: LogMessages, reason: String? = null) {}
    fun onBiddingLoaded(biddingDataModel: BiddingDataModel?) {}
}
