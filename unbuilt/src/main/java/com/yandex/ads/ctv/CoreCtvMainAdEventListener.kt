package com.yandex.ads.ctv

import androidx.annotation.RestrictTo
import yads.jz2

/**
 * Has the same four callbacks as CoreCtvTileAdEventListener, but as a separate type, so main-ad
 * events stay apart from tile events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CoreCtvMainAdEventListener {
    /**
     * Called when ad is clicked.
     */
    fun onAdClicked()

    /**
     * Called when ad was dismissed
     */
    fun onAdDismissed()

    /**
     * Called when ad failed to show
     *
     * @param error details of error
     */
    fun onAdFailedToShow(error: jz2)

    /**
     * Called when ad was shown
     */
    fun onAdShown()
}
