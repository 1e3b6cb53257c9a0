/*
 * Holds the device-level services built from one activity plus shared cache, storage and
 * connection objects; each service is created lazily on first access and then reused while this
 * module lives.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Activity

import com.almedex.fadskit.sdk.common.system.DeviceManager
import com.almedex.fadskit.sdk.common.system.DeviceManagerImpl
import com.almedex.fadskit.sdk.common.system.DisplayManager
import com.almedex.fadskit.sdk.common.system.FadsKitConnectionManager
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.SystemStorage

class DeviceModule(
    activity: Activity,
    fadsKitCache: FadsKitCache,
    systemStorage: SystemStorage,
    connectionManager: FadsKitConnectionManager
) {
    val deviceManager: DeviceManager by lazy {
        // The application context, not the activity, is passed as context, while resources still
        // come from the activity.
        DeviceManagerImpl(
            context = activity.applicationContext,
            resources = activity.resources,
            fadsKitCache,
            systemStorage = systemStorage,
            connectionManager = connectionManager
        )
    }
    val displayManager: DisplayManager by lazy {
        DisplayManager(activity)
    }
}
