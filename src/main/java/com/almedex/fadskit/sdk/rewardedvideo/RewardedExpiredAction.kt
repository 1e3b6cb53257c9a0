/*
 * Handles an ad expiry for the adapter's rewarded ad: it clears the ready flag, publishes an
 * EXPIRED state through the observable manager and logs the event with the adapter's extras. If
 * the adapter has no service locator, nothing happens, not even the flag reset.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process expired ad.
 * Marks the video as not ready and puts the state to EXPIRED.
 */
internal class RewardedExpiredAction(
    private val adapter: FadsCustomEventRewardedAdapter
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {
            // Clearing this flag lets a later load success publish LOADED again.
            adapter.isVideoReady.set(false)
            observableManager()
                .rewardedLoadingState = RewardedState(
                        biddingDataModel = null,
                        loadingState = RewardedLoadingState.EXPIRED,
                        network = adapter.className
                    )
            LogManager.log(
                LogMessages.AD_IS_EXPIRED.text,
                adapter.className,
                adapter.localExtras.toString(),
                adapter.serverExtras.toString()
            )
        }
    }
}
