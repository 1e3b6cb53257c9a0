package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process failed bidding ad.
 * Put the state to BIDDING with the error message if onBiddingError has not been processed before.
 *
 * @param adapter ad adapter instance
 * @param messages log message
 */
internal class BiddingErrorAction(
    private val adapter: FadsCustomEventRewardedAdapter,
    private val messages: LogMessages
) : () -> Unit {

    override fun invoke() {
        // Without a service locator nothing happens and the flag stays clear, so a later call can
        // still report the error.
        adapter.fadsKitServiceLocator?.apply {
            if (!adapter.isRewardBiddingError.get()) {
                // Set before publishing, so only the first error reaches observers; the loaded
                // flag is not checked here.
                adapter.isRewardBiddingError.set(true)
                observableManager().rewardedLoadingState = RewardedState(
                        biddingDataModel = null,
                        loadingState = RewardedLoadingState.BIDDING,
                        network = adapter.className,
                        error = messages
                    )
            }
        }
    }
}
