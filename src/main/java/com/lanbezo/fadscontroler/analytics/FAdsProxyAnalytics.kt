/*
 * Sends analytics events to Adjust and Firebase Analytics through a companion object that holds
 * one shared FirebaseAnalytics instance and an AtomicBoolean flag. initFirebaseAnalytics must
 * succeed with a live activity before logFirebaseEvent sends anything. Until then, Firebase events
 * are dropped and a log line is written. Both logging methods first check the CCPA opt-out from
 * FadsProxy, and they log exceptions instead of throwing them.
 */
package com.lanbezo.fadscontroler.analytics

import android.app.Activity
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.lanbezo.fadscontroler.FadsProxy
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.Type
import com.lanbezo.fadscontroler.TypedParams
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class FAdsProxyAnalytics {

  companion object {

    /**
     * Shared by all callers; only initFirebaseAnalytics sets it and clearFirebaseAnalytics resets
     * it.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Stays true until clearFirebaseAnalytics runs, and logFirebaseEvent checks it before sending.
     */
    private val firebaseInitialized = AtomicBoolean(false)

    /**
     * Clears the instance and the flag, so a later initFirebaseAnalytics creates it again.
     */
    fun clearFirebaseAnalytics() {
      firebaseAnalytics = null
      firebaseInitialized.set(false)
    }

    fun initFirebaseAnalytics(activity: WeakReference<Activity>?) {
      try {
        // Once the flag is set, later calls return without reading the activity, so passing
        // another activity has no effect.
        if (!firebaseInitialized.get()) {
          val currentActivity = activity?.get()
          // A cleared weak reference leaves the flag false, so a later call can try again.
          if (currentActivity != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(currentActivity)
            firebaseInitialized.set(true)
          } else {
            FadsProxyLogs.log("IMPORTANT ERROR, FAdsProxyAnalytics Activity is null.")
          }
        }
      } catch (e: Exception) {
        FadsProxyLogs.log("IMPORTANT ERROR, FAdsProxyAnalytics class is not found:${e.localizedMessage}")
      }
    }

    /**
     * Locks the companion object, so Adjust and Firebase logging calls run one at a time.
     */
    @Synchronized
    fun logAdjustEvent(
      eventType: String?,
      params: HashMap<*, *>?,
    ) {
      if (!FadsProxy.getFadsProxyCcpaOptOut()) {
        try {
          val adjustEvent = AdjustEvent(eventType)
          params?.forEach {
            // Each entry must hold a String key and value; any other type throws, the catch below
            // logs it, and the whole event is not tracked.
            val key = it.key as String?
            val value = it.value as String?
            adjustEvent.addPartnerParameter(key, value)
            // Every parameter is added twice, as both a partner and a callback parameter.
            adjustEvent.addCallbackParameter(key, value)
          }
          Adjust.trackEvent(adjustEvent)
        } catch (e: Exception) {
          FadsProxyLogs.log("IMPORTANT ERROR, adjustLogEvent: ${e.localizedMessage}")
        }
      } else {
        FadsProxyLogs.log("adjustLogEvent: ccpa optOut")
      }
    }

    @Synchronized
    fun logFirebaseEvent(
      eventType: String?,
      params: HashMap<*, *>?,
    ) {
      // Both conditions must hold; otherwise the event is dropped with only a log line.
      if (firebaseInitialized.get() && !FadsProxy.getFadsProxyCcpaOptOut()) {
        try {
          val bundle = Bundle()
          params?.forEach {
            // Every value must be a TypedParams; any other value fails the cast and drops the
            // whole event.
            val value = it.value as TypedParams
            when (value.type) {
              Type.DOUBLE -> {
                val doubleValue = value.asDouble()
                // A null conversion skips only this key, and the rest of the bundle is still sent.
                if (doubleValue != null) {
                  bundle.putDouble(
                    it.key as String?,
                    doubleValue,
                  )
                }
              }
              Type.LONG -> {
                val longValue = value.asLong()
                if (longValue != null) {
                  bundle.putLong(
                    it.key as String?,
                    longValue,
                  )
                }
              }
              Type.STRING -> {
                val stringValue = value.value
                bundle.putString(
                  it.key as String?,
                  stringValue,
                )
              }
            }
          }
          // A null eventType sends nothing and writes no log line.
          eventType?.let { firebaseAnalytics?.logEvent(it, bundle) }
        } catch (e: Exception) {
          FadsProxyLogs.log("IMPORTANT ERROR, firebaseLogEvent: ${e.localizedMessage}")
        }
      } else {
        FadsProxyLogs.log("firebaseLogEvent: isFirebaseAnalyticsExists = false OR ccpa optOut")
      }
    }
  }
}
