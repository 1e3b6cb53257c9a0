/*
 * Wraps Firebase Analytics and Adjust event tracking in static companion functions. Call
 * initializeAnalytics first with a live Activity. It stores one FirebaseAnalytics instance and
 * sets a flag that firebaseLogEvent checks, so Firebase events sent before initialization or after
 * destroy are dropped without notice. Adjust events go straight to the Adjust SDK with no such
 * gate. Each logging entry point catches exceptions and writes them to FadsProxyLogs instead of
 * throwing.
 */
package com.almedex.fadscontroler.analytics

import android.app.Activity
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.Type
import com.almedex.fadscontroler.TypedParams
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class FAdsProxyAnalytics {

    companion object {
        private var firebaseAnalytics: FirebaseAnalytics? = null
        /**
         * Holds true only between a successful initializeAnalytics and destroy. Both
         * initialization and Firebase logging read it.
         */
        private val isFirebaseAnalyticsExists = AtomicBoolean()

        fun initializeAnalytics(activityReference: WeakReference<Activity>?) {
            try {
                // Once an instance exists, later calls do nothing until destroy clears the flag.
                if (!isFirebaseAnalyticsExists.get()) {
                    // A null reference or an already collected Activity leaves the flag false and
                    // only writes a log line.
                    activityReference?.get()?.let { activity: Activity ->
                        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                        isFirebaseAnalyticsExists.set(true)
                    } ?: FadsProxyLogs.writeLogs("IMPORTANT ERROR, FAdsProxyAnalytics Activity is null.")
                }
            } catch (exception: Exception) {
                FadsProxyLogs.writeLogs("IMPORTANT ERROR, FAdsProxyAnalytics class is not found:${exception.localizedMessage}")
            }
        }

        @Synchronized
        fun firebaseLogEvent(event: String?, params: HashMap<String, TypedParams>?) {
            if (isFirebaseAnalyticsExists.get()) {
                try {
                    val bundle = Bundle()
                    if (params != null) {
                        for (item in params) {
                            // Each entry is written with its declared type. An entry is left out
                            // of the bundle when its conversion returns null or its type is not
                            // one of these three. For example, a DOUBLE entry whose
                            // convertToDouble gives null is skipped, and the rest are still
                            // logged.
                            when (item.value.type) {
                                Type.STRING -> {
                                    bundle.putString(item.key, item.value.value)
                                }

                                Type.DOUBLE -> {
                                    item.value.convertToDouble()?.let { bundle.putDouble(item.key, it) }
                                }

                                Type.LONG -> {
                                    item.value.convertToLong()?.let { bundle.putLong(item.key, it) }
                                }

                                else -> {
                                }
                            }
                        }
                    }
                    // A null event name returns here without logging, after the bundle has already
                    // been built.
                    firebaseAnalytics?.logEvent(event ?: return, bundle)
                } catch (exception: Exception) {
                    FadsProxyLogs.writeLogs("IMPORTANT ERROR, firebaseLogEvent: ${exception.localizedMessage}")
                }
            }
        }

        @Synchronized
        fun adjustLogEvent(event: String?, params: HashMap<String, String>?) {
            try {
                val adjustEvent = AdjustEvent(event)
                if (params != null) {
                    for (item in params) {
                        // Every entry goes to Adjust twice, once as a partner parameter and once
                        // as a callback parameter, under the same key and value.
                        adjustEvent.addPartnerParameter(item.key, item.value)
                        adjustEvent.addCallbackParameter(item.key, item.value)
                    }
                }
                Adjust.trackEvent(adjustEvent)
            } catch (exception: Exception) {
                FadsProxyLogs.writeLogs("IMPORTANT ERROR, adjustLogEvent: ${exception.localizedMessage}")
            }
        }

        fun destroy() {
            // Clears the instance and the flag, so a later initializeAnalytics creates it again.
            firebaseAnalytics = null
            isFirebaseAnalyticsExists.set(false)
        }
    }
}
