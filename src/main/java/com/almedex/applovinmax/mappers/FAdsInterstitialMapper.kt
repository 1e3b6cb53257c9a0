/*
 * Reads the skip-direct-sold flag from two interstitial config objects and stores it in
 * FAdsParams. One setter is for the fast waterfall and one is for the regular waterfall.
 */
package com.almedex.applovinmax.mappers

import com.almedex.applovinmax.FAdsParams
import org.json.JSONObject

internal class FAdsInterstitialMapper private constructor() {

    companion object {

        fun mapInterstitialFastSettings(
            interstitialFastSettings: JSONObject?,
            params: FAdsParams?
        ) {
            // A null settings object makes the safe call yield null, and null == 1 is false; a
            // missing key defaults to 0. Either way the flag is turned off, and only the integer 1
            // turns it on.
            val bIsSkipDirectSold = interstitialFastSettings?.optInt(FADS_CONFIG_FEATURE_SKIP_DIRECT_SOLD, 0) == 1
            params?.setUPIsSkipDirectSoldRevenueForInterstitialFastWF(bIsSkipDirectSold)
        }

        fun mapInterstitialSettings(
            interstitialSettings: JSONObject?,
            params: FAdsParams?
        ) {
            val bIsSkipDirectSold = interstitialSettings?.optInt(FADS_CONFIG_FEATURE_SKIP_DIRECT_SOLD, 0) == 1
            params?.setUPIsSkipDirectSoldRevenueForInterstitialWF(bIsSkipDirectSold)
        }
    }
}
