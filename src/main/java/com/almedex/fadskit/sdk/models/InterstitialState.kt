/*
 * Holds an interstitial snapshot with its bidding data, loading state, network, error, revenue and
 * creative id; vals mean updates go through copy.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.logs.LogMessages

/**
 * Defaults mean nothing has loaded yet: NONE state, empty network name and every nullable field
 * null.
 */
data class InterstitialState(
    val biddingDataModel: BiddingDataModel? = null,
    val loadingState: InterstitialLoadingState = InterstitialLoadingState.NONE,
    val network: String = "",
    val error: LogMessages? = null,
    val realRevenueFromNetwork: String? = null,
    val creativeIdFromNetwork: String? = null
)
