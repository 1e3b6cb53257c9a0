/*
 * Declares the banner timing calculations with default bodies, so an implementation overrides only
 * what it uses. Request, adjusted and precache times default to 0, show times default to 15000,
 * and the waterfall lookup defaults to null.
 */
package c

import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel

interface BannerTimingProvider {
    fun adjustedTime(requestTime: Long, precacheTime: Long, waterfallName: String?): Long =
        0L

    fun requestTimeDefault(waterfallName: String?): Long =
        0L

    /**
     * This is the same 15000 fallback that both implementations use when no configured show time
     * is found.
     */
    fun showTimeDefault(waterfallName: String?): Long =
        15000L

    fun findWaterfall(
        waterfallName: String?
    ): FAdsBannerTimeToShowByNetworksModel? = null

    fun requestTimeForBannerExtra(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        waterfallName: String?,
    ): Long = 15000L

    fun precacheTimeForBannerExtra(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        waterfallName: String?,
    ): Long = 0L
}
