package com.lanbezo.admobmediation

/** Clamping and second-to-millisecond scaling for the banner timings. */
object FAdsMath {
    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)

    @JvmStatic
    fun scale(value: Double, multiplier: Int): Long = FAdsTimeUtils.millis(value, multiplier)
}
