/*
 * Runs as a deferred task that builds event parameters for a skipped cached ad and sends them with
 * service number 2. Nothing happens when the analytics use case is unavailable.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages

internal class SkippedCachedEventAction(
    private val typeAd: String,
    private val idNetwork: Int,
    private val creativeId: String,
    private val event: String
) : () -> Unit {
    override fun invoke() {
        FadsKitServiceLocator.serviceLocator?.analyticsUseCase()?.let { useCase ->
            val params = useCase.fadsEventSkipCachedAd(typeAd, idNetwork, creativeId)
            // Empty parameters are not sent; the event and ad details are logged instead.
            if (params.isNotEmpty()) {
                useCase.sendFadsEvent(event, params, 2)
            } else {
                LogManager.log(LogMessages.EMPTY_EVENT_PARAMS.text, event, typeAd, idNetwork, creativeId)
            }
        }
    }
}
