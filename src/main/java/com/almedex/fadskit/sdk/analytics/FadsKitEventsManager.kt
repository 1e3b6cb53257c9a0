package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.util.HashMap

object FadsKitEventsManager {

    /**
     * Send events to client
     * @param event name of event
     * @param values value of event in HashMap
     * @param service service of event
     */
    fun sendFadsEvent(event: String,
                      values: HashMap<String, String>,
                      service: Int) {
        // Both the delegate call and the log run on the UI thread. If the locator or its executor
        // is null, the event is neither sent nor logged.
        FadsKitServiceLocator.serviceLocator?.taskExecutor()?.runOnUiThread {
            FadsKitServiceLocator.serviceLocator
                    ?.analyticsRepository()
                    ?.fadsKitDelegate()
                    ?.FAdsEvent(event, values, service)

            LogManager.log(
                    LogMessages.FADS_EVENTS_MESSAGES.text,
                    event, values, service)
        }
    }

}
