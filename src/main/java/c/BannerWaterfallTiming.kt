/*
 * Computes banner show and request delays from the manual-delay settings held in `FAdsParams`.
 * Each value is looked up first in the per-network entry matched by name, then in the global
 * setting, and finally falls back to 15000 for show or 0 for precache. `requestTimeDefault` keeps
 * the request delay at 5000 or more, and `adjustedTime` clamps an externally supplied show time
 * and logs how it was derived.
 */
package c

import com.lanbezo.applovinmax.FAdsParams
import logging.Logger
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel

internal class BannerWaterfallTiming(private val fAdsParams: FAdsParams) : BannerTimingProvider {

    /**
     * The parameters are matched by position to the interface's `requestTime` and `precacheTime`,
     * whatever they are named here.
     */
    override fun adjustedTime(
        timeToShow: Long,
        defaultTime: Long,
        waterfallName: String?
    ): Long {
        val timeForPrecache = getPrecacheTime(waterfallName)
        val adjustedTime = timeToShow - timeForPrecache
        val safeLowerBound = 0L
        // `maxOf` keeps the upper bound at 0 or more, so `coerceIn` never gets a lower bound above
        // the upper one. For example, show 20000, default 15000 and precache 3000 give adjusted
        // 17000, upper bound 12000 and result 12000. A precache of 20000 gives an upper bound of 0
        // and result 0.
        val safeUpperBound = maxOf(0L, defaultTime - timeForPrecache)
        val clamped = adjustedTime.coerceIn(safeLowerBound, safeUpperBound)

        logClampedTime(
            clamped,
            adjustedTime,
            timeToShow,
            timeForPrecache,
            defaultTime,
        )
        return clamped
    }

    override fun requestTimeDefault(waterfallName: String?): Long {
        // For example, show 15000 with precache 12000 gives 3000, which is raised to 5000.
        val requestTime = (showTimeDefault(waterfallName) - getPrecacheTime(waterfallName))
            .coerceAtLeast(5000L)
        Logger.printLog("[Precache banner]:  getTimeForRequest: %s", requestTime)
        return requestTime
    }

    override fun showTimeDefault(waterfallName: String?): Long {
        // A null name goes straight to 15000, without consulting the global setting.
        val showTime = waterfallName
            ?.let { findWaterfall(it)?.timeToShow ?: fAdsParams.fAdsBannerManualDelaysModel?.globalTimeToShow }
            ?: 15000L
        Logger.printLog("[Precache banner]:  getTimeToShow: %s", showTime)
        return showTime
    }

    private fun logClampedTime(
        clamped: Long,
        adjustedTime: Long,
        timeToShow: Long,
        timeForPrecache: Long,
        defaultTime: Long,
    ) {
        // The message spells out the clamp formula with its actual operands.
        Logger.printLog(
            "[Precache banner]:  getTimeForRequest: %s = clamp(\n" +
                "            adjustedTime %s = (timeToShow %s - timeForPrecache %s),\n" +
                "            DEFAULT_VALUE_ZERO %s,\n" +
                "            max(DEFAULT_VALUE_ZERO %s, defaultTime %s - timeForPrecache %s)\n" +
                "        )",
            clamped,
            adjustedTime,
            timeToShow,
            timeForPrecache,
            0L,
            0L,
            defaultTime,
            timeForPrecache,
        )
    }

    private fun getPrecacheTime(bannerWaterfallName: String?): Long {
        // As with the show time, a null name gives 0 without checking the global precache value.
        return bannerWaterfallName
            ?.let { findWaterfall(it)?.timeForPrecache ?: fAdsParams.fAdsBannerManualDelaysModel?.globalTimeForPrecache }
            ?: 0L
    }

    override fun findWaterfall(
        waterfallName: String?
    ): FAdsBannerTimeToShowByNetworksModel? {
        return fAdsParams.fAdsBannerManualDelaysModel
            ?.listOfFAdsBannerTimeToShowByNetworks
            ?.find { it.network == waterfallName }
    }
}
