/*
 * Handles the closing of the rewarded ad: clears the ready flag, publishes a CLOSED state through
 * the observable manager and logs it with the adapter's extras. Without a service locator nothing
 * runs.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process closed ad.
 * Marks the video as not ready and puts the state to CLOSED.
 */
internal class RewardedVideoClosedAction(
    private val adapter: FadsCustomEventRewardedAdapter
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {
            // With the flag false, a later load success can report LOADED again and a playback
            // error is ignored.
            adapter.isVideoReady.set(false)
            observableManager().rewardedLoadingState = RewardedState(
                    biddingDataModel = null,
                    loadingState = RewardedLoadingState.CLOSED,
                    network = adapter.className
                )
            LogManager.log(
                LogMessages.REWARDED_STATE_CLOSED.text,
                adapter.className,
                adapter.localExtras.toString(),
                adapter.serverExtras.toString()
            )
        }
    }
}
