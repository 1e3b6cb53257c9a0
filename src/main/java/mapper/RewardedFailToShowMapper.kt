/*
 * Reads the "failToShow" array of a params JSON into placement and delay entries and stores them
 * as the rewarded show-retry placements on FAdsParams. applyFailToShow creates a fresh list and
 * runs parseFailToShow inside trySafety, and each delay is converted from seconds to milliseconds
 * by FAdsTimeUtils.doubleSecondsToMillis.
 */
package mapper

import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsTimeUtils
import com.lanbezo.applovinmax.trySafety
import models.FAdsDataModelsPlacementsFailToShow
import org.json.JSONObject

abstract class RewardedFailToShowMapper {
    companion object {
        fun parseFailToShow(
            paramJSONObject: JSONObject?,
            rewardedShowRetryPlacements: ArrayList<FAdsDataModelsPlacementsFailToShow>,
            adsParams: FAdsParams
        ) {
            paramJSONObject?.let {
                if (it.has("failToShow") ) {
                    val failToShowObject = it.getJSONArray("failToShow")

                    for (index in 0 until failToShowObject.length()) {
                        val singleObject = failToShowObject.getJSONObject(index)
                        // A missing placement becomes an empty string and a missing delay becomes
                        // 0.0, so such entries are still added to the list.
                        val placement = singleObject.optString("placement", "")
                        val delaySeconds = singleObject.optDouble("delay", 0.0)
                        val delay = FAdsTimeUtils.doubleSecondsToMillis(delaySeconds)
                        rewardedShowRetryPlacements.add(
                            FAdsDataModelsPlacementsFailToShow(
                                placement,
                                delay
                            )
                        )
                    }
                }
            }
            // This also runs when the object or key is missing, storing an empty list; an
            // exception in the loop skips it and keeps the earlier value on adsParams.
            adsParams.rewardedShowRetryPlacements = rewardedShowRetryPlacements
        }

        fun applyFailToShow(paramsObject: JSONObject?, adsParams: FAdsParams) {
            val rewardedShowRetryPlacements = ArrayList<FAdsDataModelsPlacementsFailToShow>()

            trySafety({
                parseFailToShow(paramsObject, rewardedShowRetryPlacements, adsParams)
            })
        }
    }
}
