package com.yandex.ads.ctv

import androidx.annotation.RestrictTo
import yads.jz2

/**
 * Mirrors CoreCtvMainAdEventListener method for method; the separate type lets tile events be told
 * apart from main ones.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CoreCtvTileAdEventListener {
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
