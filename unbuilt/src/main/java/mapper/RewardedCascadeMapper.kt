package mapper

import cascade.CascadeStage
import com.lanbezo.applovinmax.AdsParams
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.ThreadPoster
import com.lanbezo.applovinmax.isNonBlank
import logger.DebugLog
import org.json.JSONObject
import rewarded.RewardedCascade

abstract class RewardedCascadeMapper {
    companion object {
        fun resetRewardedCascade(adsParams: AdsParams?) {
            setCascade(adsParams, cascade = null)
        }

        fun parseRewardedCascade(
            cascadeJSONObject: JSONObject?,
            adsParams: AdsParams?,
        ) {
            // A null object or missing key clears the cascade rather than keeping the previous
            // one.
            if (cascadeJSONObject != null && cascadeJSONObject.has("rewardedCascade")) {
                val rewardedCascadeObject = cascadeJSONObject.getJSONObject("rewardedCascade")
                // getJSONArray throws if waterfalls is absent or not an array; the fallback in
                // applyRewardedCascade then resets the cascade.
                val waterfalls = rewardedCascadeObject.getJSONArray("waterfalls")

                val stages = ArrayList<CascadeStage>()
                for (index in 0 until waterfalls.length()) {
                    val singleObject = waterfalls.getJSONObject(index)
                    val adUnit = singleObject.optString("adUnit", "")
                    val id = singleObject.optString("id", "")

                    // Entries with a blank or unusable ad unit are logged and dropped; the rest of
                    // the cascade is still built.
                    val isCorrectAdUnitState =
                        isNonBlank(adUnit) && AppLovinSdkWrapper.isPossibleUseAdUnit(adUnit)
                    if (isCorrectAdUnitState) {
                        stages.add(CascadeStage(adUnit, id))
                    } else {
                        DebugLog.write(
                            "FAdsRewardedCascadeMapper, error, isPossibleUseAdUnit is false: %s",
                            adUnit
                        )
                    }
                }

                // The main unit, if non-blank, is appended after all waterfall stages with id
                // "main".
                addMainAdUnit(adsParams, stages)

                // A missing or non-numeric retry gives 3.
                val retry = rewardedCascadeObject.optInt("retry", 3) // 3 by default
                val cascade = RewardedCascade(stages, retry)
                setCascade(adsParams, cascade)
            } else {
                setCascade(adsParams, cascade = null)
            }
        }

        fun addMainAdUnit(
            adsParams: AdsParams?,
            stages: MutableList<CascadeStage>,
        ) {
            adsParams?.rewardedAdUnit?.let {
                if (!isNonBlank(it)) return
                stages.add(CascadeStage(it, "main"))
            }
        }

        fun applyRewardedCascade(
            adsParams: AdsParams?,
            paramsObject: JSONObject?,
        ) {
            // The cascade is set only after a full parse; the second lambda resets it to null.
            ThreadPoster.trySafetyWithFallback({
                parseRewardedCascade(paramsObject, adsParams)
            }, {
                resetRewardedCascade(adsParams)
            })
        }

        fun setCascade(
            adsParams: AdsParams?,
            cascade: RewardedCascade?,
        ) {
            adsParams?.rewardedCascade = cascade
        }
    }
}
