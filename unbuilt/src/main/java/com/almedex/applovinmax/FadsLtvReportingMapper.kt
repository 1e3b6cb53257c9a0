/*
 * Copies the ltv_reporting block of the remote config into FAdsParams: the threshold, the step and
 * the reporting switch. The Android section takes precedence over the full object. If neither has
 * the block, an empty object is used, so only the logs run. Any exception ends parsing and is just
 * logged, and fields already written keep their new values.
 */
package com.almedex.applovinmax

import org.json.JSONObject

internal const val DEFAULT_LTV_VALUE: Double = -1.0
internal const val DEFAULT_THRESHOLD_VALUE: Double = 0.0

class FadsLtvReportingMapper private constructor() {

    companion object {
        fun map(configAndroid: JSONObject, fullJsonObject: JSONObject, fAdsParams: FAdsParams) {
            try {
                // Example: configAndroid {"ltv_reporting":{"threshold":0.05}} gives a threshold of
                // 0.05, even when fullJsonObject also has the block.
                val jsonCollector: JSONObject = when  {
                    configAndroid.has("ltv_reporting") -> {
                        configAndroid.getJSONObject("ltv_reporting");
                    }
                    fullJsonObject.has("ltv_reporting") -> {
                        fullJsonObject.getJSONObject("ltv_reporting");
                    }
                    else -> JSONObject("{}")
                }

                if (jsonCollector.has("threshold")) {
                    // NEGATIVE_INFINITY marks a value that optDouble could not read
                    val value = jsonCollector.optDouble("threshold", Double.NEGATIVE_INFINITY)
                    fAdsParams.ltvThreshold = if (value != Double.NEGATIVE_INFINITY) {
                        value;
                    } else {
                        jsonCollector.getLong("threshold").toDouble();
                    }
                    // Reporting is switched on only here, so a block without a threshold leaves
                    // the switch as it was.
                    fAdsParams.setIsLtvReportingEnabled(true);

                } else {
                        FAdsUtils.writeLogs("Fads params, threshold value is empty");
                }
                // The step is optional and is read apart from the threshold, but if reading the
                // threshold threw, this line is never reached.
                if (jsonCollector.has("step")) {
                    val value = jsonCollector.optDouble("step", Double.NEGATIVE_INFINITY);
                    fAdsParams.ltvStep = if (value != Double.NEGATIVE_INFINITY) {
                        value;
                    } else {
                        jsonCollector.getLong("step").toDouble();
                    }
                }
                FAdsUtils.writeLogs("Fads params, threshold value is: " + fAdsParams.ltvThreshold);
                FAdsUtils.writeLogs("Fads params, ltvStep value is: " + fAdsParams.ltvStep);
            } catch (e: Exception) {
                FAdsUtils.writeLogs("Fads params, threshold error: " + e.localizedMessage)
            }
        }
    }
}
