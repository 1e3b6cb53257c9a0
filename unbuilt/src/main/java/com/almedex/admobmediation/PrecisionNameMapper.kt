/*
 * Maps integer precision codes to lowercase names for reporting, using the AdValue precision
 * constants plus an extra timeout code.
 */
package com.almedex.admobmediation

import com.google.android.gms.ads.AdValue

internal class PrecisionNameMapper private constructor() {

    companion object {
        /**
         * This is not private, so callers can pass it for timed-out requests; it must differ from
         * every AdValue precision constant, or an earlier branch would match first.
         */
        const val TIMEOUT_INDEX = 4

        private const val UNKNOWN = "unknown"
        private const val ESTIMATED = "estimated"
        private const val PUBLISHER_PROVIDED = "publisher_provided"
        private const val POST_IMPRESSION_PRECISION = "precise"
        private const val TIMEOUT = "timeout"

        // Precision codes 0..3 come from the ad value, TIMEOUT_INDEX marks a timed out request.
        fun toName(precision: Int) = when (precision) {
            AdValue.PrecisionType.UNKNOWN -> UNKNOWN
            AdValue.PrecisionType.ESTIMATED -> ESTIMATED
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> PUBLISHER_PROVIDED
            AdValue.PrecisionType.PRECISE -> POST_IMPRESSION_PRECISION
            // Codes outside these five, such as -1 or 5, yield an empty string rather than the
            // unknown name.
            TIMEOUT_INDEX -> TIMEOUT
            else -> ""
        }
    }
}
