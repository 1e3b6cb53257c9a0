/*
 * Scans the banner controllers once and returns the one whose revenue passes isValidThreshold and
 * is strictly the greatest, logging each candidate along the way.
 */
package adapter

import banner.BannerController
import com.lanbezo.applovinmax.isValidThreshold
import logging.Logger
import java.math.BigDecimal

/**
 * Picks the banner whose revenue is valid (not negative) and is highest.
 */
internal abstract class BannerRevenueSelector {
    companion object {
        /** Returns the banner with the highest valid revenue, or null if none is valid. */
        fun getBannerWithMaxRevenue(
            arrayOfBannersAPI: List<BannerController>,
            logDebug: Boolean
        ): BannerController? {
            Logger.printLog("[Banner adapter] getBannerWithMaxRevenue: %s ", arrayOfBannersAPI.size)
            var result: BannerController? = null
            // Starting at -1.0 means the first qualifying banner above it is taken, and a revenue
            // of -1.0 or lower is never selected even if it passes the threshold check.
            var maxRevenue = -1.0
            for (banner in arrayOfBannersAPI) {
                val currentRevenue = banner.getRevenue()
                // When logDebug is false, -1 is logged in place of the ecpm and revenue values.
                Logger.printLog(
                    "[Banner adapter] getBannerWithMaxRevenue: item %s, pr before= %s, pr after= %s",
                    banner.networkName,
                    if (logDebug) BigDecimal.valueOf(banner.ecpm).toPlainString() else -1,
                    if (logDebug) BigDecimal.valueOf(currentRevenue).toPlainString() else -1
                )
                // The strict comparison keeps the earliest banner on ties; for example, revenues
                // 2.0, 3.0, 3.0 select the second item.
                if (currentRevenue.isValidThreshold() && currentRevenue > maxRevenue) {
                    result = banner
                    maxRevenue = currentRevenue
                }
            }
            // Null when the list is empty or no banner qualifies.
            return result
        }
    }
}
