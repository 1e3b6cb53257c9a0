/*
 * Declares a read-only elapsed real time value, as a Long, for clocks.
 */
package com.almedex.fadskit.sdk.common.system

interface ISystemClock {
    val elapsedRealTime: Long
}
