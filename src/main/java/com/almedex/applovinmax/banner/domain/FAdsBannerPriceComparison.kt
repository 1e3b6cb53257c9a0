/*
 * Picks, from a list of banners, the one reporting the highest non-negative revenue, logging each
 * candidate's raw and compared revenue when asked.
 */
package com.almedex.applovinmax.banner.domain

import com.almedex.applovinmax.isPositiveValueOrZero
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.logs.LogManager

import java.math.BigDecimal

/**
 * Only the companion function is usable; the private constructor blocks instances.
 */
class FAdsBannerPriceComparison private constructor() {
    companion object {
        fun getBannerWithMaxRevenue(
            arrayOfBannersAPI: List<BannerAPI>,
            logRevenues: Boolean = false
        ): BannerAPI? {
            LogManager.writeLogs("[Banner adapter] getBannerWithMaxRevenue: %s ", arrayOfBannersAPI.size)
            // Starts below zero so a banner with revenue 0 can still be chosen; an empty list, or
            // one where every revenue is negative, returns null.
            var maxRevenue = -1.0
            var bannerWithMaxRevenue: BannerAPI? = null
            arrayOfBannersAPI.forEach { banner ->
                val bannerRevenue = banner.getBannerRevenue()

                // With logRevenues false, -1 is logged in place of both revenue values.
                LogManager.writeLogs(
                    "[Banner adapter] getBannerWithMaxRevenue: item %s, pr before= %s, pr after= %s",
                    banner.getWFBannerId(),
                    if (!logRevenues) -1 else BigDecimal.valueOf(banner.getRealBannerRevenue()).toPlainString(),
                    if (!logRevenues) -1 else BigDecimal.valueOf(bannerRevenue).toPlainString(),
                )
                // Strict > keeps the earliest banner on ties; for example, revenues 0.5, 0.8, 0.8
                // pick the second banner.
                if (bannerRevenue.isPositiveValueOrZero() && bannerRevenue > maxRevenue) {
                    maxRevenue = bannerRevenue
                    bannerWithMaxRevenue = banner
                }
            }
            return bannerWithMaxRevenue
        }
    }
}
