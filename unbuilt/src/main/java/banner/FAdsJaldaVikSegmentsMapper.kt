/*
 * Reads an optional ctrSegments JSON object into a segments model and stores it on the settings
 * only when it passes isValidCtrSegment. Otherwise null is stored and the rejected model, or null,
 * is logged. Each field has a default when its key is absent. The day and count values are read as
 * doubles and passed through toWholeNumber.
 */
package banner

import com.lanbezo.applovinmax.FAdsAdUnitValidator
import com.lanbezo.applovinmax.FAdsSettings
import com.lanbezo.applovinmax.toWholeNumber
import logging.FAdsLogger
import org.json.JSONObject

internal abstract class FAdsJaldaVikSegmentsMapper  {
    companion object mapper {
        fun parseCtrSegments(settingsJson: JSONObject?, settings: FAdsSettings?) {
            try {
                val ctrSegmentsObject = settingsJson?.optJSONObject("ctrSegments")
                val ctrSegmentsSettings = ctrSegmentsObject?.let {
                    FAdsJaldaVikSegmentsModel(
                        isOn = it.optInt("isOn", 0) == 1,
                        adUnit = it.optString("adUnit", ""),
                        ctrPercentage = it.optDouble("ctrPercentage", 0.0),
                        quickReturnClickPercentage = it.optDouble("quickReturnClickPercentage", 0.0),
                        cntImpressions = toWholeNumber(it.optDouble("cntImpressions", 360.0)),
                        timeQuickReturn = toWholeNumber(it.optDouble("timeQuickReturn", 5.0)),
                        applyAfterDays = toWholeNumber(it.optDouble("applyAfterDays", 7.0)),
                        maxDaysCheck = toWholeNumber(it.optDouble("maxDaysCheck", 7.0)),
                        maxDaysAfterApply = toWholeNumber(it.optDouble("maxDaysAfterApply", 0.0))
                    )
                }
                // An absent settingsJson or ctrSegments key also takes this branch and logs null.
                if (ctrSegmentsSettings == null || !isValidCtrSegment(ctrSegmentsSettings)) {
                    settings?.setJaldaVikSegmentsModel(null as FAdsJaldaVikSegmentsModel?)
                    FAdsLogger.writer.write(
                        "BANNER_CTR_PROTECTION:error parsing ctrSegments, ctrSegments is not valid: %s",
                        ctrSegmentsSettings
                    )
                } else {
                    settings?.setJaldaVikSegmentsModel(ctrSegmentsSettings)
                }
            } catch (e: Exception) {
                // Any exception thrown while building or validating the model clears it.
                settings?.setJaldaVikSegmentsModel(null as FAdsJaldaVikSegmentsModel?)
                FAdsLogger.writer.write("BANNER_CTR_PROTECTION:Exception in parsing ctrSegments: %s", e.localizedMessage)
            }
        }

        fun isValidCtrSegment(ctrSegmentsSettings: FAdsJaldaVikSegmentsModel): Boolean {
            // All five checks must hold: isOn read as 1, a non-blank ad unit that the validator
            // accepts, and non-zero ctr and quick-return percentages. Negative percentages pass;
            // for example, ctrPercentage -1.0 is accepted, but a missing key gives 0.0 and fails.
            return ctrSegmentsSettings.isOn
                    && !ctrSegmentsSettings.adUnit.isNullOrBlank()
                    && FAdsAdUnitValidator.isValidAdUnit(ctrSegmentsSettings.adUnit)
                    && ctrSegmentsSettings.ctrPercentage != 0.0
                    && ctrSegmentsSettings.quickReturnClickPercentage != 0.0
        }
    }
}
