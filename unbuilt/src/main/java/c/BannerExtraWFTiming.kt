package c

import logging.Logger
import settings.BannerExtraWFModel
import settings.NetworkTiming

internal class BannerExtraWFTiming : BannerTimingProvider {
    override fun requestTimeForBannerExtra(
        fAdsBannerExtraWFModel: BannerExtraWFModel,
        watefallName: String?,
    ): Long {
        // A null waterfall name gives 15000 without consulting the model. A name with no entry
        // uses the model-wide timeToShow.
        val timeToShowGlobal = watefallName?.let {
            findBannerExtraWaterfall(fAdsBannerExtraWFModel, it)?.timeToShow
                ?: fAdsBannerExtraWFModel.timeToShow
        } ?: 15000L
        Logger.write("[Precache bannerExtra]:  getTimeToShow: %s", timeToShowGlobal)

        return timeToShowGlobal
    }

    override fun precacheTimeForBannerExtra(
        fAdsBannerExtraWFModel: BannerExtraWFModel,
        watefallName: String?,
    ): Long {
        val timeToShow = requestTimeForBannerExtra(fAdsBannerExtraWFModel, watefallName)

        val timeForPrecache = watefallName?.let {
            findBannerExtraWaterfall(fAdsBannerExtraWFModel, it)?.timeForPrecache
                ?: fAdsBannerExtraWFModel.timeForPrecache
        } ?: 0L

        // Not clamped: show 15000 with precache 3000 gives 12000, and a precache above the show
        // time gives a negative value.
        val timeForRequest = timeToShow - timeForPrecache

        Logger.write("[Precache bannerExtra]:  getTimeForRequest: %s", timeForRequest)

        return timeForRequest
    }

    fun findBannerExtraWaterfall(
        adsgoto: BannerExtraWFModel,
        waterfallName: String?
    ): NetworkTiming? {
        return adsgoto
            .listOfTimeToShowByNetworks
            ?.find { it.network == waterfallName }
    }
}
