/*
 * Reads threshold and step settings for the LTV, LTV_2 and ADJUST reporting types from config JSON
 * and stores them in FAdsParams, where the reporters read them. For each type, applyParams picks
 * the config object with findReportingConfig, then runs applyThreshold and then applyStep. A
 * threshold also switches on that type's enable flag. Missing keys leave the existing FAdsParams
 * values unchanged. The constructor is private and the members sit in the companion object, so the
 * class is used only through applyParams.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import org.json.JSONObject

class FAdsReportingParams private constructor() {

    companion object {
        fun applyParams(configAndroid: JSONObject, fullJsonObject: JSONObject, fAdsParams: FAdsParams) {
            // Each type is read in its own try, so an exception while reading one type leaves
            // the other types applied.
            try {
                val ltvReporting = findReportingConfig(configAndroid, fullJsonObject, ReportingType.LTV)
                // applyThreshold runs first, so if it throws, the step for this type is not
                // applied either.
                applyThreshold(ltvReporting, ReportingType.LTV, fAdsParams)
                applyStep(ltvReporting, ReportingType.LTV, fAdsParams)
            } catch (exception: Exception) {
                FAdsUtils.logIfDebug("Fads params, step/threshold error: " + exception.localizedMessage)
            }
            try {

                val ltv2Reporting = findReportingConfig(configAndroid, fullJsonObject, ReportingType.LTV_2)
                applyThreshold(ltv2Reporting, ReportingType.LTV_2, fAdsParams)
                applyStep(ltv2Reporting, ReportingType.LTV_2, fAdsParams)
            } catch (exception: Exception) {
                FAdsUtils.logIfDebug("Fads params, step/threshold error: " + exception.localizedMessage)
            }
            try {

                val adjustReporting = findReportingConfig(configAndroid, fullJsonObject, ReportingType.ADJUST)
                applyThreshold(adjustReporting, ReportingType.ADJUST, fAdsParams)
                applyStep(adjustReporting, ReportingType.ADJUST, fAdsParams)
            } catch (exception: Exception) {
                FAdsUtils.logIfDebug("Fads params, step/threshold error: " + exception.localizedMessage)
            }
            try {

                // Logs the resulting values, including any left unchanged because a type's config
                // was missing or failed.
                FAdsUtils.logIfDebug("Fads params, ltv threshold value is: " + fAdsParams.ltvThreshold)
                FAdsUtils.logIfDebug("Fads params, ltv step value is: " + fAdsParams.ltvStep)
                FAdsUtils.logIfDebug("Fads params, ltv_2 threshold value is: " + fAdsParams.ltv2Threshold)
                FAdsUtils.logIfDebug("Fads params, ltv_2 step value is: " + fAdsParams.ltv2Step)
                FAdsUtils.logIfDebug("Fads params, adjust threshold value is: " + fAdsParams.adjustThreshold)
                FAdsUtils.logIfDebug("Fads params, adjust step value is: " + fAdsParams.adjustStep)
            } catch (exception: Exception) {
                FAdsUtils.logIfDebug("Fads params, step/threshold error: " + exception.localizedMessage)
            }
        }

        /**
         * With {"threshold": 0.25} for LTV this sets ltvThreshold to 0.25 and
         * isLtvReportingEnabled to true; without the key nothing in fAdsParams changes and the
         * flag stays as it was.
         */
        private fun applyThreshold(obj: JSONObject, reportingType: ReportingType, fAdsParams: FAdsParams) {
            if (!obj.has("threshold")) {
                FAdsUtils.logIfDebug("Fads params, threshold value is empty for " + reportingType.name)
                return
            }

            // NEGATIVE_INFINITY marks a value that could not be read as a double
            val defaultValue = Double.NEGATIVE_INFINITY
            // org.json's optDouble also accepts numeric strings, so "0.25" reads as 0.25.
            val thresholdValue = obj.optDouble("threshold", defaultValue)
            // This branch runs only when "threshold" exists but optDouble could not read it. If
            // getLong also fails, the exception skips the rest of this type in applyParams.
            if (thresholdValue == defaultValue) {
                when (reportingType) {
                    ReportingType.LTV -> fAdsParams.ltvThreshold = obj.getLong("threshold").toDouble()
                    ReportingType.ADJUST -> fAdsParams.adjustThreshold = obj.getLong("threshold").toDouble()
                    ReportingType.LTV_2 -> fAdsParams.ltv2Threshold = obj.getLong("threshold").toDouble()
                }
            } else {
                when (reportingType) {
                    ReportingType.LTV -> fAdsParams.ltvThreshold = thresholdValue
                    ReportingType.ADJUST -> fAdsParams.adjustThreshold = thresholdValue
                    ReportingType.LTV_2 -> fAdsParams.ltv2Threshold = thresholdValue
                }
            }

            // This is reached only after a threshold value was stored, so a failed getLong leaves
            // the flag unset; this code only ever sets these flags to true, never back to false.
            when (reportingType) {
                ReportingType.LTV -> fAdsParams.isLtvReportingEnabled = true
                ReportingType.ADJUST -> fAdsParams.isBannerTrackingEnabled = true
                ReportingType.LTV_2 -> fAdsParams.isDataCollectionEnabled = true
            }
        }

        /**
         * Unlike applyThreshold it sets no enable flag, so a step without a threshold only stores
         * the step value.
         */
        private fun applyStep(obj: JSONObject, reportingType: ReportingType, fAdsParams: FAdsParams) {
            if (!obj.has("step")) {
                FAdsUtils.logIfDebug("Fads params, step value is empty for " + reportingType.name)
                return
            }

            // NEGATIVE_INFINITY marks a value that could not be read as a double
            val defaultValue = Double.NEGATIVE_INFINITY
            val stepValue = obj.optDouble("step", defaultValue)
            // As with threshold, a getLong failure here is caught per type in applyParams.
            if (stepValue == defaultValue) {
                when (reportingType) {
                    ReportingType.LTV -> fAdsParams.ltvStep = obj.getLong("step").toDouble()
                    ReportingType.ADJUST -> fAdsParams.adjustStep = obj.getLong("step").toDouble()
                    ReportingType.LTV_2 -> fAdsParams.ltv2Step = obj.getLong("step").toDouble()
                }
            } else {
                when (reportingType) {
                    ReportingType.LTV -> fAdsParams.ltvStep = stepValue
                    ReportingType.ADJUST -> fAdsParams.adjustStep = stepValue
                    ReportingType.LTV_2 -> fAdsParams.ltv2Step = stepValue
                }
            }
        }

        /**
         * configAndroid takes precedence: if both objects hold the key, only configAndroid's
         * object is used, with no merging. When neither has it, the empty object makes
         * applyThreshold and applyStep log and return.
         */
        private fun findReportingConfig(configAndroid: JSONObject, fullJsonObject: JSONObject, reportingType: ReportingType): JSONObject {
            val key = when (reportingType) {
                ReportingType.LTV -> "ltv_reporting"
                ReportingType.ADJUST -> "adjustReporting"
                ReportingType.LTV_2 -> "ltv_reporting_2"
            }
            return when {
                // getJSONObject throws if the key holds something other than an object, for
                // example a number; applyParams catches that and skips this type.
                configAndroid.has(key) -> configAndroid.getJSONObject(key)
                fullJsonObject.has(key) -> fullJsonObject.getJSONObject(key)
                else -> JSONObject("{}")
            }
        }
    }

    /**
     * The when in findReportingConfig is an expression, so a new value won't compile until it gets
     * a key there; the when statements in applyThreshold and applyStep would also need new
     * branches to store its values.
     */
    enum class ReportingType { LTV, LTV_2, ADJUST }
}
