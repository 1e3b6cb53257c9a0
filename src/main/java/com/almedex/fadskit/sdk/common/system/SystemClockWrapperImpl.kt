/*
 * Reads SystemClock elapsed real time: milliseconds since boot, including time spent in deep
 * sleep.
 */
package com.almedex.fadskit.sdk.common.system

import android.os.SystemClock

class SystemClockWrapperImpl : ISystemClock {
    override val elapsedRealTime: Long
        get() = SystemClock.elapsedRealtime()
}
