/*
 * Builds the interstitial cascade on FAdsParams from the "interstitialCascade" object in a params
 * JSON. Waterfall entries whose adUnit is non-blank and passes AppLovinSdkWrapper.isAdUnitAllowed
 * become stages in array order, and the main interstitial ad unit is then appended with id "main"
 * if it passes the same checks. applyInterstitialCascade is the entry point: it runs the parse
 * through trySafetyWithFallback, passing resetInterstitialCascade as the fallback block. When the
 * object is null or lacks the key, the cascade is set to null.
 */
package mapper

import cascade.FAdsRewardedCascadeModel
import cascade.FAdsWaterfallModel
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.trySafetyWithFallback
import com.lanbezo.applovinmax.isNonBlank
import logging.DebugLog
import org.json.JSONObject

abstract class InterstitialCascadeMapper {
    companion object {
        fun resetInterstitialCascade(adsParams: FAdsParams?) {
            setInterstitialCascade(adsParams, cascade = null)
        }

        fun parseInterstitialCascade(
            cascadeJSONObject: JSONObject?,
            adsParams: FAdsParams?
        ) {
            if (cascadeJSONObject != null && cascadeJSONObject.has("interstitialCascade")) {
                val interstitialCascadeObject = cascadeJSONObject.getJSONObject("interstitialCascade")
                // getJSONArray throws a JSONException when "waterfalls" is absent or not an array,
                // and that exception leaves this method before any cascade is set.
                val waterfalls = interstitialCascadeObject.getJSONArray("waterfalls")

                val stages = ArrayList<FAdsWaterfallModel>()
                for (index in 0 until waterfalls.length()) {
                    val singleObject = waterfalls.getJSONObject(index)
                    val adUnit = singleObject.optString("adUnit", "")
                    // An entry without "id" still becomes a stage, with an empty id.
                    val id = singleObject.optString("id", "")

                    val isCorrectAdUnitState =
                        adUnit.isNonBlank() && AppLovinSdkWrapper.isAdUnitAllowed(adUnit)
                    if (isCorrectAdUnitState) {
                        stages.add(FAdsWaterfallModel(adUnit, id))
                    } else {
                        DebugLog.writeLog(
                            "FAdsInterstitialCascadeMapper, isPossibleUseAdUnit is false: %s",
                            adUnit
                        )
                    }
                }

                // The main stage is added after the loop, so it is always the last element of the
                // list when present.
                addMainInterstitial(adsParams, stages)

                // optInt returns 3 when "retry" is missing or cannot be read as a number.
                val retry = interstitialCascadeObject.optInt("retry", 3) // 3 by default
                val cascade = FAdsRewardedCascadeModel(stages, retry)
                setInterstitialCascade(adsParams, cascade)
            } else {
                setInterstitialCascade(adsParams, cascade = null)
            }
        }

        fun addMainInterstitial(
            adsParams: FAdsParams?,
            stages: MutableList<FAdsWaterfallModel>
        ) {
            // A null adsParams or a null adUnitInterstitial skips this block and reaches the error
            // log, which then prints "null".
            adsParams?.adUnitInterstitial?.let {
                val key = if (it.isNonBlank() &&
                    AppLovinSdkWrapper.isAdUnitAllowed(it)
                ) {
                    it
                } else null

                key?.let {
                    stages.add(FAdsWaterfallModel(it, "main"))
                    // Returning here skips the error log, which only runs when no main stage was
                    // added.
                    return
                }
            }

            val mainAdUnit = adsParams?.adUnitInterstitial ?: "null"
            DebugLog.writeLog(
                "FAdsInterstitialCascadeMapper, Main Interstitial error: %s",
                mainAdUnit
            )
        }

        fun setInterstitialCascade(
            adsParams: FAdsParams?,
            cascade: FAdsRewardedCascadeModel?
        ) {
            adsParams?.interstitialCascade = cascade
        }

        fun applyInterstitialCascade(
            adsParams: FAdsParams?,
            paramsObject: JSONObject?
        ) {
            trySafetyWithFallback({
                parseInterstitialCascade(paramsObject, adsParams)
            }, {
                resetInterstitialCascade(adsParams)
            })
        }
    }
}
