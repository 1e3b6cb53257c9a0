package com.yandex.ads.ctv

import androidx.annotation.RestrictTo
import yads.d4

/**
 * Listener for loading InteractiveTile CTV ad events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CoreCtvAdLoadListener {
    /**
     * Called when ad is loaded successfully.
     *
     * @param ad Interactive-tile ad.
     */
    fun onAdLoaded(ad: CoreCtvInteractiveTileAd)

    /**
     * Called when ad failed to load.
     */
    fun onAdFailedToLoad(error: d4)
}
