/*
 * Reports completion of the rewarded ad: publishes a COMPLETED state through the observable
 * manager and logs it with the adapter's extras, or does nothing without a service locator.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process completed ad.
 */
internal class RewardedVideoCompletedAction(
    private val adapter: FadsCustomEventRewardedAdapter
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {
            // No flag is read or set, so each call publishes again and the ready flag keeps its
            // value.
            observableManager().rewardedLoadingState = RewardedState(
                    biddingDataModel = null,
                    loadingState = RewardedLoadingState.COMPLETED,
                    network = adapter.className
                )
            LogManager.log(
                LogMessages.REWARDED_STATE_COMPLETED.text,
                adapter.className,
                adapter.localExtras.toString(),
                adapter.serverExtras.toString()
            )
        }
    }
}
