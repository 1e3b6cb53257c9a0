/*
 * Wraps AdEvent as an error event whose severity is always ERROR and priority always HIGH.
 */
package com.chartboost.sdk.impl

import com.chartboost.sdk.Mediation

class AdError(
    name: ErrorType,
    message: String,
    adType: String = "",
    location: String = "",
    mediation: Mediation? = null
) : AdEvent(
    type = name,
    message = message,
    adType = adType,
    location = location,
    mediation = mediation,
    severity = Severity.ERROR,
    priority = Priority.HIGH
) {
    companion object Factory {
        /**
         * Builds an error with an empty adType and location and no mediation.
         */
        @JvmStatic
        fun create(name: ErrorType, message: String) = AdError(name, message)
    }
}
