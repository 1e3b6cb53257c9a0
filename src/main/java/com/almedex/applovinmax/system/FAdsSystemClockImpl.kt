/*
 * Supplies boot-relative time, sleep included, from SystemClock.elapsedRealtime.
 */
package com.almedex.applovinmax.system

import android.os.SystemClock

internal class FAdsSystemClockImpl : FAdsSystemClock {
    override val elapsedRealTime: Long get() = SystemClock.elapsedRealtime()
}
