package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAd

/**
 * Reports a paid ad's revenue (FAdsRevenueResolverUseCaseImpl).
 */
interface FAdsRevenueResolverUseCase {
    fun handleAd(ad: MaxAd, listener: FAdsApplovinMaxListener?, format: FAdsAdType, revenue: Double)
}
