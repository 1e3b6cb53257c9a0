/*
 * Contract for scheduling an init callback, taking the SDK's initialization status and reporting
 * whether it is enabled.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsCallback
import com.google.android.gms.ads.initialization.InitializationStatus

internal interface InitUseCase {
    fun scheduleInit(callback: FAdsCallback)
    fun onInitStatus(initializationStatus: InitializationStatus)
    fun isEnabled(): Boolean
}
