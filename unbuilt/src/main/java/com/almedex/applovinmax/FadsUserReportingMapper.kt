/*
 * Copies LTV and Adjust reporting settings from JSON config into a FAdsParams object. For each
 * reporting type, map takes one reporting block, using configAndroid and falling back to
 * fullJsonObject. It then reads the threshold and then the step from that block into the matching
 * fAdsParams fields. A threshold that is present also turns that reporting type on. Keys missing
 * from the block leave the earlier values in fAdsParams unchanged, and any exception ends the
 * whole mapping with only a log line.
 */
package com.almedex.applovinmax

import org.json.JSONObject

/**
 * The private constructor leaves the companion's map as the only entry point.
 */
class FadsUserReportingMapper private constructor() {

    companion object {
        /**
         * Each constant chooses both the JSON block key in getBlockParams and which pair of
         * fAdsParams fields the readers write.
         */
        private enum class TypeReporting {
            LTV,
            ADJUST,
        }

        /**
         * The two sources are not merged: if configAndroid has the key, fullJsonObject's block is
         * ignored. getJSONObject throws JSONException when the key holds a non-object, and map
         * catches that exception.
         */
        private fun getBlockParams(configAndroid: JSONObject, fullJsonObject: JSONObject, typeReporting: TypeReporting): JSONObject {
            /** Method gets parameter object depending on typeReporting - [LTV-ADJUST]
             * First, method try to generate JSONObject from configAndroid parameter.
             * If it is not present there tries generate JSONObject from fullJsonObject,
             * if JSONObject is not exist in the fullJsonObject, it returns empty JSONObject
             */
            val paramName: String = when (typeReporting) {
                TypeReporting.LTV -> "ltv_reporting"
                TypeReporting.ADJUST -> "adjustReporting"
            }
            return if (configAndroid.has(paramName))
                configAndroid.getJSONObject(paramName)
            else if (fullJsonObject.has(paramName))
                fullJsonObject.getJSONObject(paramName)
            else JSONObject("{}")
        }

        private fun getParamStepFromBlock(config: JSONObject, typeReporting: TypeReporting, fAdsParams: FAdsParams) {
            if (config.has(PARAM_STEP)) {
                // JSON text cannot hold infinity, so NEGATIVE_INFINITY marks "not convertible to a
                // number". optDouble also parses numeric strings, so "step": "0.5" gives 0.5.
                val value = config.optDouble(PARAM_STEP, Double.NEGATIVE_INFINITY)
                if (value != Double.NEGATIVE_INFINITY) {
                    when (typeReporting) {
                        TypeReporting.LTV -> fAdsParams.ltvStep = value
                        TypeReporting.ADJUST -> fAdsParams.adjustStep = value
                    }
                } else {
                    // This branch runs only when optDouble could not convert the value, for
                    // example "step": "abc". getLong then throws, and the exception ends map.
                    when (typeReporting) {
                        TypeReporting.LTV -> fAdsParams.ltvStep = config.getLong(PARAM_STEP).toDouble()
                        TypeReporting.ADJUST -> fAdsParams.adjustStep = config.getLong(PARAM_STEP).toDouble()
                    }
                }
            } else FAdsUtils.writeLogs("Fads params, step value is empty for ${typeReporting.name}")
        }

        /**
         * This mirrors getParamStepFromBlock for the threshold fields. For {"threshold": 5} it
         * stores 5.0 and enables reporting for that type.
         */
        private fun getParamThresholdFromBlock(config: JSONObject, typeReporting: TypeReporting, fAdsParams: FAdsParams) {
            if (config.has(PARAM_THRESHOLD)) {
                val value = config.optDouble(PARAM_THRESHOLD, Double.NEGATIVE_INFINITY)
                if (value != Double.NEGATIVE_INFINITY) {
                    when (typeReporting) {
                        TypeReporting.LTV -> fAdsParams.ltvThreshold = value
                        TypeReporting.ADJUST -> fAdsParams.adjustThreshold = value
                    }
                } else {
                    when (typeReporting) {
                        TypeReporting.LTV -> fAdsParams.ltvThreshold = config.getLong(PARAM_THRESHOLD).toDouble()
                        TypeReporting.ADJUST -> fAdsParams.adjustThreshold = config.getLong(PARAM_THRESHOLD).toDouble()
                    }
                }
                when (typeReporting) {
                    // If a threshold parameter exists, we set enabled flag to true
                    TypeReporting.LTV -> fAdsParams.setIsLtvReportingEnabled(true)
                    TypeReporting.ADJUST -> fAdsParams.setIsAdjustReportingEnabled(true)
                }
            } else FAdsUtils.writeLogs("Fads params, threshold value is empty for ${typeReporting.name}")
        }

        /**
         * The first step is trying to get threshold/step parameter from a configAndroid JSONObject,
         * The second step is trying to get threshold/step parameter from a fullJsonObject,
         * Otherwise the threshold/step parameter keeps its current value
         */
        fun map(configAndroid: JSONObject, fullJsonObject: JSONObject, fAdsParams: FAdsParams) {
            // One try wraps both blocks, so an exception in the LTV block skips the Adjust block
            // and the summary logs. LTV fields already written are kept.
            try {
                // The threshold is read before the step. If reading the threshold throws, the step
                // for that type is left untouched.
                getBlockParams(configAndroid, fullJsonObject, TypeReporting.LTV).let { blockParam ->
                    getParamThresholdFromBlock(blockParam, TypeReporting.LTV, fAdsParams)
                    getParamStepFromBlock(blockParam, TypeReporting.LTV, fAdsParams)
                }
                getBlockParams(configAndroid, fullJsonObject, TypeReporting.ADJUST).let { blockParam ->
                    getParamThresholdFromBlock(blockParam, TypeReporting.ADJUST, fAdsParams)
                    getParamStepFromBlock(blockParam, TypeReporting.ADJUST, fAdsParams)
                }
                // These logs print the final values, including fields that kept their earlier
                // values because their keys were absent.
                FAdsUtils.writeLogs("Fads params, ltv threshold value is: ${fAdsParams.ltvThreshold}")
                FAdsUtils.writeLogs("Fads params, ltv step value is: ${fAdsParams.ltvStep}")
                FAdsUtils.writeLogs("Fads params, adjust threshold value is: ${fAdsParams.adjustThreshold}")
                FAdsUtils.writeLogs("Fads params, adjust step value is: ${fAdsParams.adjustStep}")
            } catch (e: Exception) {
                FAdsUtils.writeLogs("Fads params, step/threshold error: ${e.localizedMessage}")
            }
        }
    }
}
