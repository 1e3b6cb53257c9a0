package com.almedex.fadskit.sdk.rewardedvideo

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.RewardedState

/**
 * Action: process playback error ad.
 * Put the state to PLAY_ERROR if the ad is ready and has not failed to load before
 *
 * @param adapter ad adapter instance
 * @param errorCode log message
 */
internal class RewardedVideoPlaybackErrorAction(
    private val adapter: FadsCustomEventRewardedAdapter,
    private val errorCode: LogMessages
) : () -> Unit {

    override fun invoke() {
        adapter.fadsKitServiceLocator?.apply {

            // Only an ad that loaded and never reported a load failure can report a playback
            // error.
            if (!adapter.isVideoFailed.get() && adapter.isVideoReady.get()) {
                // Clearing readiness means repeated playback errors publish once, and a later load
                // success can publish LOADED anew.
                adapter.isVideoReady.set(false)
                observableManager().rewardedLoadingState = RewardedState(
                        biddingDataModel = null,
                        loadingState = RewardedLoadingState.PLAY_ERROR,
                        network = adapter.className,
                        error = errorCode
                    )
                LogManager.log(
                    LogMessages.REWARDED_STATE_LOADING_ERROR.text,
                    adapter.className,
                    adapter.localExtras.toString(),
                    adapter.serverExtras.toString(),
                    errorCode.text
                )
            }
        }
    }
}
