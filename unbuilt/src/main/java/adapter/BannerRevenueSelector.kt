package adapter

import banner.BannerAd
import com.lanbezo.applovinmax.RevenueUtils
import java.math.BigDecimal

/**
 * Picks the banner whose revenue passes RevenueUtils.isValid and is highest.
 */
internal abstract class BannerRevenueSelector {
    companion object {
        /** Returns the banner with the highest valid revenue, or null if none is valid. */
        fun getBannerWithMaxRevenue(
            arrayOfBannersAPI: MutableList<BannerAd>,
            logDebug: Boolean
        ): BannerAd? {
            logging.AdLogger.writer.write("[Banner adapter] getBannerWithMaxRevenue: %s ", arrayOfBannersAPI.size)
            var result: BannerAd? = null
            // A valid revenue must exceed -1.0 to be picked; an empty list or no valid revenue
            // returns null.
            var maxRevenue = -1.0
            for (banner in arrayOfBannersAPI) {
                val currentRevenue = banner.revenue
                // Without logDebug, -1 is logged in place of both values.
                logging.AdLogger.writer.write(
                    "[Banner adapter] getBannerWithMaxRevenue: item %s, pr before= %s, pr after= %s",
                    banner.networkName,
                    if (logDebug) BigDecimal.valueOf(banner.ecpm).toPlainString() else -1,
                    if (logDebug) BigDecimal.valueOf(currentRevenue).toPlainString() else -1
                )
                // Strict comparison keeps the earliest banner when revenues tie.
                if (RevenueUtils.isValid(currentRevenue) && currentRevenue > maxRevenue) {
                    result = banner
                    maxRevenue = currentRevenue
                }
            }
            return result
        }
    }
}
