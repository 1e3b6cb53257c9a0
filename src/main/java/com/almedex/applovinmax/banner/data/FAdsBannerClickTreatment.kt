/*
 * Turns the "ctrSegments" section of a config JSON into a FAdsClickTreatmentModel and stores it on
 * FAdsParams. A missing section, a model that fails validation or any exception stores null
 * instead. The private constructor leaves the companion's parse as the only entry point.
 */
package com.almedex.applovinmax.banner.data

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.toLongOrDefault
import org.json.JSONObject

const val DEFAULT_VALUE_DOUBLE = 0.0
const val DEFAULT_VALUE_LONG = 0L
const val DEFAULT_VALUE_7_LONG = 7L
/**
 * The "isOn" field is read as an int, and only exactly 1 turns the feature on; a missing field
 * falls back to 0.
 */
const val DEFAULT_VALUE_ENABLED = 1
const val DEFAULT_VALUE_DISABLED = 0

class FAdsBannerClickTreatment private constructor() {
    companion object {
        /**
         * Yields false for a null model, and otherwise needs the flag on, a non-blank ad unit that
         * FadsApplovinNetwork accepts, and both percentages different from 0.0.
         */
        private fun areRequiredFieldsValid(fAdsBannerClickTreatmentModel: FAdsClickTreatmentModel?): Boolean {
            return fAdsBannerClickTreatmentModel?.run {
                isOn && !adUnit.isNullOrBlank() && FadsApplovinNetwork.isPossibleUseAdUnit(adUnit) && ctrPercentage != 0.0 && quickReturnClickPercentage != 0.0
            } ?: false
        }

        fun parse(jsonObject: JSONObject?, params: FAdsParams?) {
            try {
                val fAdsBannerClickTreatmentJSONObject = jsonObject?.optJSONObject("ctrSegments")
                // A missing "ctrSegments" object leaves the model null, which then fails
                // validation. Count and time fields are read as doubles and converted to Long,
                // with defaults of 360, 5, 7, 7 and 0.
                val fAdsBannerClickTreatmentModel = fAdsBannerClickTreatmentJSONObject?.run {
                    FAdsClickTreatmentModel(
                        isOn = optInt("isOn", DEFAULT_VALUE_DISABLED) == DEFAULT_VALUE_ENABLED,
                        adUnit = optString("adUnit", ""),
                        ctrPercentage = optDouble("ctrPercentage", DEFAULT_VALUE_DOUBLE),
                        quickReturnClickPercentage = optDouble("quickReturnClickPercentage", DEFAULT_VALUE_DOUBLE),
                        cntImpressions = optDouble("cntImpressions", 360.0).toLongOrDefault(),
                        timeQuickReturn = optDouble("timeQuickReturn", 5.0).toLongOrDefault(),
                        applyAfterDays = optDouble("applyAfterDays", 7.0).toLongOrDefault(),
                        maxDaysCheck = optDouble("maxDaysCheck", 7.0).toLongOrDefault(),
                        maxDaysAfterApply = optDouble("maxDaysAfterApply", 0.0).toLongOrDefault()
                    )
                }

                // Invalid data clears any earlier model on params instead of keeping it.
                if (!areRequiredFieldsValid(fAdsBannerClickTreatmentModel)) {
                    params?.setUpFAdsClickTreatmentModel(null)
                    LogManager.writeLogs("BANNER_CTR_PROTECTION:error parsing ctrSegments, ctrSegments is not valid: %s", fAdsBannerClickTreatmentModel)
                } else {
                    params?.setUpFAdsClickTreatmentModel(fAdsBannerClickTreatmentModel)
                }
            } catch (e: Exception) {
                // Any exception during parsing also clears the model, so params never holds a
                // half-read one.
                params?.setUpFAdsClickTreatmentModel(null)
                LogManager.writeLogs("BANNER_CTR_PROTECTION:Exception in parsing ctrSegments: %s", e.localizedMessage)
            }
        }
    }
}
