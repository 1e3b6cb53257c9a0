/*
 * Computes banner show and precache delays from a waterfall model passed by the caller, preferring
 * the entry for the given network over the model's own values. The request time is the show time
 * minus the precache lead.
 */
package com.almedex.applovinmax.banner.domain

import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel
import com.almedex.applovinmax.logs.LogManager

private const val KEY_TAG = "[Precache bannerExtra]: "

class FAdsBannerExtraPrecacheTimeUseCaseImpl : FAdsBannerPrecacheTimeUseCase {
    private fun findFAdsBannerTimeToShowByNetworksModel(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        network: String?
    ): FAdsBannerTimeToShowByNetworksModel? {
        // Returns the first entry whose network matches; returns null when the list is absent or
        // nothing matches.
        return fAdsBannerExtraWFModel.listOfFAdsBannerTimeToShowByNetworks?.firstOrNull { networkDelays ->
            networkDelays.network == network
        }
    }

    override fun getTimeForRequest(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        network: String?,
    ): Long {
        var time = getTimeToShow(fAdsBannerExtraWFModel, network)
        // A null network, or a null from the lookup chain, subtracts 0. Example: show 15000 and
        // precache 3000 give 12000, and a precache larger than the show time gives a negative
        // result.
        val timeToRequest = network?.let { mediation ->
            findFAdsBannerTimeToShowByNetworksModel(fAdsBannerExtraWFModel, mediation)
                ?.timeForPrecache ?: fAdsBannerExtraWFModel.timeForPrecache
        } ?: 0L
        time -= timeToRequest
        LogManager.writeLogs("$KEY_TAG getTimeForRequest: %s", time)
        return time
    }

    override fun getTimeToShow(
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
        network: String?,
    ): Long {
        // A null network, or a null from the lookup chain, falls back to 15000.
        val timeToShow = network?.let { mediation ->
            findFAdsBannerTimeToShowByNetworksModel(fAdsBannerExtraWFModel, mediation)
                ?.timeToShow ?: fAdsBannerExtraWFModel.timeToShow
        } ?: 15000L

        LogManager.writeLogs("$KEY_TAG getTimeToShow: %s", timeToShow)
        return timeToShow
    }
}
