/*
 * Computes banner show and precache delays from the manual delays model held in FAdsParams, with
 * per-network entries overriding the global values. getTimeForRequest derives its result from
 * getTimeToShow by subtracting the precache lead.
 */
package com.almedex.applovinmax.banner.domain

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel
import com.almedex.applovinmax.logs.LogManager

private const val KEY_TAG = "[Precache banner]: "

class FAdsBannerPrecacheTimeUseCaseImpl(
    private val fAdsParams: FAdsParams,
) : FAdsBannerPrecacheTimeUseCase {

    private fun findFAdsBannerTimeToShowByNetworksModel(network: String?): FAdsBannerTimeToShowByNetworksModel? {
        // Null when the delays model, its network list or a matching entry is missing; the first
        // match wins.
        return fAdsParams.fAdsBannerManualDelaysModel?.let { fAdsBannerDelaysModel ->
            fAdsBannerDelaysModel.listOfFAdsBannerTimeToShowByNetworks?.firstOrNull { networkDelays ->
                networkDelays.network == network
            }
        }
    }

    override fun getTimeForRequest(network: String?): Long {
        var time = getTimeToShow(network)
        // Uses the per-network precache, else the global one, else 0; for example, show 10000
        // minus precache 2500 gives 7500.
        val timeToRequest = network?.let { mediation ->
            findFAdsBannerTimeToShowByNetworksModel(mediation)?.timeForPrecache
                ?: fAdsParams.fAdsBannerManualDelaysModel?.globalTimeForPrecache
        } ?: 0L
        time -= timeToRequest
        LogManager.writeLogs("$KEY_TAG getTimeForRequest: %s", time)
        return time
    }

    override fun getTimeToShow(network: String?): Long {

        // A null network, or no configured per-network or global value, falls back to 15000.
        val timeToShow = network?.let { mediation ->
            findFAdsBannerTimeToShowByNetworksModel(mediation)?.timeToShow
                ?: fAdsParams.fAdsBannerManualDelaysModel?.globalTimeToShow
        } ?: 15000L

        LogManager.writeLogs("$KEY_TAG getTimeToShow: %s", timeToShow)
        return timeToShow
    }
}
