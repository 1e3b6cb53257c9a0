/*
 * Reads per-type reporting settings from JSON configuration into an FAdsParams instance. map walks
 * the three ReportingType values in a fixed order. For each one, getBlockParams picks the JSON
 * block, then the threshold and step readers copy its numbers into the matching setters. A
 * threshold also switches that type's reporting on. Any exception aborts the rest of the walk and
 * is only logged, so types after the failing one keep whatever FAdsParams already held.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import org.json.JSONObject

/**
 * The private constructor leaves the companion object as the only way in, with map as its single
 * non-private member.
 */
internal class FadsUserReportingMapper private constructor() {
    /**
     * Each value selects one JSON block key and its own trio of FAdsParams setters in every when
     * below.
     */
    private enum class ReportingType {
        LTV,
        LTV_2,
        ADJUST
    }

    companion object {
        private fun getBlockParams(
            config: JSONObject,
            fullJsonObject: JSONObject,
            reportingType: ReportingType
        ): JSONObject {
            val key: String = when (reportingType) {
                ReportingType.LTV -> "ltv_reporting"
                ReportingType.LTV_2 -> "ltv_reporting_2"
                ReportingType.ADJUST -> "adjustReporting"
            }
            // The platform config wins over the full document: if both contain ltv_reporting, only
            // configAndroid's block is used. A missing block yields an empty object, so the
            // readers just log. A key holding a non-object makes getJSONObject throw, which map
            // catches.
            return if (config.has(key)) {
                config.getJSONObject(key)
            } else if (fullJsonObject.has(key)) {
                fullJsonObject.getJSONObject(key)
            } else {
                JSONObject("{}")
            }
        }

        private fun getParamStepFromBlock(
            block: JSONObject,
            reportingType: ReportingType,
            params: FAdsParams
        ) {
            if (block.has(PARAM_STEP)) {
                // optDouble accepts numbers and numeric strings. NEGATIVE_INFINITY marks a value
                // it could not convert, which then goes to getLong; a JSONException from there
                // propagates to map's catch.
                val step = block.optDouble(PARAM_STEP, Double.NEGATIVE_INFINITY)
                if (step != Double.NEGATIVE_INFINITY) {
                    when (reportingType) {
                        ReportingType.LTV -> params.setLtvStep(step)
                        ReportingType.LTV_2 -> params.setLtv2Step(step)
                        ReportingType.ADJUST -> params.setAdjustStep(step)
                    }
                } else {
                    when (reportingType) {
                        ReportingType.LTV -> params.setLtvStep(
                            block.getLong(PARAM_STEP).toDouble()

                        )
                        ReportingType.LTV_2 -> params.setLtv2Step(
                            block.getLong(PARAM_STEP).toDouble()
                        )
                        ReportingType.ADJUST -> params.setAdjustStep(
                            block.getLong(PARAM_STEP).toDouble()
                        )
                    }
                }
            } else {
                // Without a step no setter is called, so FAdsParams keeps whatever step it already
                // held for this type.
                FAdsUtils.writeLogs("Fads params, $PARAM_STEP value is empty for $reportingType")
            }
        }

        private fun getParamThresholdFromBlock(
            block: JSONObject,
            reportingType: ReportingType,
            params: FAdsParams
        ) {
            if (block.has(PARAM_THRESHOLD)) {
                val threshold = block.optDouble(PARAM_THRESHOLD, Double.NEGATIVE_INFINITY)
                if (threshold != Double.NEGATIVE_INFINITY) {
                    when (reportingType) {
                        ReportingType.LTV -> params.setLtvThreshold(threshold)
                        ReportingType.LTV_2 -> params.setLtv2Threshold(threshold)
                        ReportingType.ADJUST -> params.setAdjustThreshold(threshold)
                    }
                } else {
                    when (reportingType) {
                        ReportingType.LTV -> params.setLtvThreshold(
                            block.getLong(PARAM_THRESHOLD).toDouble()
                        )
                        ReportingType.LTV_2 -> params.setLtv2Threshold(
                            block.getLong(PARAM_THRESHOLD).toDouble()
                        )
                        ReportingType.ADJUST -> params.setAdjustThreshold(
                            block.getLong(PARAM_THRESHOLD).toDouble()
                        )
                    }
                }
                // Enabling depends on the threshold key alone: a block with only {"step":0.1}
                // stores the step but leaves this type's enabled flag untouched.
                when (reportingType) {
                    ReportingType.LTV -> params.setIsLtvReportingEnabled(true)
                    ReportingType.LTV_2 -> params.setIsLtv2ReportingEnabled(true)
                    ReportingType.ADJUST -> params.setIsAdjustReportingEnabled(true)
                }
            } else {
                FAdsUtils.writeLogs("Fads params, $PARAM_THRESHOLD value is empty for $reportingType")
            }
        }

        fun map(
            configAndroid: JSONObject,
            fullJsonObject: JSONObject,
            fAdsParams: FAdsParams
        ) {
            try {
                /*
                * LTV usual reporting
                * */
                var reportingType = ReportingType.LTV
                // Threshold is read before step for each type. For example,
                // {"ltv_reporting":{"threshold":0.5,"step":0.1}} in configAndroid sets the LTV
                // threshold to 0.5, enables LTV, then sets the step to 0.1.
                var blockParams = getBlockParams(configAndroid, fullJsonObject, reportingType)
                getParamThresholdFromBlock(blockParams, reportingType, fAdsParams)
                getParamStepFromBlock(blockParams, reportingType, fAdsParams)
                /*
                * LTV 2 reporting
                * */
                reportingType = ReportingType.LTV_2
                blockParams = getBlockParams(configAndroid, fullJsonObject, reportingType)
                getParamThresholdFromBlock(blockParams, reportingType, fAdsParams)
                getParamStepFromBlock(blockParams, reportingType, fAdsParams)
                /*
                * Adjust reporting
                * */
                reportingType = ReportingType.ADJUST
                blockParams = getBlockParams(configAndroid, fullJsonObject, reportingType)
                getParamThresholdFromBlock(blockParams, reportingType, fAdsParams)
                getParamStepFromBlock(blockParams, reportingType, fAdsParams)
                // Logged after all three types, so these lines show final values, including ones
                // no block changed; they are skipped if any earlier step threw.
                FAdsUtils.writeLogs("Fads params, ltv threshold value is: ${fAdsParams.getLtvThreshold()}")
                FAdsUtils.writeLogs("Fads params, ltv step value is: ${fAdsParams.getLtvStep()}")
                FAdsUtils.writeLogs("Fads params, ltv_2 threshold value is: ${fAdsParams.getLtv2Threshold()}")
                FAdsUtils.writeLogs("Fads params, ltv_2 step value is: ${fAdsParams.getLtv2Step()}")
                FAdsUtils.writeLogs("Fads params, adjust threshold value is: ${fAdsParams.getAdjustThreshold()}")
                FAdsUtils.writeLogs("Fads params, adjust step value is: ${fAdsParams.getAdjustStep()}")
            } catch (e: Exception) {
                // Any failure in one block lands here, so the remaining types are not read and the
                // summary logs above are not written.
                FAdsUtils.writeLogs("Fads params, step/threshold error: ${e.localizedMessage}")
            }
        }

    }
}

internal const val DEFAULT_USER_REPORTING_VALUE: Double = -1.0
internal const val DEFAULT_THRESHOLD_VALUE: Double = 0.0
/**
 * Field names looked up inside each reporting block.
 */
private const val PARAM_STEP = "step"
private const val PARAM_THRESHOLD = "threshold"
