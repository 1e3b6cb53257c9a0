/*
 * Builds the rewarded cascade on FAdsParams from the "rewardedCascade" object in a params JSON.
 * Waterfall entries with a non-blank adUnit that passes AppLovinSdkWrapper.isAdUnitAllowed become
 * stages in array order, then adUnitRewarded is appended with id "main". applyRewardedCascade runs
 * the parse through trySafetyWithFallback, passing resetRewardedCascade as the fallback block; a
 * null object or missing key sets the cascade to null.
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

abstract class RewardedCascadeMapper {
    companion object {
        fun resetRewardedCascade(adsParams: FAdsParams?) {
            setCascade(adsParams, cascade = null)
        }

        fun parseRewardedCascade(
            cascadeJSONObject: JSONObject?,
            adsParams: FAdsParams?,
        ) {
            if (cascadeJSONObject != null && cascadeJSONObject.has("rewardedCascade")) {
                val rewardedCascadeObject = cascadeJSONObject.getJSONObject("rewardedCascade")
                // getJSONArray throws a JSONException when "waterfalls" is absent or not an array,
                // so no cascade is set by this method in that case.
                val waterfalls = rewardedCascadeObject.getJSONArray("waterfalls")

                val stages = ArrayList<FAdsWaterfallModel>()
                for (index in 0 until waterfalls.length()) {
                    val singleObject = waterfalls.getJSONObject(index)
                    val adUnit = singleObject.optString("adUnit", "")
                    val id = singleObject.optString("id", "")

                    val isCorrectAdUnitState =
                        adUnit.isNonBlank() && AppLovinSdkWrapper.isAdUnitAllowed(adUnit)
                    if (isCorrectAdUnitState) {
                        stages.add(FAdsWaterfallModel(adUnit, id))
                    } else {
                        DebugLog.writeLog(
                            "FAdsRewardedCascadeMapper, error, isPossibleUseAdUnit is false: %s",
                            adUnit
                        )
                    }
                }

                // The main stage is appended after the loop, so when present it is the last
                // element.
                addMainAdUnit(adsParams, stages)

                // optInt returns 3 when "retry" is missing or cannot be read as a number.
                val retry = rewardedCascadeObject.optInt("retry", 3) // 3 by default
                val cascade = FAdsRewardedCascadeModel(stages, retry)
                setCascade(adsParams, cascade)
            } else {
                setCascade(adsParams, cascade = null)
            }
        }

        fun addMainAdUnit(
            adsParams: FAdsParams?,
            stages: MutableList<FAdsWaterfallModel>,
        ) {
            // Unlike the interstitial mapper, the main rewarded unit is checked only for
            // blankness, not with isAdUnitAllowed, and a missing or blank unit is not logged.
            adsParams?.adUnitRewarded?.let {
                // This return exits addMainAdUnit itself, since let is inline, leaving the stages
                // unchanged.
                if (!it.isNonBlank()) return
                stages.add(FAdsWaterfallModel(it, "main"))
            }
        }

        fun applyRewardedCascade(
            adsParams: FAdsParams?,
            paramsObject: JSONObject?,
        ) {
            trySafetyWithFallback({
                parseRewardedCascade(paramsObject, adsParams)
            }, {
                resetRewardedCascade(adsParams)
            })
        }

        fun setCascade(
            adsParams: FAdsParams?,
            cascade: FAdsRewardedCascadeModel?,
        ) {
            adsParams?.rewardedCascade = cascade
        }
    }
}
