/*
 * Keeps process-wide Adjust state in a companion object: a map from event names to tokens and a
 * ready flag, both in thread-safe containers. sendEventImmediately copies the params, renames the
 * interstitial and rewarded impression events to their _v2 names with a user id added, and
 * forwards them through FAdsEventImmediately. When the IS_IMMEDIATELY_ADJUST_EVENTS check passes,
 * it then either sends the Adjust event or reports an "ad_assert" for a missing token or for an
 * Adjust not yet marked ready. putAdjustToken and setAdjustReady must run before a send for the
 * Adjust path to be taken.
 */
package f

import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsUtils.logIfDebug
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class FAdsAdjustEvents {
    companion object AdjustEvents {
        private val adjustReady = AtomicBoolean()
        private val adjustTokens = ConcurrentHashMap<String, String?>()

        fun putAdjustToken(eventName: String, adjustToken: String) {
            // A second call for the same name replaces the earlier token.
            adjustTokens[eventName] = adjustToken
        }

        fun setAdjustReady(arg: Boolean) {
            adjustReady.set(arg)
        }

        fun getAdjustToken(eventName: String): String {
            // A missing name logs a warning and yields an empty string rather than null.
            return adjustTokens[eventName] ?: run {
                logIfDebug("\n !!!!!_ATTENTION_!!!!! \n, getAdjustToken returned null: $eventName")
                ""
            }
        }

        fun sendAdjustInitialized(listener: FAdsAdmobMediationListener?) {
            val eventMap = HashMap<String, String>()
            eventMap["type"] = "adjust_initialized"
            FAdsUtils.putMediation(eventMap)
            listener?.FAdsEvent(
                "ad_assert",
                eventMap,
                LogLevel.DEFAULT.level
            )
        }

        fun sendEventImmediately(
            listener: FAdsAdmobMediationListener?,
            featureFlagProvider: FeatureChecker,
            eventName: String?,
            eventParams: HashMap<String, String>?,
            level: Int,
            adsParams: FAdsParams?,
        ) {
            if (eventParams == null) return
            try {
                var eventName = eventName
                val eventParamsCopy = HashMap<String, String>()
                // The copy keeps the user id added below out of the caller's map.
                eventParamsCopy.putAll(eventParams)
                if (eventName == "ad_interstitial_impression") {
                    eventName = "ad_interstitial_impression_v2"
                    FAdsUtils.putUserId(eventParamsCopy, adsParams)
                } else if (eventName == "ad_rewarded_impression") {
                    eventName = "ad_rewarded_impression_v2"
                    FAdsUtils.putUserId(eventParamsCopy, adsParams)
                }
                listener?.FAdsEventImmediately(eventName, eventParamsCopy, level)

                if (featureFlagProvider.isBlocked(AdsFeature.IS_IMMEDIATELY_ADJUST_EVENTS)) {
                    // The lookup uses the possibly renamed name, so impression tokens must be
                    // stored under the _v2 names. A null eventName makes this ConcurrentHashMap
                    // lookup throw, which the catch below logs.
                    val token = adjustTokens[eventName]
                    if (token != null) {
                        if (adjustReady.get()) {
                            listener?.FAdsEventImmediatelyAdjust(token, eventParamsCopy, level)
                        } else {
                            // With a token but Adjust not ready, the event itself is not sent
                            // here; only an assert is reported.
                            sendAdjustInitialized(listener)
                        }
                    } else {
                        sendAdjustTokenEvent(eventName.toString(), listener)
                    }
                }
            } catch (e: Exception) {
                logIfDebug(
                    "IMPORTANT ERROR, sendEventImmediatelyAdjust: " + e.getLocalizedMessage()
                )
            }
        }

        fun sendAdjustTokenEvent(eventName: String, listener: FAdsAdmobMediationListener?) {
            val eventMap = HashMap<String, String>()
            eventMap["type"] = "adjust_token"
            eventMap["event"] = eventName
            FAdsUtils.putMediation(eventMap)
            listener?.FAdsEvent(
                "ad_assert",
                eventMap,
                LogLevel.DEFAULT.level
            )
        }
    }
}
