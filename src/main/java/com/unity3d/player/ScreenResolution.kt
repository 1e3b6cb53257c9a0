package com.unity3d.player

import android.app.Activity
import android.util.DisplayMetrics

/**
 * The real size of the screen in pixels and its dpi, read again whenever the activity's window
 * may have changed.
 */
object ScreenResolution {
    @Volatile
    var width: Int = 0
        private set

    @Volatile
    var height: Int = 0
        private set

    @Volatile
    var dpi: Float = 0f
        private set

    @Suppress("DEPRECATION")
    fun recalculate(activity: Activity) {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        width = metrics.widthPixels
        height = metrics.heightPixels
        dpi = metrics.xdpi
    }
}
