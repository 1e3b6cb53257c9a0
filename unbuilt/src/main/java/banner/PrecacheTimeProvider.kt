/*
 * Interface for banner precache timings whose defaults are 0 for getTimeToShow with a
 * configuration and 15000 without, and the reverse for getTimeForRequest.
 */
package banner

import config.FAdsBannerExtraWFModel

interface PrecacheTimeProvider {

    fun getTimeToShow(bannerConfiguration: FAdsBannerExtraWFModel, waterfallName: String?): Long {
        return 0;
    }

    fun getTimeToShow(waterfallName: String?): Long {
        return 15_000
    }

    fun getTimeForRequest(bannerConfiguration: FAdsBannerExtraWFModel, waterfallName: String?): Long {
        return 15_000
    }

    fun getTimeForRequest(waterfallName: String?): Long {
        return 0;
    }
}
