/*
 * Wraps one of a fixed set of error cases in a Google Mobile Ads AdError with a fixed domain
 * string, and can also give the same code and message as a LoadAdError.
 */
package com.almedex.admobmediation

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

class AdMobCustomError(private val customError: Errors) :
        AdError(customError.code, customError.message, "com.google.android.gms.ads") {

    /**
     * Passes this error in as the cause.
     */
    fun getLoadAdError() = LoadAdError(customError.code, customError.message, "com.google.android.gms.ads", this, null)

    fun getAdError(): AdError {
        return this
    }

    enum class Errors(val message: String, val code: Int) {
        AD_FAIL_TO_SHOW_INTER("Interstitial AD didn't appear after invoke show", 1090),
        AD_FAIL_TO_SHOW_REWARD("Rewarded AD didn't appear after invoke show", 1090),
        AD_FAIL_TO_PLAY_INTER("Interstitial AD didn't appear after invoke show", 1091),
        AD_FAIL_TO_PLAY_REWARD("Rewarded AD didn't appear after invoke show", 1091)
    }

}
