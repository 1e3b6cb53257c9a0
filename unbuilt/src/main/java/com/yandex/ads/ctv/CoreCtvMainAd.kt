/*
 * Main part of an interactive-tile CTV ad; its event listener may be null.
 */
package com.yandex.ads.ctv

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CoreCtvMainAd {
    fun setAdEventListener(ctvAdEventListener: CoreCtvMainAdEventListener?)
}
