/*
 * Computes banner-extra precache timings from an FAdsBannerExtraWFModel. It prefers the
 * timeToShowByNetworks entry whose network equals the waterfall name and falls back to the model's
 * global values. The request time is derived from the show time, so getTimeForRequest calls
 * getTimeToShow first. The overloads without a configuration keep the interface defaults.
 */
package banner

import config.FAdsBannerExtraWFModel
import logging.FAdsLogger

class BannerExtraPrecacheTimeProvider : PrecacheTimeProvider {

    override fun getTimeToShow(bannerConfiguration: FAdsBannerExtraWFModel, waterfallName: String?): Long {
        val networkValue = waterfallName?.let { bannerConfiguration.timeToShowByNetworks?.find { it.network == waterfallName } }
        // A null waterfall name gives a fixed 15000 whatever the configuration holds; otherwise
        // the model's own timeToShow is used when no network entry matches.
        var result = if (waterfallName == null) 15_000L else networkValue?.timeToShow ?: bannerConfiguration.timeToShow
        FAdsLogger.instance.log("[Precache bannerExtra]:  getTimeToShow: %s", result)
        return result
    }

    override fun getTimeToShow(waterfallName: String?): Long {
        return super.getTimeToShow(waterfallName)
    }

    override fun getTimeForRequest(bannerConfiguration: FAdsBannerExtraWFModel, waterfallName: String?): Long {
        val timeToShow = getTimeToShow(bannerConfiguration, waterfallName)
        val networkValue = waterfallName?.let { bannerConfiguration.timeToShowByNetworks?.find { it.network == waterfallName } }
        val timeBeforeShow = if (waterfallName == null) 0L else networkValue?.timeForPrecache ?: bannerConfiguration.timeForPrecache
        // Example: timeToShow 20000 and timeForPrecache 5000 give a request time of 15000; with no
        // waterfall name it is 15000 minus 0.
        val result = timeToShow - timeBeforeShow
        FAdsLogger.instance.log("[Precache bannerExtra]:  getTimeForRequest: %s", result)
        return result;
    }

    override fun getTimeForRequest(waterfallName: String?): Long {
        return super.getTimeForRequest(waterfallName)
    }
}
