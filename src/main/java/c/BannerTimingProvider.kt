package c

import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel

/**
 * The defaults act as a no-op provider: zero request, adjusted and precache times, a 15000 show
 * time and no waterfall lookup.
 */
interface BannerTimingProvider {
    fun adjustedTime(requestTime: Long, precacheTime: Long, watefallName: String?): Long =
        0L

    fun requestTimeDefault(watefallName: String?): Long =
        0L

    fun showTimeDefault(watefallName: String?): Long =
        15000L

    fun findWaterfall(
        watefallName: String?
    ): FAdsBannerTimeToShowByNetworksModel? = null

    fun requestTimeForBannerExtra(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        watefallName: String?,
    ): Long = 15000L

    fun precacheTimeForBannerExtra(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        watefallName: String?,
    ): Long = 0L
}
