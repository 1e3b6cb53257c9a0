/*
 * Pairs a network name with its ad expiry delay in milliseconds.
 */
package com.almedex.applovinmax.usecases.expired

data class NetworkExpired(
    val network: String,
    val expiredInMs: Long
)
