/*
 * Reads the test switches "isTestFailToPlay" and "isTestFailToShow" from optional JSON extra info
 * and stores them on FAdsParams, either for rewarded ads or for interstitials. Each switch is set
 * on every call, so values from earlier calls never remain.
 */
package com.almedex.applovinmax

import org.json.JSONObject

class FAdsFailToPlayShowMapper private constructor() {

    companion object {

        fun mapRewarded(extraInfo : JSONObject?, adsParams: FAdsParams) {
            if (extraInfo != null) {
                if (extraInfo.has("isTestFailToPlay")) {
                    // Only the value 1 enables the option, so 0 or 2 give false. getInt throws
                    // JSONException when the value cannot be read as an int.
                    adsParams.setUpIsRewardedTestOptionFailToPlayEnabled(extraInfo.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setUpIsRewardedTestOptionFailToPlayEnabled(false)
                }
                if (extraInfo.has("isTestFailToShow")) {
                    adsParams.setUpIsRewardedTestOptionFailToShowEnabled(extraInfo.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setUpIsRewardedTestOptionFailToShowEnabled(false)
                }
            } else {
                // Null extra info turns off both rewarded test options.
                adsParams.setUpIsRewardedTestOptionFailToPlayEnabled(false)
                adsParams.setUpIsRewardedTestOptionFailToShowEnabled(false)
            }
        }

        fun mapInterstitial(extraInfo : JSONObject?, adsParams: FAdsParams) {
            //as default: false
            if (extraInfo != null) {
                if (extraInfo.has("isTestFailToPlay")) {
                    adsParams.setUpIsInterstitialTestOptionFailToPlayEnabled(extraInfo.getInt("isTestFailToPlay") == 1)
                } else {
                    adsParams.setUpIsInterstitialTestOptionFailToPlayEnabled(false)
                }
                if (extraInfo.has("isTestFailToShow")) {
                    adsParams.setUpIsInterstitialTestOptionFailToShowEnabled(extraInfo.getInt("isTestFailToShow") == 1)
                } else {
                    adsParams.setUpIsInterstitialTestOptionFailToShowEnabled(false)
                }
            }else{
                adsParams.setUpIsInterstitialTestOptionFailToPlayEnabled(false)
                adsParams.setUpIsInterstitialTestOptionFailToShowEnabled(false)
            }
        }
    }
}
