package com.almedex.admobmediation

/**
 * LineItem info
 *
 * @param latency LineItem load latency
 * @param waterfallTotal Total WaterFall load latency
 *
 */
data class FAdsV4LineItemInfo(
    val latency: Long = 0L,
    val waterfallTotal: Long = 0L,
) {
    /**
     * Uses labels that differ from the property names; both latencies default to 0.
     */
    override fun toString(): String {
        return "FadsLineItemInfo(lineItemLatency=$latency, waterFallLatency=$waterfallTotal)"
    }
}
