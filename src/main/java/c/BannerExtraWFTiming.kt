/*
 * Works out banner-extra show and request delays from an `FAdsBannerExtraWFModel`. A per-network
 * entry matched by `waterfallName` overrides the model-wide value. A null name skips both and uses
 * 15000 for show and 0 for precache. The request delay is the show delay minus the precache time.
 */
package c

import logging.Logger
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel

internal class BannerExtraWFTiming : BannerTimingProvider {
    override fun requestTimeForBannerExtra(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        waterfallName: String?,
    ): Long {
        val timeToShowGlobal = waterfallName?.let {
            // If the entry is missing, or its value is null, the model-wide value is used. If that
            // is null too, 15000 applies.
            findBannerExtraWaterfall(fAdsBannerExtraWFModel, it)?.timeToShow
                ?: fAdsBannerExtraWFModel.timeToShow
        } ?: 15000L
        Logger.printLog("[Precache bannerExtra]:  getTimeToShow: %s", timeToShowGlobal)

        return timeToShowGlobal
    }

    override fun precacheTimeForBannerExtra(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        waterfallName: String?,
    ): Long {
        val timeToShow = requestTimeForBannerExtra(fAdsBannerExtraWFModel, waterfallName)

        val timeForPrecache = waterfallName?.let {
            findBannerExtraWaterfall(fAdsBannerExtraWFModel, it)?.timeForPrecache
                ?: fAdsBannerExtraWFModel.timeForPrecache
        } ?: 0L

        // For example, 15000 - 3000 = 12000. Nothing clamps the result, so a precache time larger
        // than the show time gives a negative value.
        val timeForRequest = timeToShow - timeForPrecache

        Logger.printLog("[Precache bannerExtra]:  getTimeForRequest: %s", timeForRequest)

        return timeForRequest
    }

    fun findBannerExtraWaterfall(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        waterfallName: String?
    ): FAdsBannerTimeToShowByNetworksModel? {
        return fAdsBannerExtraWFModel
            .listOfFAdsBannerTimeToShowByNetworks
            ?.find { it.network == waterfallName }
    }
}
