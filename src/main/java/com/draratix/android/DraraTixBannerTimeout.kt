/*
 * Timed cleanup launched from onAdLoaded: after ten minutes it destroys a banner view that AdMob
 * never requested.
 */
package com.draratix.android

import android.util.Log
import com.draratix.android.sdk.banner.DraraTixBannerView
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

internal suspend fun DraraTixCustomEventBanner.destroyUnrequestedBanner(
    ad: DraraTixBannerView,
) {
    // delay can be cancelled, so cancelling attachJob before the ten minutes pass skips the
    // destroy.
    delay(10.minutes.inWholeMilliseconds)
    Log.d("DraraTixBanner", "Banner not requested within 10m.  Destroying")
    ad.destroy()
    attachJob = null
}
