/*
 * Reads two 0/1 integer flags from the rewarded config: skip-direct-sold revenue, and showing an
 * interstitial when rewarded fails. Both are stored in FAdsParams; a null params makes both
 * setters do nothing.
 */
package com.almedex.applovinmax.mappers

import com.almedex.applovinmax.FAdsParams
import org.json.JSONObject

internal class FAdsRewardedMapper private constructor() {

    companion object {

        fun mapRewardedSettings(
            rewardedSettings: JSONObject?,
            params: FAdsParams?) {
            // Elvis binds tighter than ==, so this reads (value ?: 0) == 1. A null settings object
            // gives false, the same as the plain safe-call form on the next line.
            val bIsSkipDirectSold = (rewardedSettings?.optInt(FADS_CONFIG_FEATURE_SKIP_DIRECT_SOLD, 0) ?: 0 == 1)
            val shouldShowInterstitialOnRewardedFail = (rewardedSettings?.optInt(KEY_REWARDED_ON_FAIL_SHOW_INTER, 0) == 1)
            params?.setUPIsSkipDirectSoldRevenueForRewardedWF(bIsSkipDirectSold)
            params?.setUPisNeedShowInterWheRewardedOnFail(shouldShowInterstitialOnRewardedFail)
        }
    }
}
