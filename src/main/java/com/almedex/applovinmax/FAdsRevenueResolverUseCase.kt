/*
 * Declares revenue handling for ads: reporting revenue unless a feature flag blocks the loaded
 * network, checking that block, and sending a revenue-paid event for an ad format.
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAd
import com.almedex.applovinmax.featureprovider.Feature

interface FAdsRevenueResolverUseCase {
    fun getRevenueInCaseBlockedNetworkEnabled(
        listener: FAdsApplovinMaxListener?,
        feature: Feature?,
        revenue: Double,
        adUnit: String?,
        network: String?
    ): FAdsRevenueDataModel
    fun isLoadedNetworkBlocked(network: String?, feature: Feature?): Boolean
    fun trackAdRevenuePaidEvent(
        ad: MaxAd,
        listener: FAdsApplovinMaxListener?,
        format: AdFormat,
        revenue: Double
    )
}
