/*
 * Runs as a deferred task that forwards a named event, its values and service number to the kit
 * delegate, then logs it.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages

internal class SendFadsEventAction(
    private val event: String,
    private val values: HashMap<String, String>,
    private val service: Int
) : () -> Unit {
    override fun invoke() {
        FadsKitServiceLocator.serviceLocator?.analyticsRepository()?.fadsKitDelegate()?.FAdsEvent(
            event,
            values,
            service
        )
        // Logged even when the locator, repository or delegate is missing and nothing was
        // forwarded.
        LogManager.log(LogMessages.FADS_EVENTS_MESSAGES.text, event, values, service)
    }
}
