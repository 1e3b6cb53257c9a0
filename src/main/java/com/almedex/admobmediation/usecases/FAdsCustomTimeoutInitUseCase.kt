/*
 * Contract for the init timeout fallback and for reporting adapters that are not ready.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FunctionCallback
import com.google.android.gms.ads.initialization.InitializationStatus

internal interface FAdsCustomTimeoutInitUseCase {

    fun featureTimeoutEnable(): Boolean

    operator fun invoke(callback: FunctionCallback)

    fun adMobInitCallback(initializationStatus: InitializationStatus)
}
