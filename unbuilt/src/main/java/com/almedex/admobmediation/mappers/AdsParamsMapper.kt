package com.almedex.admobmediation.mappers

import com.almedex.admobmediation.FAdsParams
import org.json.JSONObject

class AdsParamsMapper private constructor() {
    companion object TestOptionsParser {
        /**
         * Only the integer 1 means true. A missing key or a null object resets the flag to false,
         * so an earlier true never survives.
         */
        fun applyTestOptions(jso: JSONObject?, adsParams: FAdsParams) {
            if (jso != null) {
                if (jso.has("isTestFailToPlay")) {
                    // getInt throws JSONException when the value cannot be read as a number.
                    adsParams.setTestFailToPlay(jso.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setTestFailToPlay(false)
                }
                if (jso.has("isTestFailToShow")) {
                    adsParams.setTestFailToShow(jso.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setTestFailToShow(false)
                }
            } else {
                adsParams.setTestFailToPlay(false)
                adsParams.setTestFailToShow(false)
            }
        }

        /**
         * Reads the same keys as applyTestOptions, but writes them to the fallback setters
         * instead.
         */
        fun applyFallbackTestOptions(jso: JSONObject?, adsParams: FAdsParams) {
            if (jso != null) {
                if (jso.has("isTestFailToPlay")) {
                    adsParams.setFallbackTestFailToPlay(jso.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setFallbackTestFailToPlay(false)
                }
                if (jso.has("isTestFailToShow")) {
                    adsParams.setFallbackTestFailToShow(jso.getInt("isTestFailToShow") == 1)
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
