/*
 * Main-thread loader built from a Context. loadAd takes request data, main and tile sizes, and a
 * CoreCtvAdLoadListener for a loaded ad or an error.
 */
package com.yandex.ads.ctv

import android.content.Context
import androidx.annotation.MainThread
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
@MainThread
class CoreCtvAdLoader(
    private val context: Context
) {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun loadAd(
        data: CtvAdRequestData,
        mainAdSize: CoreCtvFormatAdSize,
        tileSize: CoreCtvFormatAdSize,
        listener: CoreCtvAdLoadListener,
    ) {
    }
}
