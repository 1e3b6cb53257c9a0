/*
 * Wraps fixed error types as Google Mobile Ads AdError objects so that show and playback failures
 * can reach callbacks expecting AdError or LoadAdError, with the ads SDK package as the error
 * domain.
 */
package com.almedex.admobmediation

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

internal class CustomAdError(private val customError: CustomAdErrorType) : AdError(
    customError.code, customError.message, "com.google.android.gms.ads"
) {

    fun asAdError(): AdError = this
    /**
     * The wrapper itself becomes the cause, and the response info stays null.
     */
    fun toLoadAdError(): LoadAdError = LoadAdError(
        customError.code, customError.message, "com.google.android.gms.ads", this, null
    )

    internal enum class CustomAdErrorType(val message: String, val code: Int) {
        AD_FAIL_TO_SHOW_INTER("Interstitial AD didn't appear after invoke show", 1090),
        AD_FAIL_TO_SHOW_REWARD("Rewarded AD didn't appear after invoke show", 1090),
        AD_FAIL_TO_PLAY_INTER("Interstitial AD didn't appear after invoke show", 1091),
        AD_FAIL_TO_PLAY_REWARD("Rewarded AD didn't appear after invoke show", 1091)
    }
}
