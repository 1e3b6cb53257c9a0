/*
 * Reports that a cached ad was skipped. It schedules work on the UI thread, which builds event
 * parameters from the ad type, network id and optional creative id and sends them with the value
 * 2. When the parameters come back empty it logs instead. Nothing happens if the service locator,
 * task executor or analytics use case is null.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages

internal object AnalyticsSkippedCachedAdUseCase {
    /**
     * The lock covers only posting to the UI thread; the posted block runs later outside it.
     */
    @Synchronized
    fun sendEvent(
        event: String,
        typeAd: String,
        idNetwork: Int,
        creativeId: String? = null,
    ) {
        FadsKitServiceLocator.serviceLocator?.taskExecutor()?.runOnUiThread {
            FadsKitServiceLocator.serviceLocator?.analyticsUseCase()?.run {
                fadsEventSkipCachedAd(typeAd, idNetwork, creativeId).let {
                    if (it.isNotEmpty()) sendFadsEvent(event, it, 2)
                    else LogManager.log(
                        LogMessages.EMPTY_EVENT_PARAMS.text,
                        event,
                        typeAd,
                        idNetwork,
                        creativeId
                    )
                }
            }
        }
    }
}
