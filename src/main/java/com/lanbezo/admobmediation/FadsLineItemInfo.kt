/*
 * Holds two latency values, both defaulting to zero when omitted.
 */
package com.lanbezo.admobmediation

data class FadsLineItemInfo(
        val lineItemLatency: Long = 0L,
        val waterFallLatency: Long = 0L
)
