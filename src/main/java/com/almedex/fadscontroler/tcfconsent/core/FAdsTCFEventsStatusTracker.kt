/*
 * Sends the stored IAB TCF TC string to analytics as an "ad_sdk_data" event. It does so only when
 * a remote JSON config enables it and the string differs from the last one seen.
 * trackTCFConsentStatusObtained moves the work to a background thread, checks the config flag,
 * then asks getIABTCFTCStringIfChanged for a new string. That string is split into 100-character
 * parameters and passed to FAdsProxyAnalytics, after analytics is initialised with the activity.
 * The last seen string is kept under a preference key, so repeated calls with an unchanged string
 * send nothing.
 */
package com.almedex.fadscontroler.tcfconsent.core

import android.app.Activity
import androidx.preference.PreferenceManager
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.ProxyTasksManager
import com.almedex.fadscontroler.Type
import com.almedex.fadscontroler.TypedParams
import com.almedex.fadscontroler.analytics.FAdsProxyAnalytics
import com.almedex.fadscontroler.isNotBlankOrNotEmpty
import com.almedex.fadscontroler.storage.ProxySharedPreferenceAPI
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * Utility class that checks if `tcfstring` was sent before.
 * If it needs to be sent, then sends "tcfstring" through an event
 * to the [FAdsProxyAnalytics]
 */
internal class FAdsTCFEventsStatusTracker private constructor() {

    companion object {

        @JvmStatic
        fun trackTCFConsentStatusObtained(activity: Activity?,
                                          sharedPreferences: ProxySharedPreferenceAPI,
                                          config: String?,
                                          key: String?) {
            // A null activity skips everything silently; otherwise the activity is captured by the
            // background task.
            activity?.let { activity ->
                ProxyTasksManager.getInstance(
                        activity
                ).executeOnBackgroundThread {
                    // Throwable is caught so that malformed config JSON or analytics failures are
                    // only logged and never escape the background task.
                    try {
                        if (checkIsFeatureIsEventTcfStringEnabledInConfig(
                                key = key,
                                config = config
                        )) {
                            checkIfTCFStringChangedSendAnEvent(activity, sharedPreferences)
                        } else {
                            FadsProxyLogs.writeLogs("$KEY_TAG %s", "checkIsFeatureIsEventTcfStringEnabledInConfig: false")
                        }
                    } catch (e: Throwable) {
                        FadsProxyLogs.writeLogs("FAdsTCFEventsStatusTracker:  trackTCFConsentStatusObtained error: %s", e.localizedMessage)
                    }
                }
            }
        }

        private fun checkIfTCFStringChangedSendAnEvent(activity: Activity, sharedPreferences: ProxySharedPreferenceAPI) {
            val tcfString = getIABTCFTCStringIfChanged(
                    activity = activity,
                    sharedPreferences = sharedPreferences
            )
            // A null result means the string matched the saved copy; blank strings are dropped as
            // well.
            if (tcfString != null && tcfString.isNotBlankOrNotEmpty()) {
                FadsProxyLogs.writeLogs("$KEY_TAG %s", "isIABTCFTCStringChanged true")
                // Analytics is initialised with a weak reference to the activity right before the
                // event is logged.
                FAdsProxyAnalytics.initializeAnalytics(WeakReference(activity))
                readTCFResultStringAndTrack(tcfString)
            } else {
                FadsProxyLogs.writeLogs("$KEY_TAG %s", "isIABTCFTCStringChanged false")
            }
        }

        private fun readTCFResultStringAndTrack(stringResult: String) {
            // The params may be empty if the string fails isConfigValid; the event is still logged
            // in that case.
            transformTCFStringToSortedChunkMap(stringResult).let { params ->
                FadsProxyLogs.writeLogs("$KEY_TAG %s", "firebaseLogEvent true")
                FAdsProxyAnalytics.firebaseLogEvent(
                        event = "ad_sdk_data",
                        params = params
                )
            }
        }

        private fun checkIsFeatureIsEventTcfStringEnabledInConfig(
                config: String?,
                key: String?): Boolean {
            // Null or blank config gives false. The key argument selects a top-level object only
            // if the JSON contains it; otherwise "ads" is used. The flag named by
            // KEY_TCF_IS_NEED_SEND_TCF_DATA is read from that object's "settings" object, defaults
            // to 0 and must equal 1. Example: with a null key, an "ads" object whose "settings"
            // holds that flag as 1 gives true, while a missing "settings" gives false. Invalid
            // JSON throws from the JSONObject constructor and is caught in
            // trackTCFConsentStatusObtained.
            return config?.let { configString ->

            if (configString.isBlank()) {
                return false
            }

            JSONObject(
                    configString
            ).let { configJson ->


                val tcfKey = if (key != null && configJson.has(key)) key else null
                return configJson
                        .optJSONObject(tcfKey ?: "ads")
                        ?.optJSONObject("settings")
                        ?.optInt(KEY_TCF_IS_NEED_SEND_TCF_DATA, 0) == 1
            }
            } ?: false
        }

        private fun getIABTCFTCStringIfChanged(
                activity: Activity,
                sharedPreferences: ProxySharedPreferenceAPI
        ): String? {
            // Holds the last TC string seen by this tracker.
            val duplicateString = sharedPreferences.getKeyString("fads_duplicate_iabtcf_string")

            // A missing TC string reads as "". When the string differs from the saved copy, the
            // new value is saved at once and returned; when it is equal, the result is null.
            // Saving happens before the event is sent, so a failed send is not retried for the
            // same string.
            val tcf = PreferenceManager
                    .getDefaultSharedPreferences(activity)
                    .getString("IABTCF_TCString", "")
                    .takeIf{ tcfString ->
                        duplicateString != tcfString
                    }?.let { tcf ->
                        sharedPreferences.saveKey("fads_duplicate_iabtcf_string", tcf)
                        tcf
                    }

            return tcf
        }

        private fun transformTCFStringToSortedChunkMap(tcfString: String): LinkedHashMap<String, TypedParams> {
            val params = LinkedHashMap<String, TypedParams>()

            // An invalid string yields an empty map.
            if (isConfigValid(tcfString)) {
                // LinkedHashMap keeps insertion order, so "event" comes first, followed by the
                // parts in order.
                params.put("event", TypedParams(value = KEY_TCF_TYPE, type = Type.STRING))

                val lengthChunk = 100
                // Ceiling division: a 250-character string gives (250 + 99) / 100 = 3 chunks,
                // covering 0-100, 100-200 and 200-250, so only the last chunk is shorter.
                val chunkCount = (tcfString.length + lengthChunk - 1) / lengthChunk

                for (index in 0 until chunkCount) {
                    val startIndex = index * lengthChunk
                    val endIndex = minOf(startIndex + lengthChunk, tcfString.length)
                    val partValue = tcfString.substring(startIndex, endIndex)

                    // Part keys are numbered from 1, not 0.
                    params.put("$KEY_TCF_PART${index + 1}", TypedParams(partValue, type = Type.STRING))
                }
            }

            return params
        }

        private fun isConfigValid(configString: String?): Boolean {
            return configString != null && configString.isNotBlankOrNotEmpty()
        }
    }
}
