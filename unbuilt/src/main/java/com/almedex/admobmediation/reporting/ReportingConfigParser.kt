/*
 * Reads the step and threshold for the LTV, LTV_2 and ADJUST reporting types out of configuration
 * JSON and stores them in FAdsParams. parseConfig handles the types in that fixed order. For each
 * type, findReportingJson picks its object, then parseThreshold and parseStep read its numbers,
 * and at the end all six values are logged. A threshold also switches on that type's enabled flag.
 * A missing key leaves the current value untouched and is only logged.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import org.json.JSONObject

/**
 * The private constructor leaves the companion's parseConfig as the only entry point.
 */
class ReportingConfigParser private constructor() {

    /**
     * The type chooses both the JSON object name and which FAdsParams setters are called.
     */
    private enum class ReportingType {
        LTV, LTV_2, ADJUST
    }

    companion object {

        /**
         * One try block covers all three types. An exception while reading LTV_2 therefore leaves
         * ADJUST unparsed and skips the summary logs, while the LTV values already set remain.
         */
        fun parseConfig(configAndroid: JSONObject, fullJsonObject: JSONObject, fAdsParams: FAdsParams) {
            try {
                ReportingType.LTV.let {
                    val ltvReportingJson = findReportingJson(configAndroid, fullJsonObject, it)
                    parseThreshold(ltvReportingJson, it, fAdsParams)
                    parseStep(ltvReportingJson, it, fAdsParams)
                }

                ReportingType.LTV_2.let {
                    val ltvReportingJson = findReportingJson(configAndroid, fullJsonObject, it)
                    parseThreshold(ltvReportingJson, it, fAdsParams)
                    parseStep(ltvReportingJson, it, fAdsParams)
                }

                ReportingType.ADJUST.let {
                    val ltvReportingJson = findReportingJson(configAndroid, fullJsonObject, it)
                    parseThreshold(ltvReportingJson, it, fAdsParams)
                    parseStep(ltvReportingJson, it, fAdsParams)
                }

                FAdsUtils.logDebug("Fads params, ltv threshold value is: ${fAdsParams.getLtvThreshold()}")
                FAdsUtils.logDebug("Fads params, ltv step value is: ${fAdsParams.getLtvStep()}")
                FAdsUtils.logDebug("Fads params, ltv_2 threshold value is: ${fAdsParams.getLtv2Threshold()}")
                FAdsUtils.logDebug("Fads params, ltv_2 step value is: ${fAdsParams.getLtv2Step()}")
                FAdsUtils.logDebug("Fads params, adjust threshold value is: ${fAdsParams.getAdjustThreshold()}")
                FAdsUtils.logDebug("Fads params, adjust step value is: ${fAdsParams.getAdjustStep()}")
            } catch (error: Exception) {
                FAdsUtils.logDebug("Fads params, step/threshold error: ${error.localizedMessage}")
            }
        }

        private fun findReportingJson(
            configJson: JSONObject,
            fullJson: JSONObject,
            type: ReportingType
        ): JSONObject {
            val objName =
                when (type) {
                    ReportingType.LTV -> {
                        "ltv_reporting"
                    }
                    ReportingType.ADJUST -> {
                        "adjustReporting"
                    }
                    ReportingType.LTV_2 -> {
                        "ltv_reporting_2"
                    }
                }
            // configJson wins over fullJson when both hold the object. If neither does, an empty
            // object is returned, so has() is false and the parsers only log. getJSONObject throws
            // if the key holds something other than an object, and parseConfig catches that.
            return if (configJson.has(objName)) {
                configJson.getJSONObject(objName)
            } else if (fullJson.has(objName)) {
                fullJson.getJSONObject(objName)
            } else {
                JSONObject("{}")
            }
        }

        private fun parseThreshold(
            json: JSONObject,
            type: ReportingType,
            fAdsParams: FAdsParams
        ) {
            if (json.has("threshold")) {
                // optDouble returns the NEGATIVE_INFINITY fallback when the value can't be read as
                // a number; an integer passes this check too, so {"threshold": 2} stores 2.0.
                if (json.optDouble("threshold", Double.NEGATIVE_INFINITY) != Double.NEGATIVE_INFINITY) {
                    when (type) {
                        ReportingType.LTV -> {
                            fAdsParams.setLtvThreshold(json.optDouble("threshold", Double.NEGATIVE_INFINITY))
                        }
                        ReportingType.ADJUST -> {
                            fAdsParams.setAdjustThreshold(json.optDouble("threshold", Double.NEGATIVE_INFINITY))
                        }
                        ReportingType.LTV_2 -> {
                            fAdsParams.setLtv2Threshold(json.optDouble("threshold", Double.NEGATIVE_INFINITY))
                        }
                    }
                } else {
                    // This fallback runs only when optDouble gave the sentinel. getLong either
                    // yields a number, converted to Double, or throws a JSONException that ends
                    // the whole parse in parseConfig.
                    when (type) {
                        ReportingType.LTV -> {
                            fAdsParams.setLtvThreshold(json.getLong("threshold").toDouble())
                        }
                        ReportingType.ADJUST -> {
                            fAdsParams.setAdjustThreshold(json.getLong("threshold").toDouble())
                        }
                        ReportingType.LTV_2 -> {
                            fAdsParams.setLtv2Threshold(json.getLong("threshold").toDouble())
                        }
                    }
                }
                // Enabling depends only on the threshold key being present and on reaching this
                // point without an exception; the step plays no part in it.
                when (type) {
                    ReportingType.LTV -> {
                        fAdsParams.setLtvEnabled(true)
                    }
                    ReportingType.ADJUST -> {
                        fAdsParams.setAdjustEnabled(true)
                    }
                    ReportingType.LTV_2 -> {
                        fAdsParams.setLtv2Enabled(true)
                    }
                }
            } else {
                // Without a threshold, the type's enabled flag and threshold in FAdsParams keep
                // whatever they held before.
                FAdsUtils.logDebug("Fads params, threshold value is empty for ${type.name}")
            }
        }

        private fun parseStep(
            json: JSONObject,
            type: ReportingType,
            fAdsParams: FAdsParams
        ) {
            // ПАРСИНГ ШАГА
            if (json.has("step")) {
                // This uses the same sentinel check as parseThreshold, but a step never changes an
                // enabled flag.
                if (json.optDouble("step", Double.NEGATIVE_INFINITY) != Double.NEGATIVE_INFINITY) {
                    when (type) {
                        ReportingType.LTV -> {
                            fAdsParams.setLtvStep(json.optDouble("step", Double.NEGATIVE_INFINITY))
                        }
                        ReportingType.ADJUST -> {
                            fAdsParams.setAdjustStep(json.optDouble("step", Double.NEGATIVE_INFINITY))
                        }
                        ReportingType.LTV_2 -> {
                            fAdsParams.setLtv2Step(json.optDouble("step", Double.NEGATIVE_INFINITY))
                        }
                    }
                } else {
                    when (type) {
                        ReportingType.LTV -> {
                            fAdsParams.setLtvStep(json.getLong("step").toDouble())
                        }
                        ReportingType.ADJUST -> {
                            fAdsParams.setAdjustStep(json.getLong("step").toDouble())
                        }
                        ReportingType.LTV_2 -> {
                            fAdsParams.setLtv2Step(json.getLong("step").toDouble())
                        }
                    }
                }
            } else {
                // A missing step leaves the previous FAdsParams step unchanged.
                FAdsUtils.logDebug("Fads params, step value is empty for ${type.name}")
            }
        }
    }
}
