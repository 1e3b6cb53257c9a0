/*
 * Rewarded video lifecycle callbacks from load to expiry. Failure callbacks carry a LogMessages
 * code, and the bidding callbacks are inherited with empty defaults.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogMessages

interface FadsRewardedVideoListener : CustomBiddingListener{

    fun onRewardedVideoLoadSuccess()
    fun onRewardedVideoLoadFailure(errorCode: LogMessages)
    fun onRewardedVideoStarted()
    fun onRewardedVideoPlaybackError(errorCode: LogMessages)
    fun onRewardedVideoClosed()
    fun onRewardedVideoCompleted()
    fun onRewardedVideoClicked()
    fun onRewardedExpired()
}
