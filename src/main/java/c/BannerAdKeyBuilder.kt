/*
 * Builds the string keys that identify banner ad requests from a base key and lists of
 * `BannerWaterfall` entries. `buildKeyForFlags` chooses the form by feature flag: the main-key
 * form when BANNER_EXTRA_WF is on, the cascade form when IS_BANNER_CASCADE_FLOOR is on, and the
 * bare base key otherwise. `buildExtraKey` and `buildCascadeKeyForFlags` are the public entry
 * points that delegate to it. `buildExtraWaterfallKey` separately builds a network=ecpm key, and
 * only while BANNER_EXTRA_WF is on. Every composed key is passed through
 * `FAdsConfigUtils.truncateToMax`, and no state is kept between calls.
 */
package c

import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.toDecimalString
import features.Feature
import features.FeatureChecker
import waterfall.BannerWaterfall

abstract class BannerAdKeyBuilder {
    companion object {
        internal fun buildMainKey(
            baseAdKey: String,
            arrayOfBannerMainWaterfall: List<BannerWaterfall>?
        ): String {
            // A null or empty list returns the base key as is, without truncation.
            return if (arrayOfBannerMainWaterfall.isNullOrEmpty()) {
                baseAdKey
            } else {
                FAdsConfigUtils.truncateToMax(
                    buildString {
                        append(baseAdKey)
                        append(":")
                        // The "main" marker is added only when the base key does not already start
                        // with it, ignoring case. For example, base "banner" with ids a,b gives
                        // "banner:maina|b", while "MainBanner" gives "MainBanner:a|b".
                        if (!baseAdKey.startsWith("main", ignoreCase = true)) {
                            append("main")
                        }
                        arrayOfBannerMainWaterfall.forEachIndexed { index, banner ->
                            append(banner.creativeId)
                            // Pipes go only between ids, so the key never ends with one.
                            if (index != arrayOfBannerMainWaterfall.lastIndex) {
                                append("|")
                            }
                        }
                    }.trim()
                )
            }
        }

        internal fun buildCascadeKey(
            baseAdKey: String,
            arrayOfBannerWaterfall: List<BannerWaterfall>?,
            lastVisibleWaterfallName: String?
        ): String {
            return if (arrayOfBannerWaterfall.isNullOrEmpty()) {
                baseAdKey
            } else {
                val cds = StringBuilder()
                var hasSeenHeader = false

                // The first pass puts the creativeId of the first banner whose version equals
                // `lastVisibleWaterfallName` at the front. Later banners with the same version are
                // not moved.
                arrayOfBannerWaterfall.forEach { banner ->
                    if (banner.version == lastVisibleWaterfallName && !hasSeenHeader) {
                        cds.append(banner.creativeId)
                        hasSeenHeader = true
                    }
                }

                arrayOfBannerWaterfall.forEachIndexed { index, banner ->
                    if (index != arrayOfBannerWaterfall.indexOfFirst { it.version == lastVisibleWaterfallName }) {
                        // The pipe is added only once something is in the builder, so the key
                        // never starts with a pipe.
                        if (cds.isNotEmpty()) {
                            cds.append("|")
                        }
                        cds.append(banner.creativeId)
                    }
                }

                var key = cds.trim().toString()
                val pipeIndex = key.indexOf("|")
                // With a single id there is no pipe, and the whole key keeps its colons.
                if (pipeIndex != -1) {
                    // The part up to the first pipe stays as is, colons are stripped from the rest
                    key = key.substring(0, pipeIndex + 1) + key.substring(pipeIndex + 1).replace(":", "")
                }
                FAdsConfigUtils.truncateToMax(key)
            }
        }

        @Synchronized
        fun buildExtraWaterfallKey(
            featureFlagProvider: FeatureChecker?,
            baseAdKey: String,
            lastVisibleWaterfallName: String?,
            arrayOfBannerWaterfalls: List<BannerWaterfall>
        ): String? {
            // A null provider or a disabled flag yields null rather than a key.
            return if (featureFlagProvider?.isEnabled(Feature.BANNER_EXTRA_WF) == true) {
                FAdsConfigUtils.truncateToMax(
                    buildString {
                        append(baseAdKey)
                        append("=")
                        // A null name is appended as the text "null" by the string builder.
                        append(lastVisibleWaterfallName)
                        append("|")
                        arrayOfBannerWaterfalls.forEachIndexed { index, banner ->
                            if (!baseAdKey.startsWith(banner.networkName, ignoreCase = true)) {
                                append(banner.networkName)
                                append("=")
                                append(banner.ecpm.toDecimalString())
                            }
                        }
                    }.trim()
                )
            } else {
                null
            }
        }

        internal fun buildKeyForFlags(
            featureFlagProvider: FeatureChecker?,
            baseAdKey: String,
            lastVisibleWaterfallName: String?,
            arrayOfBannerWaterfallsExtra: List<BannerWaterfall>?,
            arrayOfBannerCascadeWaterfalls: List<BannerWaterfall>?
        ): String {
            return when {
                // The extra-waterfall flag is checked first, so it wins when both flags are on.
                featureFlagProvider?.isEnabled(Feature.BANNER_EXTRA_WF) == true -> {
                    buildMainKey(baseAdKey, arrayOfBannerWaterfallsExtra)
                }

                featureFlagProvider?.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR) == true -> {
                    buildCascadeKey(baseAdKey, arrayOfBannerCascadeWaterfalls, lastVisibleWaterfallName)
                }

                else -> baseAdKey
            }
        }

        @Synchronized
        fun buildExtraKey(
            featureFlagProvider: FeatureChecker?,
            key: String,
            arrayOfBannerWaterfallsExtra: List<BannerWaterfall>,
        ): String {
            // The cascade list and name are passed as null. If only the cascade flag is on,
            // `buildCascadeKey` therefore returns the key unchanged.
            return buildKeyForFlags(featureFlagProvider, key, null, arrayOfBannerWaterfallsExtra, null)
        }

        @Synchronized
        fun buildCascadeKeyForFlags(
            featureFlagProvider: FeatureChecker?,
            key: String,
            arrayOfBannerWaterfallsExtra: List<BannerWaterfall>,
            arrayOfBannerCascadeWaterfalls: List<BannerWaterfall>?,
            lastVisibleWaterfallName: String?
        ): String {
            return buildKeyForFlags(
                featureFlagProvider,
                key,
                lastVisibleWaterfallName,
                arrayOfBannerWaterfallsExtra,
                arrayOfBannerCascadeWaterfalls
            )
        }
    }
}
