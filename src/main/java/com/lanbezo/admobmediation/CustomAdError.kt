/*
 * Wraps an ErrorCode in an AdMob AdError under the SDK's domain string, so show and play failures
 * report like SDK errors.
 */
package com.lanbezo.admobmediation

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

class CustomAdError(private val errorCode: ErrorCode) : AdError(errorCode.code, errorCode.message, "com.google.android.gms.ads") {

    /**
     * Builds a LoadAdError with the same code and message, this error as cause and no response
     * info.
     */
    fun toLoadAdError(): LoadAdError {
        return LoadAdError(errorCode.code, errorCode.message, "com.google.android.gms.ads", this, null)
    }

    fun toAdError(): AdError {
        return this
    }

    /**
     * Code 1090 marks show failures and 1091 play failures for both ad types; the message names
     * the type.
     */
    enum class ErrorCode(val message: String, val code: Int) {
        AD_FAIL_TO_SHOW_INTER("Interstitial AD didn't appear after invoke show", Integer.valueOf(1090).toInt()),
        AD_FAIL_TO_SHOW_REWARD("Rewarded AD didn't appear after invoke show", Integer.valueOf(1090).toInt()),
        AD_FAIL_TO_PLAY_INTER("Interstitial AD didn't appear after invoke show", Integer.valueOf(1091).toInt()),
        AD_FAIL_TO_PLAY_REWARD("Rewarded AD didn't appear after invoke show", Integer.valueOf(1091).toInt())
    }
}
