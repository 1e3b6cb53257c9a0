/*
 * Sends an ad_sdk_data event straight to the mediation listener while the immediate-events flag is
 * on; the private constructor leaves the companion as the only entry point.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag
import com.almedex.admobmediation.featureprovider.FeatureProvider

internal class ImmediateEventsUseCase private constructor() {

    companion object ImmediateEventsSender {

        /**
         * Sends the event right away, prefixed with "immediately_",
         * when immediate events are enabled and params are given.
         */
        @Synchronized
        fun sendImmediateEvent(
            listener: FAdsAdmobMediationListener?,
            featureFlagProvider: FeatureProvider,
            eventName: String?,
            eventParams: HashMap<String, String>?,
            logLevel: Int
        ) {
            // Null params skip sending even with the flag on; a null eventName still goes out as
            // immediately_null through the string template.
            if (featureFlagProvider.isEnabled(AdsFeatureFlag.IS_IMMEDIATELY_EVENTS) && eventParams != null) {
                // Writes into the caller's own map, so the caller sees the changed event key
                // afterwards.
                eventParams["event"] = "immediately_${eventName}"
                listener?.FAdsEventImmediately(
                    "ad_sdk_data",
                    eventParams,
                    logLevel
                )
            }
        }

    }
}
