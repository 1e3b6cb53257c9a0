/*
 * Converts dp to pixels by multiplying by the activity's display density, then rounding to the
 * nearest integer.
 */
package com.almedex.fadskit.sdk.common.system

import android.app.Activity
import kotlin.math.roundToInt

class DisplayManager(private val activity: Activity) {
    fun dpToPx(dp: Int): Int {
        return (dp * activity.resources.displayMetrics.density).roundToInt()
    }
}
