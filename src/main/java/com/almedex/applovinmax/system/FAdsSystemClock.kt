package com.almedex.applovinmax.system

/**
 * Monotonic clock source, unaffected by wall-clock changes; injectable into the date-time manager.
 */
internal interface FAdsSystemClock {
    /**
     * Returns milliseconds since boot, including time spent in sleep.
     */
    val elapsedRealTime: Long
}
