package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process bidding ad.
 * Put the state to BIDDING with the bidding data if onBiddingLoaded has not been processed before.
 *
 * @param adapter ad adapter instance
 * @param model bidding data
 */
internal class BiddingLoadedAction(
    private val adapter: FadsCustomEventRewardedAdapter,
    private val model: BiddingDataModel
) : () -> Unit {

    override fun invoke() {
        // Without a service locator the flag stays clear and this model is discarded.
        adapter.fadsKitServiceLocator?.apply {
            // Only the first loaded callback publishes BIDDING; models from later calls are
            // dropped.
            if (!adapter.isRewardBiddingLoaded.get()) {
                adapter.isRewardBiddingLoaded.set(true)
                observableManager().rewardedLoadingState = RewardedState(
                        biddingDataModel = model,
                        loadingState = RewardedLoadingState.BIDDING,
                        network = adapter.className
                    )
            }
        }
    }
}
