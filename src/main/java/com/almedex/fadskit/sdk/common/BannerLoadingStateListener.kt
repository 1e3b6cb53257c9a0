/*
 * Callback contract that hands an implementer a BannerState value each time it is invoked.
 */
package com.almedex.fadskit.sdk.common

import com.almedex.fadskit.sdk.models.BannerState

interface BannerLoadingStateListener {
    fun onBannerState(state: BannerState)
}
