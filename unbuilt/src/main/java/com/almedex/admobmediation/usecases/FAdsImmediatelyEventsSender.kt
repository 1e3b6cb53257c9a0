/*
 * Forwards ad analytics events to a listener right away, and can also send them as Adjust events
 * using a token registered per event name. The token map and the initialized flag are shared
 * static state, filled by putAdjustToken and setAdjustInitialized and read by sendEventWithAdjust.
 * Tokens and the flag must be set before events arrive; otherwise only an "ad_assert" event is
 * emitted in place of the Adjust event.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.LogLevel2
import com.almedex.admobmediation.addMediationTag
import com.almedex.admobmediation.featureprovider.AdsFeature
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.logDebug
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class FAdsImmediatelyEventsSender private constructor() {
    companion object {
        private val adjustInitialized = AtomicBoolean()
        private val adjustTokens = HashMap<String, String>()

        @Synchronized
        fun sendImmediately(
            listener: FAdsAdmobMediationListener?,
            featureFlagProvider: FeatureFlagProvider,
            eventName: String?,
            eventMap: HashMap<String, String>?,
            level: Int
        ) {
            if (featureFlagProvider.isEnabled(AdsFeature.IS_IMMEDIATELY_EVENTS) && eventMap != null) {
                // The caller's map is changed in place. For example, eventName "click" is stored
                // as "immediately_click", and a null name becomes "immediately_null".
                eventMap["event"] = "immediately_$eventName"
                listener?.FAdsEventImmediately("ad_sdk_data", eventMap, level)
            }
        }

        fun sendEventWithAdjust(
            listener: FAdsAdmobMediationListener?,
            featureFlagProvider: FeatureFlagProvider,
            eventName: String?,
            eventMap: HashMap<String, String>?,
            level: Int
        ) {
            try {
                eventMap?.let { map ->
                    val eventMapToSend = HashMap<String, String>()
                    // The listener gets a copy, so the map it receives is not the caller's object.
                    eventMapToSend.putAll(map)
                    // The renamed name is used both for the listener event and for the token
                    // lookup, so tokens for these two impressions must be registered under their
                    // "_v2" names.
                    val event = when (eventName) {
                        "ad_interstitial_impression" ->
                            "ad_interstitial_impression_v2"
                        "ad_rewarded_impression" ->
                            "ad_rewarded_impression_v2"
                        else -> eventName
                    }
                    listener?.FAdsEventImmediately(event, eventMapToSend, level)

                    if (featureFlagProvider.isEnabled(AdsFeature.IS_IMMEDIATELY_ADJUST_EVENTS)) {
                        // A null event name finds no token here, and "$event" then reports it as
                        // "null".
                        val adjustToken = adjustTokens[event]
                        if (adjustToken != null) {
                            // With a token but no initialized flag, the Adjust event is dropped
                            // and an assert is sent instead; nothing is queued for later.
                            if (adjustInitialized.get()) {
                                listener?.FAdsEventImmediatelyAdjust(
                                    adjustToken,
                                    eventMapToSend,
                                    level
                                )
                            } else {
                                sendAdjustInitializedAssert(listener)
                            }
                        } else {
                            sendAdjustTokenAssert("$event", listener)
                        }
                    }
                }
            } catch (exception: Exception) {
                // Any exception is only logged. The plain listener event may already have gone out
                // by then.
                logDebug("IMPORTANT ERROR, sendEventImmediatelyAdjust: ${exception.localizedMessage}")
            }
        }

        private fun sendAdjustTokenAssert(event: String, listener: FAdsAdmobMediationListener?) {
            val eventMap = HashMap<String, String>()
            eventMap["type"] = "adjust_token"
            eventMap["event"] = event
            addMediationTag(eventMap)
            listener?.FAdsEvent("ad_assert", eventMap, LogLevel2.DEFAULT.value)
        }

        private fun sendAdjustInitializedAssert(listener: FAdsAdmobMediationListener?) {
            val eventMap = HashMap<String, String>()
            eventMap["type"] = "adjust_initialized"
            addMediationTag(eventMap)
            listener?.FAdsEvent("ad_assert", eventMap, LogLevel2.DEFAULT.value)
        }

        fun putAdjustToken(eventName: String, adjustToken: String) {
            // Registering the same event name again replaces its earlier token.
            adjustTokens[eventName] = adjustToken
        }

        fun setAdjustInitialized(isInitialized: Boolean) {
            adjustInitialized.set(isInitialized)
        }
    }
}
