/*
 * Declares the control surface of a rewarded waterfall, which mirrors the interstitial one: start
 * and prepare, enable, show, timers, listener subscription, and queries for ready, visible,
 * clicked and enabled state.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.common.RewardedEnabledStateListener

interface RewardedWaterFlow {
    fun startWaterFlow()
    fun fAdsKitRewardedEnable(enable: Boolean)
    fun showRewardedVideo()
    fun needSendRequestWithoutTimer(): Boolean
    fun startTimerIfCallbackClosedDoNotReceived()
    fun isReadyStateSkipByRewarded(): Boolean
    fun isRewardedReady(): Boolean
    fun isRewardedShowClicked(): Boolean
    fun isRewardedVideoVisible(): Boolean
    fun isFAdsKitRewardedEnable(): Boolean
    fun prepareWaterFlowRewarded(callbackIsWaterFlowReady: (isWaterFlowReady: Boolean) -> Unit)
    fun subscribeRewardedLoadingState()
    fun subscribeRewardedEnabledState()
    /**
     * This overload takes an external listener, while the no-argument form above takes none.
     */
    fun subscribeRewardedEnabledState(listener: RewardedEnabledStateListener)
    fun unsubscribeRewardedLoadingState()
    fun unsubscribeRewardedState()
    fun currentWaterFlowState(): WaterFlowState
    fun startWaterFlowRewarded()
    fun stopTimerCheckIsRealImpressionReceived()
}
