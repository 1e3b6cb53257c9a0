/*
 * Keeps four timestamps for one pre-bid request in atomic longs, so separate threads can set and
 * read them without locking, and works out a single latency value from them.
 */
package com.almedex.applovinmax.networks

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

class PreBidTimePerformance {
    private val requestTime = AtomicLong()

    private val loadedTime = AtomicLong()

    private val failedTime = AtomicLong()

    private val requestTimeOut = AtomicLong()

    fun getRequestTime(): Long = requestTime.get()

    fun getLoadedTime(): Long = loadedTime.get()

    fun getFailedTime(): Long = failedTime.get()

    fun getRequestTimeOut(): Long = requestTimeOut.get()

    fun requestTime(time: Long) = requestTime.set(time)

    fun loadedTime(time: Long) = loadedTime.set(time)

    fun failedTime(time: Long) = failedTime.set(time)

    fun requestTimeOut(time: Long) = requestTimeOut.set(time)

    /**
     * Chooses the end time in order timeout, then loaded, then failed, treating zero as unset, and
     * returns its absolute distance from the request time. For example, request 1000, timeout 0
     * and loaded 1350 give 350. If all three end times are zero, the result equals the request
     * time.
     */
    fun getLineItemLatency(): Long = abs(
        (if (getRequestTimeOut().isEqualZero()) {
            if (getLoadedTime().isEqualZero()) {
                getFailedTime()
            } else {
                getLoadedTime()
            }
        } else {
            getRequestTimeOut()
        }) - getRequestTime()
    )

    private fun Long.isEqualZero() = this == 0L
}
