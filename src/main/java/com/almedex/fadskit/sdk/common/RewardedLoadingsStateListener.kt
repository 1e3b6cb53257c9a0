/*
 * Receives every RewardedState assigned to ObservableManager.rewardedLoadingState, including
 * repeated values.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.models.RewardedState

interface RewardedLoadingsStateListener {
    fun onRewardedState(state: RewardedState)
}
