/*
 * Forwards ad events to the given listener as immediate events and, when a feature flag allows,
 * also as Adjust events identified by a registered token. All state lives in the companion object,
 * so it is shared by every caller: a map from event name to Adjust token and a flag saying whether
 * Adjust started successfully. Callers fill both through setAdjustEventToken and
 * setAdjustInitialized before sending Adjust events. If the token is missing or the flag is still
 * false, an "ad_assert" event reporting the problem is sent instead.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * @suppress
 */
class FAdsEventImmediatelyUseCase private constructor() {

    companion object {

        /**
         * Starts false and stays false until setAdjustInitialized(true), so Adjust events are held
         * back until then.
         */
        private val isAdjustSuccessInit = AtomicBoolean()
        /**
         * Maps an event name to its Adjust token. It is concurrent because registration and
         * sending may happen on different threads.
         */
        private val adjustTokenMap = ConcurrentHashMap<String, String>()

        /**
         * If Adjust initialization is SUCCESS, that means you can send adjust event
         */
        fun setAdjustInitialized(isSuccess: Boolean) {
            isAdjustSuccessInit.set(isSuccess)
        }

        /**
         * Reports that an Adjust token was found but Adjust was not marked initialized, so the
         * Adjust event itself was dropped.
         */
        private fun sendEventAdjustInitialized(appsFlyerListener: FAdsApplovinMaxListener?) {
            val param = hashMapOf<String, String>()
            param["type"] = "adjust_initialized"
            FAdsUtils.setMediationVersionV3(param)
            appsFlyerListener?.FAdsEvent("ad_assert", param, EventLevel.DEFAULT.level())
        }

        /**
         * Reports that no Adjust token is registered for the given event name.
         */
        private fun sendEventAdjustToken(
            event: String,
            appsFlyerListener: FAdsApplovinMaxListener?
        ) {
            val param = hashMapOf<String, String>()
            param["type"] = "adjust_token"
            param["event"] = event
            FAdsUtils.setMediationVersionV3(param)
            appsFlyerListener?.FAdsEvent("ad_assert", param, EventLevel.DEFAULT.level())
        }

        /**
         * Overwrites any token already stored for the same event name.
         */
        fun setAdjustEventToken(eventName: String, adjustToken: String) =
            adjustTokenMap.set(eventName, adjustToken)

        /**
         * Returns an empty string instead of null when no token is registered, and writes a log
         * line so the gap shows up.
         */
        fun getAdjustToken(event: String) =

            adjustTokenMap[event] ?: run {
                LogManager.writeLogs("\n !!!!!_ATTENTION_!!!!! \n, getAdjustToken returned null: $event")
                ""
            }

        /**
         * Runs under the companion object's lock, so concurrent calls forward their events one at
         * a time. Nothing is sent when the flag is off or params is null.
         */
        @Synchronized
        fun sendEventImmediately(
            appsFlyerListener: FAdsApplovinMaxListener?,
            featureFlagProvider: FeatureFlagProvider,
            event: String?,
            params: HashMap<String, String>?,
            priority: Int
        ) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_IMMEDIATELY_EVENTS)) {
                if (params != null) {
                    // Works on a copy so the caller's map is not modified by the renaming below.
                    val newParams = HashMap<String, String>()
                    newParams.putAll(params)

                    // Keeps the caller's own "event" value before it is overwritten. Example:
                    // event "click" with params {event: "x"} yields {event: "immediately_click",
                    // originalEvent: "x"}.
                    params["event"]?.let {
                        newParams["originalEvent"] = it
                    }
                    newParams["event"] = "immediately_$event"
                    appsFlyerListener?.FAdsEventImmediately(
                        "ad_sdk_data",
                        newParams,
                        priority
                    )
                }
            }
        }

        /**
         * Always forwards the event as an immediate event when params is not null. The Adjust step
         * runs only when IS_IMMEDIATELY_ADJUST_EVENTS is enabled.
         */
        fun sendEventImmediatelyAdjust(
            applovinListener: FAdsApplovinMaxListener?,
            featureFlagProvider: FeatureFlagProvider,
            event: String?,
            params: HashMap<String, String>?,
            priority: Int
        ) {
            try {
                if (params != null) {
                    val newParams = HashMap<String, String>().apply { putAll(params) }
                    // Renames the two impression events to their "_v2" names. The token lookup
                    // below uses the renamed name, so tokens must be registered under
                    // "ad_interstitial_impression_v2" and "ad_rewarded_impression_v2".
                    var newEvent = event
                    when (event) {
                        "ad_interstitial_impression" -> newEvent = "ad_interstitial_impression_v2"
                        "ad_rewarded_impression" -> newEvent = "ad_rewarded_impression_v2"
                    }
                    // Sent before the Adjust flag check, so the listener receives this event even
                    // when Adjust sending is off.
                    applovinListener?.FAdsEventImmediately(newEvent, newParams, priority)
                    if (!featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_IMMEDIATELY_ADJUST_EVENTS)) {
                        return
                    }

                    // A null event skips the lookup and leaves the token null.
                    val adjustToken = newEvent?.let { adjustTokenMap[it] }
                    if (adjustToken != null) {
                        // With a token but no successful Adjust start, the event is replaced by an
                        // adjust_initialized assert.
                        if (isAdjustSuccessInit.get()) {
                            applovinListener?.FAdsEventImmediatelyAdjust(
                                adjustToken,
                                newParams,
                                priority
                            )

                        } else {
                            sendEventAdjustInitialized(applovinListener)
                        }
                    } else {
                        // When the event was null, toString turns it into the string "null" in the
                        // assert.
                        sendEventAdjustToken(newEvent.toString(), applovinListener)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the listener calls or the flag provider is only logged, so it
                // never reaches the caller.
                LogManager.writeLogs("IMPORTANT ERROR, sendEventImmediatelyAdjust: ${e.localizedMessage}")
            }
        }
    }
}
