/*
 * Sign checks for Long and Double, plus conversions of seconds and minutes to milliseconds.
 */
package com.almedex.applovinmax

internal fun Long.isPositiveLong() = this > 0L
internal fun Long.isNonNegativeLong() = this >= 0L
internal fun Double.isNotPositive() = this <= 0.0
internal fun Double.isPositiveDouble() = this > 0.0
internal fun Double.isNotNegativeDouble() = this >= 0.0

internal fun secondsToMillis(second: Double): Long {
    return second.times(1000L).toLong()
}

internal fun minutesToMillis(minutes: Double): Long {
    // Minutes pass through the seconds conversion first: 1.5 becomes 1500, then 90000.
    return secondsToMillis(minutes).times(60)
}
