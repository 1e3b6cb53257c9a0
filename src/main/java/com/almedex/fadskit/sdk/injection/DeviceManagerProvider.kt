/*
 * Each call to this function object builds a new DeviceManagerImpl from the stored activity and
 * collaborators, so callers get a fresh manager every time instead of a shared one.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Activity
import com.almedex.fadskit.sdk.common.system.DeviceManagerImpl
import com.almedex.fadskit.sdk.common.system.FadsKitConnectionManager
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.SystemStorage

/**
 * Provides an instance of [DeviceManagerImpl] every time.
 */
internal class DeviceManagerProvider(
    private val activity: Activity,
    private val fadsKitCache: FadsKitCache,
    private val systemStorage: SystemStorage,
    private val connectionManager: FadsKitConnectionManager
) : () -> DeviceManagerImpl {

    /**
     * The manager receives the application context rather than the activity itself, while its
     * resources still come from the activity.
     */
    override fun invoke(): DeviceManagerImpl = DeviceManagerImpl(
        activity.applicationContext,
        activity.resources,
        fadsKitCache,
        systemStorage,
        connectionManager
    )
}
