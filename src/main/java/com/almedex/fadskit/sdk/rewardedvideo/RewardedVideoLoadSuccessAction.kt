/*
 * Reports a successful load of the rewarded ad: sets the ready flag, publishes a LOADED state with
 * the ad's revenue and creative id, and logs both with the extras.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process loaded ad.
 * Put the state to LOADED if the ad hasn't been put to LOADED state before.
 */
internal class RewardedVideoLoadSuccessAction(
    private val adapter: FadsCustomEventRewardedAdapter
) : () -> Unit {

    override fun invoke() {
        val ad = adapter.customEventRewarded
        // Both are null when the adapter holds no ad, and the null values are still published and
        // logged.
        val revenue = ad?.revenue
        val adId = ad?.creativeId

        adapter.fadsKitServiceLocator?.apply {
            // Duplicate success callbacks are dropped: a second call sees the flag set and does
            // nothing until a close, expiry or playback error clears it.
            if (!adapter.isVideoReady.get()) {
                adapter.isVideoReady.set(true)
                observableManager().rewardedLoadingState = RewardedState(
                        biddingDataModel = null,
                        loadingState = RewardedLoadingState.LOADED,
                        network = adapter.className,
                        realRevenueFromNetwork = revenue,
                        creativeIdFromNetwork = adId
                    )
                LogManager.log(
                    LogMessages.REWARDED_REQUEST_SUCCESS.text,
                    adapter.className,
                    revenue,
                    adId,
                    adapter.localExtras.toString(),
                    adapter.serverExtras.toString()
                )
            }
        }
    }
}
