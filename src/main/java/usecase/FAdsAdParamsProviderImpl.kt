/*
 * Computes ad event parameters from flags, feature switches and days since install. getNetworkName
 * packs the FAdsFlagsParams fields into a bit mask and returns it as a decimal string. getAdCount
 * and getRevenueCount share resolveThreshold, which returns the DEFAULT priority value only while
 * a feature is on and the install is younger than its day limit.
 */
package usecase

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import features.Feature
import features.FeatureChecker

/**
 * FAdsAdParamsProviderImpl - Calculate different date dependent params
 * some features can have different enabled flags based on different time of the installation,
 * e.g. enabled at day one and disable after X days
 */
internal class FAdsAdParamsProviderImpl(
    private val featureFlags: FeatureChecker?,
    private val fAdsParams: FAdsParams,
    private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase
) : FAdsAdParamsProvider {

    /**
     * The bits are: 1 for bidding, 2 or 4 for a portrait or landscape request, 8 for content URL
     * targeting, and 16 or 32 for a portrait or landscape show; a null orientation sets no bit.
     * Example: bidding, portrait request, no show orientation and content URL enabled give 1|2|8 =
     * "11".
     */
    override fun getNetworkName(flagsParams: FAdsFlagsParams): String =
        flagsParams.run {
            ((if (bidding) 0b01L else 0b00L) or
                    (requestIsLandscape?.let { if (it) 0b100L else 0b010L } ?: 0L) or
                    (showIsLandscape?.let { if (it) 0b100000L else 0b010000L } ?: 0L) or
                    (if (featureFlags?.isEnabled(Feature.AD_CONTENT_TARGET_URL) == true && contentUrlParams) 0b1000L else 0b0000L))
                .toString(10)
        }

    override fun getAdCount(): Int =
        resolveThreshold(
            featureFlags?.isEnabled(Feature.BANNER_CACHED_EVENT_SEND) == true,
            fAdsParams.cachedEventDays ?: 7
        )

    override fun getRevenueCount(): Int =
        resolveThreshold(
            featureFlags?.isEnabled(Feature.BANNER_REQUEST_EVENT_SEND) == true,
            fAdsParams.requestEventDays ?: 7
        )

    /**
     * Example with a limit of 7: on day 3 this returns DEFAULT, and on day 7 or later it returns
     * DEBUG; a disabled feature always gives DEBUG.
     */
    private fun resolveThreshold(isFeatureEnabled: Boolean, numberOfDaysFeatureEnabled: Long): Int {
        val daysFromInstall = fAdsCountDaysFromInstallUseCase.count
        return if (isFeatureEnabled && daysFromInstall < numberOfDaysFeatureEnabled) {
            FAdsEventPriority.DEFAULT
        } else {
            FAdsEventPriority.DEBUG
        }.value
    }

    /**
     * Returns the first waterfall response that loaded, or null when there is no waterfall or
     * nothing loaded.
     */
    override fun getNetworkResponseInfo(ad: MaxAd): MaxNetworkResponseInfo? =
        ad.waterfall?.networkResponses?.firstOrNull { it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED }
}
