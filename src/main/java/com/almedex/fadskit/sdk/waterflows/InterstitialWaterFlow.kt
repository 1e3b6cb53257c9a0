/*
 * Declares the control surface of an interstitial waterfall: starting and preparing it, enabling
 * it, showing the ad, managing timers and listeners, and querying loaded, visible, clicked and
 * enabled state.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.common.InterstitialEnabledStateListener

interface InterstitialWaterFlow {
    fun startWaterFlow()
    fun fAdsKitInterstitialEnable(enable: Boolean)
    fun showInterstitial()
    fun needSendRequestWithoutTimer(): Boolean
    fun startTimerIfCallbackClosedDoNotReceived()
    fun isReadyStateSkipByDelay(): Boolean
    fun isInterstitialLoaded(): Boolean
    fun isInterstitialShowClicked(): Boolean
    fun isInterstitialVisible(): Boolean
    fun isFAdsKitInterstitialEnable(): Boolean
    fun prepareWaterFlowInterstitial(callbackIsWaterFlowReady: (isWaterFlowReady: Boolean) -> Unit)
    fun subscribeInterstitialLoadingState()
    fun subscribeInterstitialEnabledState()
    /**
     * This overload takes an external listener, while the no-argument form above takes none.
     */
    fun subscribeInterstitialEnabledState(listener: InterstitialEnabledStateListener)
    fun unsubscribeInterstitialLoadingState()
    fun unsubscribeInterstitialState()
    fun currentWaterFlowState(): WaterFlowState
    fun startWaterFlowInterstitial()
    fun stopTimerCheckIsRealImpressionReceived()
}
