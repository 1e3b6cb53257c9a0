/*
 * Maps a banner width to a height in bands: proportional to 728x90, 468x60 or 320x50, or fixed at
 * 81 or 68 between those bands, then clamped to a range.
 */
package com.yandex.mobile.ads.impl

import android.content.Context
import kotlin.math.roundToInt

internal class ll : zd {
    override fun a(context: Context, width: Int): Int {
        val maxHeight = MAX_HEIGHT.coerceAtMost(rj1.b(context) * MAX_HEIGHT_DEVICE_RATIO)
        val height = when {
            width > 655 -> (width / 728.0 * 90.0).roundToInt()
            width > 632 -> 81
            width > 526 -> (width / 468.0 * 60.0).roundToInt()
            width > 432 -> 68
            else -> (width / 320.0 * 50.0).roundToInt()
        }

        // The upper clamp runs first, so MIN_HEIGHT wins over a smaller cap. Example: width 300
        // gives 300/320*50 = 46.875, rounded to 47, then raised to 50.
        return height.coerceAtMost(maxHeight.toInt()).coerceAtLeast(MIN_HEIGHT)
    }

    private companion object {
        private const val MAX_HEIGHT_DEVICE_RATIO = 0.15f // 15%
        private const val MAX_HEIGHT = 100f
        private const val MIN_HEIGHT = 50
    }
}
