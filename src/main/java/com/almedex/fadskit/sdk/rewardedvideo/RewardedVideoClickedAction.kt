/*
 * Reports a click on the rewarded ad: publishes a CLICKED state through the observable manager and
 * logs it with the adapter's extras, doing nothing when the adapter has no service locator.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process clicked ad.
 */
internal class RewardedVideoClickedAction(
    private val adapter: FadsCustomEventRewardedAdapter
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {
            // No flag guards this, so repeated clicks each publish and log.
            observableManager().rewardedLoadingState = RewardedState(
                    biddingDataModel = null,
                    loadingState = RewardedLoadingState.CLICKED,
                    network = adapter.className
                )
            LogManager.log(
                LogMessages.REWARDED_STATE_CLICKED.text,
                adapter.className,
                adapter.localExtras.toString(),
                adapter.serverExtras.toString()
            )
        }
    }
}
