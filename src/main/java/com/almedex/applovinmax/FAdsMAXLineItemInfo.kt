package com.almedex.applovinmax

/**
 * Class for Applovin MAX items information
 */

internal data class FAdsMAXLineItemInfo(
    val lineItemLatency: Long = 0,
    val waterFallLatency: Long = 0
)
