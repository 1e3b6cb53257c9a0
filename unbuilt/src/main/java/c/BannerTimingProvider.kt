package c

import settings.BannerExtraWFModel
import settings.NetworkTiming

/**
 * The defaults act as a no-op provider: zero request, adjusted and precache times, a 15000 show
 * time and no waterfall lookup.
 */
internal interface BannerTimingProvider {
    fun adjustedTime(requestTime: Long, precacheTime: Long, watefallName: String?): Long =
        0L

    fun requestTimeDefault(watefallName: String?): Long =
        0L

    fun showTimeDefault(watefallName: String?): Long =
        15000L

    fun findWaterfall(
        watefallName: String?
    ): NetworkTiming? = null

    fun requestTimeForBannerExtra(
        fAdsBannerExtraWFModel: BannerExtraWFModel,
        watefallName: String?,
    ): Long = 15000L

    fun precacheTimeForBannerExtra(
        fAdsBannerExtraWFModel: BannerExtraWFModel,
        watefallName: String?,
    ): Long = 0L
}
