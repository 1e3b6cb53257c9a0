/*
 * Lists the load, playback and bidding states of a rewarded ad, with NONE as its own value.
 */
package com.almedex.fadskit.sdk.rewardedvideo

enum class RewardedLoadingState {
    LOADED, FAILED, TIMER_FAILED, STARTED, PLAY_ERROR, CLICKED, EXPIRED, CLOSED, COMPLETED, NONE, BIDDING
}
