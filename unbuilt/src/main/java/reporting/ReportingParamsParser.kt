/*
 * Reads the step and threshold for the LTV, LTV_2 and Adjust reports from JSON and writes them
 * into the FAdsParams fields that the three reporters read back. For each type, applyAdsParams
 * picks a config block with selectConfig, applies the threshold before the step and, after the
 * loop, logs all six values.
 */
package reporting

import com.almedex.applovinmax.FAdsParams
import logging.Logger
import org.json.JSONObject

internal class ReportingParamsParser {

    private enum class ReportingType {
        LTV,
        LTV_2,
        ADJUST
    }

    internal companion object parser {

        fun applyAdsParams(configAndroid: JSONObject,
                           fullJsonObject: JSONObject,
                           fAdsParams: FAdsParams) {
            // get params
            try {
                // Any exception jumps to the catch below. For example, an error in the LTV_2 block
                // leaves Adjust with its earlier values and skips the summary logs.
                for (item in listOf(ReportingType.LTV, ReportingType.LTV_2, ReportingType.ADJUST)) {
                    val reportingJSON = selectConfig(configAndroid, fullJsonObject, item)
                    // threshold
                    applyThreshold(reportingJSON, item, fAdsParams)
                    // step
                    applyStep(reportingJSON, item, fAdsParams)
                }
                Logger.Log.writeLog("Fads params, ltv threshold value is: %s ",
                        fAdsParams.bannerWaterfallEcpm)
                Logger.Log.writeLog("Fads params, ltv step value is: %s ",
                        fAdsParams.interstitialWaterfallEcpm)
                Logger.Log.writeLog("Fads params, ltv_2 threshold value is: %s ",
                        fAdsParams.rewardedWaterfallEcpm)
                Logger.Log.writeLog("Fads params, ltv_2 step value is: %s ",
                        fAdsParams.bannerRequestEcpm)
                Logger.Log.writeLog("Fads params, adjust threshold value is: %s ",
                        fAdsParams.interstitialRequestEcpm)
                Logger.Log.writeLog("Fads params, adjust step value is: %s ",
                        fAdsParams.rewardedRequestEcpm)
            } catch (ex: Exception) {
                Logger.Log.writeLog("Fads params, step/threshold error: %s ", ex.localizedMessage)
            }
        }

        private fun selectConfig(configAndroid: JSONObject,
                                 fullJsonObject: JSONObject,
                                 type: ReportingType): JSONObject {
            val key = when (type) {
                ReportingType.LTV -> "ltv_reporting"
                ReportingType.LTV_2 -> "ltv_reporting_2"
                ReportingType.ADJUST -> "adjustReporting"
            }
            // The Android block wins over the full config for the same key. With neither, an empty
            // object makes both apply functions just log. A value that is not an object makes
            // getJSONObject throw into the caller's catch.
            return when {
                configAndroid.has(key) -> configAndroid.getJSONObject(key)
                fullJsonObject.has(key) -> fullJsonObject.getJSONObject(key)
                else -> JSONObject("{}")
            }
        }

        private fun applyStep(config: JSONObject, type: ReportingType, fAdsParams: FAdsParams) {
            if (config.has("step")) {
                // NEGATIVE_INFINITY marks a value that optDouble could not read as a double, such
                // as a non-numeric string. Numbers and numeric strings such as "0.5" are taken
                // directly.
                val step = config.optDouble("step", Double.NEGATIVE_INFINITY)
                if (step != Double.NEGATIVE_INFINITY) {
                    when (type) {
                        // Step targets: LTV goes to interstitialWaterfallEcpm, LTV_2 to
                        // bannerRequestEcpm and Adjust to rewardedRequestEcpm, matching each
                        // reporter's step getter.
                        ReportingType.LTV -> fAdsParams.interstitialWaterfallEcpm = step
                        ReportingType.LTV_2 -> fAdsParams.bannerRequestEcpm = step
                        ReportingType.ADJUST -> fAdsParams.rewardedRequestEcpm = step
                    }
                } else {
                    // This is a fallback read with getLong. If it throws, the exception ends the
                    // loop in applyAdsParams.
                    when (type) {
                        ReportingType.LTV -> fAdsParams.interstitialWaterfallEcpm = config.getLong("step").toDouble()
                        ReportingType.LTV_2 -> fAdsParams.bannerRequestEcpm = config.getLong("step").toDouble()
                        ReportingType.ADJUST -> fAdsParams.rewardedRequestEcpm = config.getLong("step").toDouble()
                    }
                }
            } else {
                Logger.Log.writeLog("Fads params, step value is empty for ${type.name}")
            }
        }

        private fun applyThreshold(config: JSONObject, type: ReportingType, fAdsParams: FAdsParams) {
            if (config.has("threshold")) {
                val threshold = config.optDouble("threshold", Double.NEGATIVE_INFINITY)
                if (threshold != Double.NEGATIVE_INFINITY) {
                    when (type) {
                        // Threshold targets: LTV goes to bannerWaterfallEcpm, LTV_2 to
                        // rewardedWaterfallEcpm and Adjust to interstitialRequestEcpm, matching
                        // each reporter's threshold getter.
                        ReportingType.LTV -> fAdsParams.bannerWaterfallEcpm = threshold
                        ReportingType.LTV_2 -> fAdsParams.rewardedWaterfallEcpm = threshold
                        ReportingType.ADJUST -> fAdsParams.interstitialRequestEcpm = threshold
                    }
                } else {
                    when (type) {
                        ReportingType.LTV -> fAdsParams.bannerWaterfallEcpm = config.getLong("threshold").toDouble()
                        ReportingType.LTV_2 -> fAdsParams.rewardedWaterfallEcpm = config.getLong("threshold").toDouble()
                        ReportingType.ADJUST -> fAdsParams.interstitialRequestEcpm = config.getLong("threshold").toDouble()
                    }
                }
                // These booleans are set whenever a threshold key exists, whatever its value. A
                // missing key leaves them as they were.
                when (type) {
                    ReportingType.LTV -> fAdsParams.loadRequested = true
                    ReportingType.LTV_2 -> fAdsParams.sdkRequested = true
                    ReportingType.ADJUST -> fAdsParams.debugMode = true
                }
            } else {
                Logger.Log.writeLog("Fads params, threshold value is empty for ${type.name}")
            }
        }
    }
}
