/*
 * Chooses the revenue string reported for a line item. The choice runs from bid price to
 * network-reported revenue to the ad panel's configured revenue. Each method locks the companion
 * object, and getRealRevenue also locks the line item while reading it.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.common.MoneyManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.LineItemNetworksModel

class AnalyticsRevenueManager {

    companion object {

        @Synchronized
        internal fun getRealRevenue(modelLineItem: LineItemNetworksModel?): String {
            return try {
                modelLineItem?.let {
                    synchronized(it) {
                        // A nonzero bid price wins outright. At 0.0, network revenue is tried
                        // first and panel revenue is the fallback. For example, with bid 0.0, SDK
                        // 0.0 and panel 0.5, the panel value 0.5 is formatted.
                        when (it.biddingPrice) {
                            0.0 -> {
                                val revenueFromAdPanel = getRevenueFromAdPanel(it)
                                val revenueFromSDK = getRevenueFromSDK(it)
                                if (revenueFromSDK == 0.0) {
                                    MoneyManager.revenueToString(revenueFromAdPanel)
                                } else {
                                    MoneyManager.revenueToString(revenueFromSDK)
                                }
                            }
                            else -> MoneyManager.revenueToString(it.biddingPrice)
                        }
                    }
                } ?: run {
                    "0.0"
                }
            } catch (e: Exception) {
                LogManager.log(LogMessages.FORMAT_REVENUE_ERROR.text, e.localizedMessage)
                // On failure the raw revenue is returned unformatted; a null line item gives the
                // string "null".
                return modelLineItem?.revenue.toString()
            }
        }

        @Synchronized
        internal fun getRevenueFromAdPanel(modelLineItem: LineItemNetworksModel): Double =
            modelLineItem.revenue

        @Synchronized
        internal fun getRevenueFromSDK(modelLineItem: LineItemNetworksModel): Double {
            // Stays 0.0 when realRevenueFromNetwork is null or its conversion fails, so the caller
            // falls back to panel revenue.
            var revenue: Double = 0.0
            try {
                modelLineItem.realRevenueFromNetwork?.let {
                    revenue = it.toDouble()
                }
            } catch (e: Exception) {
                LogManager.log(LogMessages.FORMAT_REVENUE_ERROR.text, e.localizedMessage)
            }
            return revenue
        }
    }

}
