package com.lanbezo.fadscontroler.tcfconsent.core

import android.app.Activity
import androidx.preference.PreferenceManager
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.ProxyTasksManager
import com.almedex.fadscontroler.Type
import com.lanbezo.fadscontroler.TypedParams
import com.lanbezo.fadscontroler.analytics.FAdsProxyAnalytics
import com.lanbezo.fadscontroler.isNotBlankOrEmpty
import com.lanbezo.fadscontroler.storage.ProxySharedPreferenceAPI
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Tracks IAB TCF consent string changes for analytics purposes.
 * This class is responsible for persisting the consent string,
 * determining whether it was updated, and logging resulting events.
 */
internal class FAdsTCFEventsStatusTracker {

  companion object {

    /**
     * Launches the TCF tracking flow as a task of [ProxyTasksManager].
     * Logs a consent update event when the TCF string changes and the feature is enabled
     * by the configuration.
     * @param activity Activity used to access [android.content.SharedPreferences] and task execution.
     * @param sharedPreferences Storage used to persist the latest TCF string.
     * @param adsServerResponse Full configuration json string.
     * @param section Optional application section identifier.
     */
    fun runTcfTrackingTask(
      activity: Activity?,
      sharedPreferences: ProxySharedPreferenceAPI,
      adsServerResponse: String?,
      section: String?,
    ) {
      activity?.let {
        ProxyTasksManager.getInstance(activity).execute {
          try {
            isEventTcfStringEnabled(section, adsServerResponse).let { isEnabled ->
              if (isEnabled) {
                trackTcfStringChange(activity, sharedPreferences)
              } else {
                FadsProxyLogs.log("FAdsTCFEventsStatusTracker:  %s", "checkIsFeatureIsEventTcfStringEnabledInConfig: false")
              }
            }
          } catch (error: Throwable) {
            // Catches Throwable so json errors and failures of the tracking flow are only logged.
            FadsProxyLogs.log(
              "FAdsTCFEventsStatusTracker:  trackTCFConsentStatusObtained error: %s",
              error.localizedMessage,
            )
          }
        }
      }
    }

    /**
     * Verifies that the TCF string was modified and triggers firebase logging.
     * Stores the current string to avoid duplicate tracking.
     * @param activity Activity used to access [android.content.SharedPreferences].
     * @param sharedPreferences Storage containing the previously saved TCF string.
     */
    fun trackTcfStringChange(
      activity: Activity,
      sharedPreferences: ProxySharedPreferenceAPI,
    ) {
      val tcfString = getChangedTcfString(activity, sharedPreferences)
      if (isValidTcfString(tcfString)) {
        FadsProxyLogs.log("FAdsTCFEventsStatusTracker:  %s", "isIABTCFTCStringChanged true")
        // logFirebaseEvent drops events until Firebase is initialized, so this must come first.
        FAdsProxyAnalytics.initFirebaseAnalytics(WeakReference(activity))
        // isValidTcfString returns true only for a non-null string.
        logTcfStringChanged(tcfString!!)
      } else {
        FadsProxyLogs.log("FAdsTCFEventsStatusTracker:  %s", "isIABTCFTCStringChanged false")
      }
    }

    /**
     * Checks if the feature flag for TCF string event tracking is enabled in the configuration json.
     * @param section Optional application section identifier; "ads" is used when it is absent.
     * @param adsServerResponse Full configuration json string.
     */
    fun isEventTcfStringEnabled(
      section: String?,
      adsServerResponse: String?,
    ): Boolean {
      // Null or blank configuration gives false without parsing; malformed json throws, caught in
      // runTcfTrackingTask.
      return adsServerResponse?.takeIf { it.isNotBlank() }?.let { response ->
        val jsonObject = JSONObject(response)
        // A section the json does not contain falls back to ads.
        val resolvedSection = section.takeIf { jsonObject.has(it) } ?: "ads"
        jsonObject.optJSONObject(resolvedSection)
          ?.optJSONObject("settings")
          ?.optInt("isEventTcfStringEnabled", 0) == 1
      } ?: false
    }

    /**
     * Detects whether a new TCF string is present and persists it if it differs
     * from the value already stored in preferences.
     * @param activity Activity used to access [android.content.SharedPreferences].
     * @param sharedPreferences Storage containing the previously saved TCF string.
     */
    fun getChangedTcfString(
      activity: Activity,
      sharedPreferences: ProxySharedPreferenceAPI,
    ): String? {
      val duplicateTCFString =
        sharedPreferences.getString("fads_duplicate_iabtcf_string")
      val activityDefaultSharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(activity)
      // IAB TCF keeps the consent string under this key in default preferences; an absent key
      // reads as empty.
      val currentTCFString = activityDefaultSharedPreferences
        .getString("IABTCF_TCString", "")
      // A stored and current value both empty counts as unchanged. A cleared string is stored and
      // returned as empty, which isValidTcfString then rejects.
      return if (duplicateTCFString != currentTCFString) {
        // The new string is saved before the event is sent, so a failed or skipped event is not
        // retried for the same string.
        sharedPreferences.putString("fads_duplicate_iabtcf_string", currentTCFString ?: "")
        currentTCFString
      } else {
        null
      }
    }

    /**
     * Returns true when the provided TCF string is not null or blank.
     */
    fun isValidTcfString(tcfString: String?): Boolean =
      tcfString?.isNotBlankOrEmpty() == true

    /**
     * Sends a firebase event containing the new TCF string value.
     * The event includes chunked parameters.
     * @param tcfString Latest consent string that was obtained.
     */
    fun logTcfStringChanged(tcfString: String) {
      val eventParams = buildTcfParams(tcfString)
      FadsProxyLogs.log("FAdsTCFEventsStatusTracker:  %s", "firebaseLogEvent true")
      FAdsProxyAnalytics.logFirebaseEvent(
        "ad_sdk_data",
        eventParams,
      )
    }

    /**
     * Builds the parameter map sent to firebase, splitting the TCF string into
     * segments of up to 100 characters.
     * @param tcfString Latest consent string that was obtained.
     */
    private fun buildTcfParams(tcfString: String?): LinkedHashMap<String, TypedParams> {
      val params = LinkedHashMap<String, TypedParams>()
      if (isValidTcfString(tcfString)) {
        params["event"] = TypedParams("tcf_string_changed", Type.STRING)
        val maxChunkSize = 100
        // Ceiling division: a 250-character string gives (250 + 99) / 100 = 3 chunks, covering
        // 0-100, 100-200 and 200-250.
        val maxChunks = (tcfString!!.length + maxChunkSize - 1) / maxChunkSize
        for (i in 0 until maxChunks) {
          val start = i * maxChunkSize
          val end = (start + maxChunkSize).coerceAtMost(tcfString.length)
          val substring = tcfString.substring(start, end)
          // Keys are numbered from 1; insertion order keeps event first and the chunks in
          // sequence.
          params["tcf_string${i + 1}"] = TypedParams(substring, Type.STRING)
        }
      }
      return params
    }
  }
}
