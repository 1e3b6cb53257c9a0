/*
 * Immutable pair of latency values, each defaulting to 0 when omitted.
 */
package com.almedex.admobmediation

data class FadsLineItemInfo(
    val lineItemLatency: Long = 0L,
    val waterFallLatency: Long = 0L
)
