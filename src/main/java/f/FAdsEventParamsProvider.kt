/*
 * Builds event parameters for ad events. encodeFlags packs FlagsParams into a decimal bit mask,
 * and the two banner level properties choose a log level from a feature check and the number of
 * days since install.
 */
package f

import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker

internal class FAdsEventParamsProvider(
    private val featureFlagProvider: FeatureChecker?,
    private val params: FAdsParams,
    private val installDays: usecase.FAdsCountDaysFromInstallUseCase,
) : EventParamsProvider {


    override fun encodeFlags(flagsParams: FlagsParams): String {
        // <editor-fold desc="essential flag building">
        var flags = if (flagsParams.isBidding) {
            1L
        } else {
            0L
        }
        // A null orientation sets neither of its two bits.
        flagsParams.requestIsLandscape?.let {
            if (it) {
                flags = flags or 4L
            } else {
                flags = flags or 2L
            }
        }
        flagsParams.showIsLandscape?.let {
            if (it) {
                flags = flags or 32L
            } else {
                flags = flags or 16L
            }
        }
        // </editor-fold>

        // <editor-fold desc="optional content url params flag">
        flags = featureFlagProvider?.let { featureFlagProvider ->
            if (featureFlagProvider.isBlocked(AdsFeature.AD_CONTENT_TARGET_URL) && flagsParams.isContentUrlParams) {
                flags or 8L
            } else {
                flags
            }
        } ?: flags
        // </editor-fold>
        return flags.toString(10)
    }

    /**
     * Whether sending event should be allowed for enabled and days bounds
     * @param enabled whether type of event enabled
     * @param daysToBoundary days length until sending not allowed
     */
    fun resolveLevel(
        enabled: Boolean,
        daysToBoundary: Long,
    ): Int {
        // With a boundary of 7, 3 days installed gives DEFAULT and 7 days gives DEBUG.
        val daysInstalled = installDays.count.toLong()
        return if (enabled && daysInstalled < daysToBoundary) {
            LogLevel.DEFAULT.level
        } else {
            LogLevel.DEBUG.level
        }
    }

    /**
     * A null provider counts as disabled, so the level is DEBUG. lastLoadTime serves as the day
     * boundary, and is 7 when null.
     */
    override val bannerRequestLevel: Int
        get() = resolveLevel(
            featureFlagProvider?.isBlocked(AdsFeature.BANNER_REQUEST_EVENT_SEND) == true,
            params.lastLoadTime ?: 7L,
        )

    override val bannerCachedLevel: Int
        get() = resolveLevel(
            featureFlagProvider?.isBlocked(AdsFeature.BANNER_CACHED_EVENT_SEND) == true,
            params.lastShowTime ?: 7L,
        )
}
