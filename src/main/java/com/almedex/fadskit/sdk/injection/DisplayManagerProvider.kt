/*
 * Each call to this function object returns a new DisplayManager bound to the stored activity.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Activity
import com.almedex.fadskit.sdk.common.system.DisplayManager

/**
 * Provides an instance of [DisplayManager] every time.
 */
internal class DisplayManagerProvider(
    private val activity: Activity
) : () -> DisplayManager {

    override fun invoke(): DisplayManager {
        return DisplayManager(activity)
    }
}
