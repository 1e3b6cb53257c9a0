/*
 * Pairs the main and tile parts of one interactive-tile CTV ad.
 */
package com.yandex.ads.ctv

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CoreCtvInteractiveTileAd {
    fun getMain(): CoreCtvMainAd
    fun getTile(): CoreCtvTileAd
}
