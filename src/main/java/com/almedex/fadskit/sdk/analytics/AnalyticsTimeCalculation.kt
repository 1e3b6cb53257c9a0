package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.models.LineItemNetworksModel

/**
 * Returns a duration as a Double for one waterfall and event type; the line item may be null.
 */
interface AnalyticsTimeCalculation {
    /**
     * @param waterfall - name of waterfall
     * @param type - event type
     */
    fun sumOfStartEndTime(
        waterfall: String,
        type: String,
        modelLineItem: LineItemNetworksModel?
    ): Double
}
