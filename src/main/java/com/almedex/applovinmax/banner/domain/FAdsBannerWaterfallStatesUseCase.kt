/*
 * Builds pipe-separated summary strings of banner waterfall states and revenues, but only when a
 * non-null provider reports BANNER_EXTRA_WF as enabled. With the flag off or the provider null,
 * createWaterfallStates returns the key unchanged and createWaterfallStatesRevenue returns null.
 * Both functions are @Synchronized on the companion, so concurrent callers run one at a time. Each
 * built string is trimmed and passed through FAdsUtils.getMaxAllowedStringForFirebase before being
 * returned.
 */
package com.almedex.applovinmax.banner.domain

import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.toBigDecimalString

class FAdsBannerWaterfallStatesUseCase private constructor() {

    companion object {
        @Synchronized
        fun createWaterfallStates(
            provider: FeatureFlagProvider?,
            key: String,
            arrayOfBannerWaterfalls: List<BannerAPI>
        ): String {
            return if (provider != null && provider.isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF)) {
                val sb = StringBuilder()
                sb.append(key)
                sb.append(":")
                // "main" is added straight after the colon, with no separator, unless the key
                // already equals "main" ignoring case. With states "s1" and "s2", key "extra"
                // gives "extra:mains1|s2" and key "MAIN" gives "MAIN:s1|s2".
                if (!key.equals("main", true))
                    sb.append("main")
                arrayOfBannerWaterfalls.forEachIndexed { index, waterfall ->
                    sb.append(waterfall.getWaterfallsStatesValue())
                    // The separator goes only between entries, so there is no trailing "|".
                    if (index != arrayOfBannerWaterfalls.lastIndex)
                        sb.append("|")
                }
                FAdsUtils.getMaxAllowedStringForFirebase(sb.trim().toString())!!
            } else key
        }

        @Synchronized
        fun createWaterfallStatesRevenue(
            provider: FeatureFlagProvider?,
            wfId: String?,
            revenue: String?,
            arrayOfBannerWaterfalls: List<BannerAPI>
        ): String? {
            return if (provider != null && provider.isFeatureEnabled(FeatureFlags.BANNER_EXTRA_WF)) {
                val sb = StringBuilder()
                sb.append(wfId)
                sb.append("=")
                sb.append(revenue)
                sb.append("|")
                // Other waterfalls' revenues, excluding the one already written first.
                val othersStart = sb.length
                arrayOfBannerWaterfalls.forEachIndexed { _, waterfall ->
                    if (!wfId.equals(waterfall.getWFBannerId(), true)) {
                        if (sb.length > othersStart)
                            sb.append("|")
                        sb.append(waterfall.getWFBannerId())
                        sb.append("=")
                        sb.append(waterfall.getRealBannerRevenue().toBigDecimalString())
                    }
                }
                FAdsUtils.getMaxAllowedStringForFirebase(sb.trim().toString())
            } else null
        }
    }
}
