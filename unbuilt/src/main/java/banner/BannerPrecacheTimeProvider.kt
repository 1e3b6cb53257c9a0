/*
 * Supplies regular banner precache timings from the interstitialListener settings held in
 * FAdsParams. It picks the timeToShowByNetworks entry that matches the waterfall name before the
 * global values. The overloads taking an FAdsBannerExtraWFModel ignore it and return the interface
 * defaults crosswise, so there getTimeToShow yields 15000 and getTimeForRequest yields 0.
 */
package banner

import com.almedex.applovinmax.FAdsParams
import config.FAdsBannerExtraWFModel
import logging.FAdsLogger

internal class BannerPrecacheTimeProvider constructor(private val adsParams: FAdsParams) : PrecacheTimeProvider {

    override fun getTimeToShow(bannerConfiguration: FAdsBannerExtraWFModel, waterfallName: String?): Long {
        return super.getTimeForRequest(bannerConfiguration, waterfallName)
    }

    override fun getTimeToShow(waterfallName: String?): Long {
        val adPlacements = adsParams.interstitialListener
        val networkValue = waterfallName?.let { adPlacements?.timeToShowByNetworks?.find { it.network == waterfallName } }
        // A null waterfall gives 15000; otherwise, when both the network entry and the global
        // value are missing, the result also ends at 15000.
        val result = if (waterfallName == null) 15_000L else networkValue?.timeToShow ?: adPlacements?.globalTimeToShow ?: 15_000L
        FAdsLogger.instance.log("[Precache banner]:  getTimeToShow: %s", result)
        return result
    }

    override fun getTimeForRequest(bannerConfiguration: FAdsBannerExtraWFModel, waterfallName: String?): Long {
        return super.getTimeToShow(bannerConfiguration, waterfallName)
    }

    override fun getTimeForRequest(waterfallName: String?): Long {
        val timeToShow = getTimeToShow(waterfallName)
        val adPlacements = adsParams.interstitialListener
        val networkValue = waterfallName?.let { adPlacements?.timeToShowByNetworks?.find { it.network == waterfallName } }
        val timeBeforeShow = if (waterfallName == null) 0L else networkValue?.timeForPrecache
                ?: adPlacements?.globalTimeForPrecache
                ?: 0L

        // Example: show time 15000 and precache time 3000 give a request time of 12000; a null
        // waterfall gives 15000 minus 0.
        val result = timeToShow - timeBeforeShow
        FAdsLogger.instance.log("[Precache banner]:  getTimeForRequest: %s", result)
        return result
    }
}
