/*
 * Sends "immediate" events through the listener and optionally forwards them to adjust. The
 * companion object holds process-wide state: a map from event name to adjust token, and a flag for
 * whether adjust is initialized. putAdjustToken and setAdjustInitialized must be called first, or
 * sendImmediateAdjustEvent falls back to "ad_assert" events. These report a missing token or
 * adjust not being initialized yet.
 */
package usecase

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import features.Feature
import features.FeatureChecker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger

internal abstract class FAdsAdjustEvents {
    companion object {
        val adjustInitialized = AtomicBoolean()
        private val adjustTokens = ConcurrentHashMap<String?, String>()

        /**
         * A missing token is logged and yields an empty string instead of null, so callers get no
         * exception.
         */
        fun getAdjustToken(event: String): String =
            adjustTokens[event] ?: run {
                Logger.printLog("\n !!!!!_ATTENTION_!!!!! \n, getAdjustToken returned null: $event")
                ""
            }

        /**
         * Reports, as an ad_assert event, that an event had a token but adjust was not initialized
         * yet.
         */
        fun sendAdjustInitializedEvent(listener: FAdsApplovinMaxListener?) {
            val stringStringMap = HashMap<String, String>()
            stringStringMap["type"] = "adjust_initialized"
            FAdsConfigUtils.putMediation(stringStringMap)
            listener?.FAdsEvent("ad_assert", stringStringMap, FAdsEventPriority.DEFAULT.value)
        }

        /**
         * Synchronized on the companion, so concurrent calls send their events one at a time.
         */
        @Synchronized
        fun sendImmediateEvent(
            listener: FAdsApplovinMaxListener?,
            featureFlagProvider: FeatureChecker,
            eventName: String?,
            params: HashMap<String, String>?,
            priority: Int
        ) {
            // Nothing is sent unless IS_IMMEDIATELY_EVENTS is on and params is non-null; the copy
            // leaves the caller's map unchanged.
            if (featureFlagProvider.isEnabled(Feature.IS_IMMEDIATELY_EVENTS) && params != null) {
                val stringStringHashMap = HashMap<String, String>()
                stringStringHashMap.putAll(params)
                // Example: params with event="click" and eventName "ad_click" are sent with
                // event="immediately_ad_click" and originalEvent="click". A null eventName gives
                // "immediately_null".
                val currentEventName = stringStringHashMap["event"]
                if (currentEventName != null) {
                    stringStringHashMap["originalEvent"] = currentEventName
                }
                stringStringHashMap["event"] = "immediately_$eventName"
                listener?.FAdsEventImmediately("ad_sdk_data", stringStringHashMap, priority)
            }
        }

        fun sendImmediateAdjustEvent(
            listener: FAdsApplovinMaxListener?,
            featureFlagProvider: FeatureChecker,
            eventName: String?,
            params: HashMap<String, String>?,
            priority: Int,
            adsParams: FAdsParams?
        ) {
            // Events with null params are dropped before any sending.
            if (params == null) return
            try {
                val copy = HashMap<String, String>().apply { putAll(params) }
                // Only the two impression names are renamed to their _v2 form, and only those get
                // the user id added to the copy.
                val event = when (eventName) {
                    "ad_interstitial_impression" -> "ad_interstitial_impression_v2".also { FAdsConfigUtils.putUserId(copy, adsParams) }
                    "ad_rewarded_impression" -> "ad_rewarded_impression_v2".also { FAdsConfigUtils.putUserId(copy, adsParams) }
                    else -> eventName
                }
                // The listener event is sent whether or not the adjust flag is on; the adjust path
                // below is extra.
                listener?.FAdsEventImmediately(event, copy, priority)
                if (featureFlagProvider.isEnabled(Feature.IS_IMMEDIATELY_ADJUST_EVENTS)) {
                    // The token map is a ConcurrentHashMap, so a null event name throws here; the
                    // catch below logs the exception instead of passing it on.
                    val adjustToken = adjustTokens[event]
                    if (adjustToken != null) {
                        if (adjustInitialized.get()) {
                            listener?.FAdsEventImmediatelyAdjust(adjustToken, copy, priority)
                        } else {
                            sendAdjustInitializedEvent(listener)
                        }
                    } else {
                        sendAdjustTokenEvent(event.toString(), listener)
                    }
                }
            } catch (e: Exception) {
                Logger.printLog("IMPORTANT ERROR, sendEventImmediatelyAdjust: " + e.localizedMessage)
            }
        }

        /**
         * Reports, as an ad_assert event, an event name with no registered adjust token.
         */
        private fun sendAdjustTokenEvent(currentEvent: String, listener: FAdsApplovinMaxListener?) {
            val stringStringMap = HashMap<String, String>()
            stringStringMap["type"] = "adjust_token"
            stringStringMap["event"] = currentEvent
            FAdsConfigUtils.putMediation(stringStringMap)
            listener?.FAdsEvent("ad_assert", stringStringMap, FAdsEventPriority.DEFAULT.value)
        }

        fun putAdjustToken(eventName: String, adjustToken: String) {
            adjustTokens[eventName] = adjustToken
        }

        fun setAdjustInitialized(initialized: Boolean) {
            adjustInitialized.set(initialized)
        }
    }
}
