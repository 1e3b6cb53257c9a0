/*
 * Forwards ad SDK events to a mediation listener straight away, and can also pass them on to
 * Adjust using per-event tokens kept in a process-wide map. sendEventImmediately tags the body and
 * sends it under "ad_sdk_data", but only when a feature flag allows it. sendEventImmediatelyAdjust
 * always sends a copy under a possibly renamed event name. When the Adjust flag is on, it then
 * either forwards that copy with the stored token or emits an "ad_assert" event saying why it
 * could not. Tokens and the initialised flag are shared state; setAdjustEventToken and
 * setAdjustInitialized(true) must run first for Adjust forwarding to happen.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.featureprovider.FeatureFlags

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class FAdsEventImmediatelyUseCase private constructor() {
    companion object {
        /**
         * Read on every Adjust send and stays false until setAdjustInitialized(true) is called.
         */
        private val isAdjustSuccessInit = AtomicBoolean()
        /**
         * Written by setAdjustEventToken and read on the send paths, which are not synchronised
         * with each other, so a concurrent map is used.
         */
        private val adjustTokenMap = ConcurrentHashMap<String, String>()

        @Synchronized
        fun sendEventImmediately(
            fAdsAdmobMediationListener: FAdsAdmobMediationListener?,
            featureFlagProvider: FeatureFlagProvider,
            eventName: String?,
            eventBodyMapMutable: HashMap<String, String>?,
            eventLevel: Int
        ) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_IMMEDIATELY_EVENTS)) {
                if (eventBodyMapMutable != null) {
                    // This changes the caller's map in place: eventName "click" gives event =
                    // "immediately_click", and a null eventName gives "immediately_null".
                    eventBodyMapMutable["event"] = "immediately_$eventName"
                    fAdsAdmobMediationListener?.FAdsEventImmediately(
                        "ad_sdk_data",
                        eventBodyMapMutable,
                        eventLevel
                    )
                }
            }
        }

        fun sendEventImmediatelyAdjust(
            fAdsAdmobMediationListener: FAdsAdmobMediationListener?,
            featureFlagProvider: FeatureFlagProvider,
            eventName: String?,
            eventBodyMapMutable: HashMap<String, String>?,
            eventLevel: Int
        ) {
            try {
                if (eventBodyMapMutable == null) return
                // Both listener calls below receive this copy, and the caller's map is left
                // untouched.
                val eventBody = HashMap<String, String>()
                eventBody.putAll(eventBodyMapMutable)
                var newEventName = eventName
                // Only these two names get the _v2 suffix; the renamed value is also the key used
                // for the token lookup.
                if (eventName == "ad_interstitial_impression") {
                    newEventName = "ad_interstitial_impression_v2"
                }
                if (eventName == "ad_rewarded_impression") {
                    newEventName = "ad_rewarded_impression_v2"
                }

                fAdsAdmobMediationListener?.FAdsEventImmediately(
                    newEventName,
                    eventBody,
                    eventLevel
                )

                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_IMMEDIATELY_ADJUST_EVENTS)) {
                    val adjustToken = adjustTokenMap[newEventName]
                    // With no token registered the Adjust event is dropped and only an assert is
                    // sent, whatever the init state; a null name becomes "null".
                    if (adjustToken == null)
                        sendEventAdjustToken(newEventName.toString(), fAdsAdmobMediationListener)
                    else {
                        if (isAdjustSuccessInit.get()) {
                            fAdsAdmobMediationListener?.FAdsEventImmediatelyAdjust(
                                adjustToken,
                                eventBody,
                                eventLevel
                            )
                        } else {
                            // A token exists but Adjust is not initialised, so the event is not
                            // forwarded and only an assert is reported.
                            sendEventAdjustInitialized(fAdsAdmobMediationListener)
                        }
                    }
                }
            } catch (exception: Exception) {
                // Any exception is logged and swallowed, so callers never see a failure from this
                // path.
                FAdsUtils.writeLogs("IMPORTANT ERROR, sendEventImmediatelyAdjust: ${exception.localizedMessage}")
            }
        }

        private fun sendEventAdjustInitialized(
            fAdsAdmobMediationListener: FAdsAdmobMediationListener?
        ) {
            val map: HashMap<String, String> = HashMap()
            map["type"] = "adjust_initialized"
            FAdsUtils.setMediationVersionV4(map)
            fAdsAdmobMediationListener?.FAdsEvent(
                "ad_assert",
                map,
                EventLevel.DEFAULT.level()
            )
        }

        private fun sendEventAdjustToken(
            nameEvent: String,
            fAdsAdmobMediationListener: FAdsAdmobMediationListener?
        ) {
            val map: HashMap<String, String> = HashMap()
            map["type"] = "adjust_token"
            map["event"] = nameEvent
            FAdsUtils.setMediationVersionV4(map)
            fAdsAdmobMediationListener?.FAdsEvent(
                "ad_assert",
                map,
                EventLevel.DEFAULT.level()
            )
        }

        fun setAdjustEventToken(eventName: String, adjustToken: String) {
            adjustTokenMap[eventName] = adjustToken
        }

        /**
         * Returns an empty string instead of null when no token is registered, and logs the miss.
         */
        fun getAdjustToken(event: String): String {
            return adjustTokenMap[event] ?: run {
                FAdsUtils.writeLogs("\n !!!!!_ATTENTION_!!!!! \n, getAdjustToken returned null: $event")
                ""
            }
        }

        fun setAdjustInitialized(initialized: Boolean) {
            isAdjustSuccessInit.set(initialized)
        }
    }
}
