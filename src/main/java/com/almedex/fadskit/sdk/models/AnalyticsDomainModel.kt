/*
 * Holds millisecond timings for line-item requests, bid requests and waterfall results, each in
 * its own AtomicLong so threads can update them without extra locking. The fields are vals, so an
 * instance is updated in place through set calls. Every field starts at 0 and goes back to 0 on
 * resetAllTimings.
 */
package com.almedex.fadskit.sdk.models

import java.util.concurrent.atomic.AtomicLong

/**
 * The generated equals compares the AtomicLong objects by identity, not by value. copy() shares
 * those same objects, so a copy's timings change along with the original's.
 */
data class AnalyticsDomainModel(
    val startTimeRequestLineItemInMillis: AtomicLong = AtomicLong(0),
    val cachedTimeRequestInMillis: AtomicLong = AtomicLong(0),
    val cachedTimeRequestFailInMillis: AtomicLong = AtomicLong(0),
    val cachedTimeRequestTimeOutInMillis: AtomicLong = AtomicLong(0),
    val startTimeRequestBidInMillis: AtomicLong = AtomicLong(0),
    val cachedTimeRequestBidInMillis: AtomicLong  = AtomicLong(0),
    val cachedTimeRequestBidFailInMillis: AtomicLong  = AtomicLong(0),
    val cachedTimeRequestBidTimeOutInMillis: AtomicLong  = AtomicLong(0),
    val cachedTimeWaterFallSuccessInMillis: AtomicLong  = AtomicLong(0),
    val cachedTimeWaterFallFailedInMillis: AtomicLong  = AtomicLong(0)
) {

    /**
     * Each field is cleared by its own set call, so a concurrent reader may see some fields zeroed
     * and others not yet.
     */
    fun resetAllTimings() {
        startTimeRequestLineItemInMillis.set(0)
        cachedTimeRequestInMillis.set(0)
        cachedTimeRequestFailInMillis.set(0)
        cachedTimeRequestTimeOutInMillis.set(0)
        startTimeRequestBidInMillis.set(0)
        cachedTimeRequestBidInMillis.set(0)
        cachedTimeRequestBidFailInMillis.set(0)
        cachedTimeRequestBidTimeOutInMillis.set(0)
        cachedTimeWaterFallSuccessInMillis.set(0)
        cachedTimeWaterFallFailedInMillis.set(0)
    }

    /**
     * AtomicLong's toString prints its current value, so each field is read separately at the time
     * of the call.
     */
    override fun toString(): String {
        return " \n " +
                "AnalyticsDomainModel " +
                "startTimeRequestLineItemInMillis=" + startTimeRequestLineItemInMillis +
                ", cachedTimeRequestInMillis=" + cachedTimeRequestInMillis +
                ", cachedTimeRequestFailInMillis=" + cachedTimeRequestFailInMillis +
                ", cachedTimeRequestTimeOutInMillis=" + cachedTimeRequestTimeOutInMillis +
                ", startTimeRequestBidInMillis=" + startTimeRequestBidInMillis +
                ", cachedTimeRequestBidInMillis=" + cachedTimeRequestBidInMillis +
                ", cachedTimeRequestBidFailInMillis=" + cachedTimeRequestBidFailInMillis +
                ", cachedTimeRequestBidTimeOutInMillis=" + cachedTimeRequestBidTimeOutInMillis +
                ", cachedTimeWaterFallSuccessInMillis=" + cachedTimeWaterFallSuccessInMillis +
                ", cachedTimeWaterFallFailedInMillis=" + cachedTimeWaterFallFailedInMillis +
                ')'

    }
}
