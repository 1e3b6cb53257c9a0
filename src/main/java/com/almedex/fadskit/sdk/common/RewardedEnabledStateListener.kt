/*
 * ObservableManager calls this with the new rewarded enabled flag whenever the flag changes.
 */
package com.almedex.fadskit.sdk.common

interface RewardedEnabledStateListener  {
    fun onRewardedEnabled(isEnabled: Boolean)
}
