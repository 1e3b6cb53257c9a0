/*
 * Turns the display-delay array of a JSON config into a list of from/to placement rules, with each
 * delay stored in milliseconds.
 */
package com.almedex.applovinmax.mappers

import com.almedex.applovinmax.convertSecToMs
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialPlacementsDelaysModel
import com.almedex.applovinmax.trySafety
import org.json.JSONObject

internal class FAdsInterstitialPlacementsDelaysMapper private constructor() {

    companion object {

        fun mapInterstitialPlacementBlockedByDelay(config: JSONObject?): MutableList<FAdsInterstitialPlacementsDelaysModel> {
            val rules = mutableListOf<FAdsInterstitialPlacementsDelaysModel>()
            // getJSONArray and getJSONObject throw on a value of the wrong type. Rules added
            // before such an element stay in the list, because the list is declared outside
            // trySafety.
            trySafety {
                // A null config, or one without the array key, returns an empty list.
                if (config != null && config.has(KEY_INTERSTITIAL_PLACEMENT_ARRAY)) {
                    val placementsArray = config.getJSONArray(KEY_INTERSTITIAL_PLACEMENT_ARRAY)
                    for (i in 0 until placementsArray.length()) {
                        val placementInfo = placementsArray.getJSONObject(i)
                        // Missing from/to fields become empty strings and a missing delay becomes
                        // 0.0. An element with none of the keys still adds a rule, with zero
                        // delay.
                        val fromPlacementId = placementInfo.optString(KEY_INTERSTITIAL_PLACEMENT_FROM, "")
                        val toPlacementId = placementInfo.optString(KEY_INTERSTITIAL_PLACEMENT_TO, "")
                        val delayInSec = placementInfo.optDouble(KEY_INTERSTITIAL_PLACEMENT_DELAY, 0.0)
                        // The config gives seconds as a double; convertSecToMs converts it before
                        // the rule is built.
                        val delayInMs = delayInSec.convertSecToMs()
                        rules.add(FAdsInterstitialPlacementsDelaysModel(fromPlacementId, toPlacementId, delayInMs))
                    }
                }
            }
            return rules
        }
    }
}
