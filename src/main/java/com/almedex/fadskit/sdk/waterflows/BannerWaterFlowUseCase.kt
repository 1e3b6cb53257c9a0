/*
 * Declares what a banner waterfall implementation exposes: it prepares bidding and reports
 * readiness through a Boolean callback, restarts the waterfall, toggles enablement and banner
 * size, manages loading and enabled listeners, and reads configured delays, timeouts and flags.
 */
package com.almedex.fadskit.sdk.waterflows

import com.almedex.fadskit.sdk.banner.FadsBannerSize
import com.almedex.fadskit.sdk.common.BannerEnabledStateListener
import com.almedex.fadskit.sdk.common.BannerLoadingStateListener
import com.almedex.fadskit.sdk.models.LineItemNetworksModel

interface BannerWaterFlowUseCase {

    /**
     * The nullable return lets an implementation report that no model matches the given id.
     */
    fun getModelByLineItemId(liidNetworkId: Int): LineItemNetworksModel?
    fun prepareBiddingBeforeStartWaterFlow(callbackBiddingReady: (isBiddingReady: Boolean) -> Unit)
    fun restartWaterFlow(isColdStart: Boolean)
    /**
     * Setter half of an overloaded pair; the no-argument needWaitEndOfLoading below reads the
     * value back.
     */
    fun needWaitEndOfLoading(isWait: Boolean)
    fun incrementBannerUserRequestId()
    fun fAdsKitBannerEnable(enable: Boolean)
    fun setUpBannerSize(size: FadsBannerSize)
    fun subscribeBannerLoadingState(listener: BannerLoadingStateListener)
    fun subscribeBannerEnabledState(listener: BannerEnabledStateListener)
    /**
     * Only loading-state listeners can be removed here; this interface has no matching unsubscribe
     * for enabled-state listeners.
     */
    fun unsubscribeBannerLoadingState(listener: BannerLoadingStateListener)
    fun currentWaterFlowState(): WaterFlowState
    fun sentCustomEventImpressionBanner(
        modelLineItem: LineItemNetworksModel?,
    )

    fun checkIsNeedSendRequestWithoutTimer(): Boolean

    fun sendFadsEvents()
    /** CONFIGS */
    fun getBannerDelayLoadMillis(): Long
    fun getBannerDelayShowMillis(): Long

    /** FLAGS */
    fun isFAdsKitBannerEnable(): Boolean
    fun isAccelerationEnabled(): Boolean

    /** STATES */
    fun needWaitEndOfLoading(): Boolean
    fun getBannerRequestTimeoutMillis(): Long
}
