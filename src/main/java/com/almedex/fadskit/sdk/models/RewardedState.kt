/*
 * Immutable snapshot of one rewarded ad: bid data, loading state, network name, an error, and the
 * revenue and creative ID strings the network reports; every field has a default.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.rewardedvideo.RewardedLoadingState

data class RewardedState(
    val biddingDataModel: BiddingDataModel? = null,
    val loadingState: RewardedLoadingState = RewardedLoadingState.NONE,
    val network: String = "",
    val error: LogMessages? = null,
    val realRevenueFromNetwork: String? = null,
    val creativeIdFromNetwork: String? = null
)
