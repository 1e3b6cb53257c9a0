/*
 * Maps AdValue precision codes, plus a separate timeout code, to lowercase names.
 */
package com.almedex.admobmediation

import com.google.android.gms.ads.AdValue

internal class FAdsPrecisionMapper private constructor() {

    companion object {
        const val TIMEOUT_CODE = 4

        /**
         * Any code without a case, such as 5, yields an empty string rather than an error.
         */
        fun toName(code: Int): String = when (code) {
            AdValue.PrecisionType.UNKNOWN -> "unknown"
            AdValue.PrecisionType.ESTIMATED -> "estimated"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "publisher_provided"
            AdValue.PrecisionType.PRECISE -> "precise"
            TIMEOUT_CODE -> "timeout"
            else -> ""
        }
    }
}
