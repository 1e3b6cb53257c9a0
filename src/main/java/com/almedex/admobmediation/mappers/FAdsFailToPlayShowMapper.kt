/*
 * Turns an optional JSON object into the fail-to-play and fail-to-show test flags of one ad type
 * on an FAdsParams. A flag is true only when its key is present and holds the integer 1. A missing
 * key, a null object or any other number sets it to false, so each call overwrites both flags for
 * that ad type.
 */
package com.almedex.admobmediation.mappers

import com.almedex.admobmediation.FAdsParams
import org.json.JSONObject

/**
 * The private constructor means the class is never instantiated, and callers reach the mappers
 * through the companion object.
 */
class FAdsFailToPlayShowMapper private constructor() {
    companion object {
        fun mapInterstitial(
            json: JSONObject?,
            adsParams: FAdsParams
        ) {
            if (json != null) {
                adsParams.setUpIsInterstitialTestOptionFailToPlayEnabled(
                    if (json.has("isTestFailToPlay")) {
                        // getInt throws JSONException when the value cannot be read as a number,
                        // and nothing in this method catches it.
                        json.getInt("isTestFailToPlay") == 1
                    } else {
                        false
                    }
                )
                adsParams.setUpIsInterstitialTestOptionFailToShowEnabled(
                    if (json.has("isTestFailToShow")) {
                        json.getInt("isTestFailToShow") == 1
                    } else {
                        false
                    }
                )
            } else {
                adsParams.setUpIsInterstitialTestOptionFailToPlayEnabled(false)
                adsParams.setUpIsInterstitialTestOptionFailToShowEnabled(false)
            }
        }

        /**
         * Follows the same rules as mapInterstitial, but writes the rewarded flags.
         */
        fun mapRewarded(
            json: JSONObject?,
            adsParams: FAdsParams
        ) {
            if (json != null) {
                adsParams.setUpIsRewardedTestOptionFailToPlayEnabled(if (json.has("isTestFailToPlay")) {
                    json.getInt("isTestFailToPlay") == 1
                } else {
                    false
                })
                adsParams.setUpIsRewardedTestOptionFailToShowEnabled(if (json.has("isTestFailToShow")) {
                    json.getInt("isTestFailToShow") == 1
                } else {
                    false
                })
            } else {
                adsParams.setUpIsRewardedTestOptionFailToPlayEnabled(false)
                adsParams.setUpIsRewardedTestOptionFailToShowEnabled(false)
            }
        }
    }
}
