/*
 * Starts the impression flow for the rewarded ad: when the impression flag is still clear it sets
 * it, publishes a STARTED state with the ad's revenue and creative id, and logs the event with the
 * extras.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process started ad (start impression flow).
 * And put the state to STARTED if the ad hasn't been put to STARTED state before.
 */
internal class RewardedVideoStartedAction(
    private val adapter: FadsCustomEventRewardedAdapter
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {
            // Unlike the ready flag, no action here clears this one, so repeated start callbacks
            // publish nothing.
            if (!adapter.isImpressionReceived.get()) {
                adapter.isImpressionReceived.set(true)

                // Both values are null when the adapter holds no ad, and are then published as
                // null.
                val ad = adapter.customEventRewarded
                val revenue = ad?.revenue
                val adId = ad?.creativeId

                observableManager().rewardedLoadingState = RewardedState(
                        biddingDataModel = null,
                        loadingState = RewardedLoadingState.STARTED,
                        network = adapter.className,
                        realRevenueFromNetwork = revenue,
                        creativeIdFromNetwork = adId
                    )
                LogManager.log(
                    LogMessages.REWARDED_STATE_LOADING_READY.text,
                    adapter.className,
                    adapter.localExtras.toString(),
                    adapter.serverExtras.toString()
                )
            }
        }
    }
}
