package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAd
import features.Feature

/**
 * Works out an ad's revenue (FAdsRevenueResolverUseCaseImpl) for the full-screen ad managers.
 */
interface FAdsRevenueResolverUseCase {
    fun handleAd(ad: MaxAd, listener: FAdsApplovinMaxListener?, format: FAdsAdType, revenue: Double)

    fun createRequest(listener: FAdsApplovinMaxListener?, flagKey: Feature?, revenue: Double, adUnitId: String?, networkName: String?): FAdsRevenueDataModel
}
