/*
 * Sets the fail-to-play and fail-to-show test flags on FAdsParams from a JSON object, with one
 * method for rewarded and one for interstitial ads. A flag is true only when its key exists and
 * getInt returns 1, and a null object sets both flags false.
 */
package com.lanbezo.applovinmax

import org.json.JSONException
import org.json.JSONObject

abstract class AdTestOptions {

    companion object {

        @Throws(JSONException::class)
        fun applyRewardedTestOptions(json: JSONObject?, adsParams: FAdsParams) {
            if (json != null) {
                // For example, {"isTestFailToPlay":1} gives play true and show false. A
                // non-numeric value makes getInt throw JSONException, and if the second key
                // throws, the first flag has already been set.
                adsParams.setRewardedFailToPlayEnabled(json.has("isTestFailToPlay") && json.getInt("isTestFailToPlay") == 1)
                adsParams.setRewardedFailToShowEnabled(json.has("isTestFailToShow") && json.getInt("isTestFailToShow") == 1)
            } else {
                adsParams.setRewardedFailToPlayEnabled(false)
                adsParams.setRewardedFailToShowEnabled(false)
            }
        }

        @Throws(JSONException::class)
        fun applyInterstitialTestOptions(json: JSONObject?, adsParams: FAdsParams) {
            if (json != null) {
                adsParams.setInterstitialFailToPlayEnabled(json.has("isTestFailToPlay") && json.getInt("isTestFailToPlay") == 1)
                adsParams.setInterstitialFailToShowEnabled(json.has("isTestFailToShow") && json.getInt("isTestFailToShow") == 1)
            } else {
                adsParams.setInterstitialFailToPlayEnabled(false)
                adsParams.setInterstitialFailToShowEnabled(false)
            }
        }
    }
}
