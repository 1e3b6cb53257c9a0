package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process failed ad.
 * Put the state to FAILED if the ad wasn't in LOADED state and has not processed onLoadFailure before
 *
 * @param adapter ad adapter instance
 * @param errorCode log message
 */
internal class RewardedVideoLoadFailureAction(
    private val adapter: FadsCustomEventRewardedAdapter,
    private val errorCode: LogMessages
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {
            // Ignored once the ad is ready or a failure was already reported; after a playback
            // error clears readiness, a failure can still be reported if none came before.
            if (!adapter.isVideoFailed.get() && !adapter.isVideoReady.get()) {
                // This flag also blocks any later playback error from being published.
                adapter.isVideoFailed.set(true)
                observableManager().rewardedLoadingState = RewardedState(
                        biddingDataModel = null,
                        loadingState = RewardedLoadingState.FAILED,
                        network = adapter.className,
                        error = errorCode
                    )
                // The message text goes to the log, while the LogMessages value itself travels in
                // the state.
                LogManager.log(
                    LogMessages.REWARDED_REQUEST_ERROR.text,
                    adapter.className,
                    adapter.localExtras.toString(),
                    adapter.serverExtras.toString(),
                    errorCode.text
                )
            }
        }
    }
}
