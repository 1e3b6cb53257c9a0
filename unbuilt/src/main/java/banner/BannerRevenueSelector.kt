/*
 * Picks, from a list of loaded banners, the one with the highest non-negative revenue, logging
 * each candidate on the way.
 */
package banner

import adapters.BannerAPI
import com.almedex.applovinmax.isNotNegativeDouble
import logging.FAdsLogger
import java.math.BigDecimal

internal class BannerRevenueSelector {

    companion object {

        fun selectBannerWithMaxRevenue(banners: List<BannerAPI>,
                                       isEcpmTest: Boolean): BannerAPI? {
            FAdsLogger.instance.log("[Banner adapter] getBannerWithMaxRevenue: %s ", banners.size)
            // Starting below zero lets any non-negative revenue win; an empty list, or one where
            // every revenue is negative, returns null.
            var ecpm = -1.0
            var bestBanner: BannerAPI? = null
            banners.forEach { bannerAPI ->
                val revenue = bannerAPI.revenue
                // Prices are printed only in ecpm test mode; otherwise -1 is logged.
                FAdsLogger.instance.log("[Banner adapter] getBannerWithMaxRevenue: item %s, pr before= %s, pr after= %s",
                        bannerAPI.status,
                        if (isEcpmTest) BigDecimal.valueOf(bannerAPI.ecpm).toPlainString() else -1,
                        if (isEcpmTest) BigDecimal.valueOf(revenue).toPlainString() else -1)

                // The strict comparison keeps the earlier banner when two revenues tie.
                if (revenue.isNotNegativeDouble() && revenue > ecpm) {
                    ecpm = revenue
                    bestBanner = bannerAPI
                }
            }
            return bestBanner
        }
    }
}
