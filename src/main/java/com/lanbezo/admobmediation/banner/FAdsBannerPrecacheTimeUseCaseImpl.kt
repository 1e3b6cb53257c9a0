/*
 * Derives banner timing in milliseconds for a mediation network key: how long a banner stays on
 * screen and how far ahead the next request starts. Each value comes from the per-network entry,
 * then the global banner value, then a constant. Both request-time methods subtract the precache
 * lead from a show time.
 */
package com.lanbezo.admobmediation.banner

import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsMath
import com.lanbezo.admobmediation.FAdsParams
import kotlin.math.max

class FAdsBannerPrecacheTimeUseCaseImpl(
    private val fAdsParams: FAdsParams
) : FAdsBannerPrecacheTimeUseCase {
    companion object {
        /**
         * Upper cap applied only by getTimeForRequest.
         */
        private const val REQUEST_TIME_LIMIT_MS = 5_000L
        private const val DEFAULT_SHOW_TIME = 15_000L
        private const val DEFAULT_PRECACHE_TIME = 0L
        /**
         * Appears only in the log text of logTimeCalculation.
         */
        private const val DEFAULT_VALUE_ZERO = 0L
    }

    /**
     * Example: a null key gives 15000 - 0 = 15000, capped to 5000; an entry with show 4000 and
     * precache 1000 gives 3000. No lower bound applies, so precache above show time yields a
     * negative value.
     */
    override fun getTimeForRequest(keyFromMediation: String?): Long {
        val timeToShow = getTimeToShow(keyFromMediation)
        val timeForPrecache = getPrecacheTime(keyFromMediation)
        val calculatedTime = timeToShow - timeForPrecache
        val result =  if (calculatedTime > REQUEST_TIME_LIMIT_MS) REQUEST_TIME_LIMIT_MS else calculatedTime

        FAdsUtils.logIfDebug("[Precache banner]: " + " getTimeForRequest: $result")
        return result

    }

    /**
     * Example: show 20000, precache 3000, default 15000 gives adjusted 17000 and upper bound
     * 12000, so 12000. The max keeps the upper bound non-negative when precache exceeds
     * defaultTime.
     */
    override fun clampRequestTime(timeToShow: Long, defaultTime: Long, keyFromMediation: String?): Long {
        val timeForPrecache = getPrecacheTime(keyFromMediation)
        val adjustedTime = timeToShow - timeForPrecache
        val result = FAdsMath.clamp(
            adjustedTime,
            0L,
            max(0L, defaultTime - timeForPrecache)
        )
        logTimeCalculation(
            result = result,
            adjustedTime = adjustedTime,
            timeToShow = timeToShow,
            timeForPrecache = timeForPrecache,
            defaultTime = defaultTime
        )

        return result
    }
    /**
     * A null key skips the lookup and returns 15000 directly.
     */
    override fun getTimeToShow(keyFromMediation: String?): Long {
        val defaultTime = DEFAULT_SHOW_TIME
        val timeToShow = if (keyFromMediation == null) {
            defaultTime
        } else {
            val networkSettings = findBannerConfig(keyFromMediation)
            networkSettings?.timeToShow
                ?: fAdsParams.getBannerAd()?.globalTimeToShow
                ?: defaultTime
        }

        FAdsUtils.logIfDebug("[Precache banner]: " + " getTimeToShow: $timeToShow")
        return timeToShow
    }

    /**
     * Missing values fall back to 0, leaving show times unreduced.
     */
    private fun getPrecacheTime(key: String?): Long {
        if (key == null) return DEFAULT_PRECACHE_TIME

        val networkSettings = findBannerConfig(key)
        val precacheTime = networkSettings?.timeForPrecache
            ?: fAdsParams.getBannerAd()?.globalTimeForPrecache

        return precacheTime ?: DEFAULT_PRECACHE_TIME
    }

    /**
     * First entry whose network equals the key, or null when config, list or match is absent.
     */
    override fun findBannerConfig(key: String?): FAdsBannerTimeToShowByNetworksModel? {
        return fAdsParams.getBannerAd()
            ?.listOfFAdsBannerTimeToShowByNetworks
            ?.find { it.network == key }
    }

    private fun logTimeCalculation(
        result: Long,
        adjustedTime: Long,
        timeToShow: Long,
        timeForPrecache: Long,
        defaultTime: Long
    ) {
        FAdsUtils.logIfDebug(
            "[Precache banner]: " +
                " getTimeForRequest: $result = clamp(\n" +
                "            adjustedTime $adjustedTime = (timeToShow $timeToShow - timeForPrecache $timeForPrecache),\n" +
                "            DEFAULT_VALUE_ZERO $DEFAULT_VALUE_ZERO,\n" +
                "            max(DEFAULT_VALUE_ZERO $DEFAULT_VALUE_ZERO, defaultTime $defaultTime - timeForPrecache $timeForPrecache)\n" +
                "        )"
        )
    }
}
