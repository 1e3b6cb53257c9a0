/*
 * Builds the string keys used for banner auction and waterfall decisions from a list of BannerAPI
 * results. Both builders return a plain fallback, null or the unchanged key, unless the
 * BANNER_EXTRA_WF flag is enabled, and both pass the finished string through truncate. As
 * @Synchronized companion functions, the two share one lock on the companion object.
 */
package banner

import adapters.BannerAPI
import com.almedex.applovinmax.toPlainString
import com.almedex.applovinmax.truncate
import featureflags.FeatureFlag
import featureflags.FeatureFlagProvider

internal class BannerKeyBuilder {

    companion object {
        /**
         * Key for auction in format:
         * bannerIdentifier=appliedParam|network1=ecpm1network2=ecpm2
         * where every entry except the one matching bannerIdentifier is listed.
         */
        @Synchronized
        fun buildExtraKey(
            featureFlagsResolver: FeatureFlagProvider?,
            const_bannerIdentifier: String?,
            appliedParam: String?,
            res: List<BannerAPI>
        ): String? {
            // A null provider counts as disabled, so the extra key is null.
            if (featureFlagsResolver?.isEnabled(FeatureFlag.BANNER_EXTRA_WF) != true) return null
            return StringBuilder()
                .append(const_bannerIdentifier)
                .append("=")
                .append(appliedParam)
                .append("|")
                .apply {
                    res.forEach { bannerAPI ->
                        if (!const_bannerIdentifier.equals(bannerAPI.status, true)) {
                            this.append(bannerAPI.status)
                                .append("=")
                                .append(toPlainString(bannerAPI.ecpm))
                        }
                    }
                }
                .toString()
                .trim().let { key -> truncate(key) }
        }

        /**
         * Key remote waterfall making decisions in next format:
         * key:main followed by the waterfall names separated by "|"
         * ("main" is not added when the key itself is "main").
         */
        @Synchronized
        fun buildWaterfallKey(
            featureFlagsResolver: FeatureFlagProvider?, key: String,
            res: List<BannerAPI>
        ): String {
            // A null provider counts as disabled here too, and the key comes back unchanged.
            if (featureFlagsResolver?.isEnabled(FeatureFlag.BANNER_EXTRA_WF) != true) return key
            return StringBuilder()
                .append(key)
                .append(":")
                .apply {
                    // Example: key extra with networks A and B yields extra:mainA|B, key main
                    // yields main:A|B, and an empty list leaves extra:main.
                    if (!key.equals("main", true)) {
                        append("main")
                    }
                    res.forEachIndexed { index, bannerAPI ->
                        append(bannerAPI.networkName)
                        if (index != res.lastIndex) {
                            append("|")
                        }
                    }
                }
                .toString()
                .trim().let { key -> truncate(key) }
        }
    }
}
