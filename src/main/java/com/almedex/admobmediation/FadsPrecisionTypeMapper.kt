/*
 * Maps AdMob precision type integers and a local TIMEOUT code to lowercase labels; other values
 * give an empty string.
 */
package com.almedex.admobmediation

import com.google.android.gms.ads.AdValue

class FadsPrecisionTypeMapper private constructor() {
    companion object {
        internal const val TIMEOUT = 4

        fun transform(position: Int): String {
            return when (position) {
                AdValue.PrecisionType.UNKNOWN -> "unknown"
                AdValue.PrecisionType.ESTIMATED -> "estimated"
                AdValue.PrecisionType.PUBLISHER_PROVIDED -> "publisher_provided"
                AdValue.PrecisionType.PRECISE -> "precise"
                // Only reached when no AdValue constant above equals 4.
                TIMEOUT -> "timeout"
                else -> ""
            }
        }
    }
}
