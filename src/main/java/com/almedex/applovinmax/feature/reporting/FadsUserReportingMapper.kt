/*
 * Reads the LTV, second LTV and Adjust reporting blocks from JSON config and copies each block's
 * threshold and step into a shared FAdsParams object, then logs the results. For each type, map
 * fetches the block, reads the threshold (which also switches that reporting on) and then the
 * step, writing straight into the passed params. A key missing from a block leaves the matching
 * params field unchanged and only logs a message. Any exception stops the rest of the mapping.
 */
package com.almedex.applovinmax.feature.reporting

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.logs.LogManager
import org.json.JSONObject

/**
 * The constructor is private and map lives in the companion object, so the class is called
 * statically and never instantiated.
 */
internal class FadsUserReportingMapper private constructor() {
    companion object {

        // Looks up the block in the platform config first, then in the full config.
        private fun getBlockParams(
            configAndroid: JSONObject,
            fullJsonObject: JSONObject,
            reportingType: ReportingType
        ): JSONObject {

            // Each reporting type has its own key. The Adjust key is camelCase, while the LTV keys
            // use underscores.
            val key = when (reportingType) {
                ReportingType.LTV -> "ltv_reporting"
                ReportingType.ADJUST -> "adjustReporting"
                ReportingType.LTV_2 -> "ltv_reporting_2"
            }
            // The platform block wins outright: if configAndroid has the key, fullJsonObject is
            // never consulted, even if its block has more fields. If the key holds a non-object
            // value, getJSONObject throws and map catches it. If neither object has the key, the
            // result is an empty object, so both readers below just log that their value is empty.
            return when {
                configAndroid.has(key) -> {
                    configAndroid.getJSONObject(key)
                }
                fullJsonObject.has(key) -> {
                    fullJsonObject.getJSONObject(key)
                }
                else -> {
                    JSONObject("{}")
                }
            }
        }

        private fun getParamStepFromBlock(
            block: JSONObject,
            reportingType: ReportingType,
            params: FAdsParams
        ) {
            // Step is read as a double first. Only a value that optDouble cannot convert falls
            // through to getLong. If getLong also fails, its exception propagates up to map.
            if (block.has("step")) {
                // NEGATIVE_INFINITY marks a value that could not be read as a double
                val stepDoubleValue = block.optDouble("step", Double.NEGATIVE_INFINITY)
                when {
                    stepDoubleValue != Double.NEGATIVE_INFINITY -> {
                        when (reportingType) {
                            ReportingType.LTV -> params.ltvStep = stepDoubleValue
                            ReportingType.ADJUST -> params.adjustStep = stepDoubleValue
                            ReportingType.LTV_2 -> params.ltv2Step = stepDoubleValue
                        }
                    }
                    else -> {
                        // This branch runs only when optDouble returned its fallback. getLong then
                        // either returns a number or throws, which ends the whole map call.
                        when (reportingType) {
                            ReportingType.LTV -> params.ltvStep = block.getLong("step").toDouble()
                            ReportingType.ADJUST -> params.adjustStep = block.getLong("step").toDouble()
                            ReportingType.LTV_2 -> params.ltv2Step = block.getLong("step").toDouble()
                        }
                    }
                }
            } else {
                LogManager.writeLogs("Fads params, step value is empty for ${reportingType.name}")
            }
        }

        private fun getParamThresholdFromBlock(
            block: JSONObject,
            reportingType: ReportingType,
            params: FAdsParams
        ) {
            // Uses the same double-then-long reading as the step. For example, {"threshold": 0.5}
            // stores 0.5. The enable flag below is set only on this branch, so a block with just a
            // step leaves that reporting flag as it was.
            if (block.has("threshold")) {
                // NEGATIVE_INFINITY marks a value that could not be read as a double
                val thresholdDoubleValue =
                    block.optDouble("threshold", Double.NEGATIVE_INFINITY)
                when {
                    thresholdDoubleValue != Double.NEGATIVE_INFINITY -> {
                        when (reportingType) {
                            ReportingType.LTV -> params.ltvThreshold = thresholdDoubleValue
                            ReportingType.ADJUST -> params.adjustThreshold = thresholdDoubleValue
                            ReportingType.LTV_2 -> params.ltv2Threshold = thresholdDoubleValue
                        }
                    }
                    else -> {
                        when (reportingType) {
                            ReportingType.LTV -> params.ltvThreshold =
                                block.getLong("threshold").toDouble()
                            ReportingType.ADJUST -> params.adjustThreshold =
                                block.getLong("threshold").toDouble()
                            ReportingType.LTV_2 -> params.ltv2Threshold =
                                block.getLong("threshold").toDouble()
                        }
                    }
                }
                // A present threshold enables the matching reporting
                when (reportingType) {
                    ReportingType.LTV -> params.isLtvReportingEnabled = true
                    ReportingType.ADJUST -> params.isAdjustReportingEnabled = true
                    ReportingType.LTV_2 -> params.isLtv2ReportingEnabled = true
                }
            } else {
                LogManager.writeLogs("Fads params, threshold value is empty for ${reportingType.name}")
            }
        }

        /**
         * Mutates fAdsParams in place and returns nothing. Blocks are processed in the order LTV,
         * LTV_2, ADJUST, with threshold before step in each. If the Adjust block fails, the LTV
         * values already written stay in place.
         */
        fun map(configAndroid: JSONObject, fullJsonObject: JSONObject, fAdsParams: FAdsParams) {
            try {
                val blockLtvParams = getBlockParams(configAndroid, fullJsonObject, ReportingType.LTV)
                getParamThresholdFromBlock(blockLtvParams, ReportingType.LTV, fAdsParams)
                getParamStepFromBlock(blockLtvParams, ReportingType.LTV, fAdsParams)

                val blockLtv2Params = getBlockParams(configAndroid, fullJsonObject, ReportingType.LTV_2)
                getParamThresholdFromBlock(blockLtv2Params, ReportingType.LTV_2, fAdsParams)
                getParamStepFromBlock(blockLtv2Params, ReportingType.LTV_2, fAdsParams)

                val blockAdjustParams = getBlockParams(configAndroid, fullJsonObject, ReportingType.ADJUST)
                getParamThresholdFromBlock(blockAdjustParams, ReportingType.ADJUST, fAdsParams)
                getParamStepFromBlock(blockAdjustParams, ReportingType.ADJUST, fAdsParams)


                // Prints the final values. For keys that were missing, these are whatever
                // FAdsParams held before the call.
                LogManager.writeLogs(
                    "Fads params, ltv threshold value is: %s ",
                    fAdsParams.ltvThreshold
                )
                LogManager.writeLogs("Fads params, ltv step value is: %s ", fAdsParams.ltvStep)
                LogManager.writeLogs(
                    "Fads params, ltv_2 threshold value is: %s ",
                    fAdsParams.ltv2Threshold
                )
                LogManager.writeLogs("Fads params, ltv_2 step value is: %s ", fAdsParams.ltv2Step)
                LogManager.writeLogs(
                    "Fads params, adjust threshold value is: %s ",
                    fAdsParams.adjustThreshold
                )
                LogManager.writeLogs(
                    "Fads params, adjust step value is: %s ",
                    fAdsParams.adjustStep
                )

            } catch (e: Exception) {
                // Catches any exception so a malformed config never escapes map. When this runs,
                // the summary logs above are skipped.
                LogManager.writeLogs("Fads params, step/threshold error: %s ", e.localizedMessage)
            }
        }
    }

    /**
     * Every when over these constants is exhaustive. Adding a type therefore requires a key in
     * getBlockParams and a branch in each setter.
     */
    private enum class ReportingType {
        LTV, LTV_2, ADJUST
    }

}
