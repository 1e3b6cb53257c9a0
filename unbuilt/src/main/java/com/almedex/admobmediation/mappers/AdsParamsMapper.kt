/*
 * Copies the fail-to-play and fail-to-show test switches from an optional JSON object into
 * FAdsParams, through either the regular or the fallback setters. The private constructor means
 * only the companion functions are usable.
 */
package com.almedex.admobmediation.mappers

import com.almedex.admobmediation.FAdsParams
import org.json.JSONObject

class AdsParamsMapper private constructor() {
    companion object TestOptionsParser {
        /**
         * A switch is true only when its key exists and holds the integer 1. A missing key, any
         * other number or a null object writes false, so no earlier value survives. For
         * {"isTestFailToPlay":1}, fail-to-play becomes true and fail-to-show false.
         */
        fun applyTestOptions(testOptions: JSONObject?, adsParams: FAdsParams) {
            if (testOptions != null) {
                if (testOptions.has("isTestFailToPlay")) {
                    // getInt throws JSONException when the value can't be read as a number.
                    adsParams.setTestFailToPlay(testOptions.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setTestFailToPlay(false)
                }
                if (testOptions.has("isTestFailToShow")) {
                    adsParams.setTestFailToShow(testOptions.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setTestFailToShow(false)
                }
            } else {
                adsParams.setTestFailToPlay(false)
                adsParams.setTestFailToShow(false)
            }
        }

        /**
         * Uses the same keys and rules as applyTestOptions but writes the fallback setters.
         */
        fun applyFallbackTestOptions(testOptions: JSONObject?, adsParams: FAdsParams) {
            if (testOptions != null) {
                if (testOptions.has("isTestFailToPlay")) {
                    adsParams.setFallbackTestFailToPlay(testOptions.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setFallbackTestFailToPlay(false)
                }
                if (testOptions.has("isTestFailToShow")) {
                    adsParams.setFallbackTestFailToShow(testOptions.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setFallbackTestFailToShow(false)
                }
            } else {
                adsParams.setFallbackTestFailToPlay(false)
                adsParams.setFallbackTestFailToShow(false)
            }
        }
    }
}
