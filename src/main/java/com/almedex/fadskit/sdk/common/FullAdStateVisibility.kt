package com.almedex.fadskit.sdk.common

/**
 * Interface receiving FullAd view visibility updates
 */
interface FullAdStateVisibility {

    /**
     * Triggered when fullAd is moved to foreground
     * Triggered when fullAd is moved to background.
     */
    fun onVisibilityChanged(isVisible: Boolean)

}
