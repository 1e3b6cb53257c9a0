/*
 * Reports an uncaught throwable as an internal show error. For non-banner shows, it then clears
 * the shared flag marking a fullscreen ad as showing.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.UnityAds
import com.unity3d.ads.core.extensions.getShortenedStackTrace

internal class UncaughtErrorHandler(
    private val reportShowError: suspend (String, UnityAds.UnityAdsShowError, String, Int?, String) -> Unit,
    private val isBanner: Boolean
) {
    suspend operator fun invoke(error: Throwable) {
        reportShowError(
            "uncaught_exception",
            UnityAds.UnityAdsShowError.INTERNAL_ERROR,
            "Internal error",
            null,
            error.getShortenedStackTrace()
        )

        // Banners leave the flag untouched, and it is cleared only after the report returns, so a
        // throwing report skips it.
        if(!isBanner) {
            LegacyShowUseCase.isFullscreenAdShowing = false
        }
    }
}
