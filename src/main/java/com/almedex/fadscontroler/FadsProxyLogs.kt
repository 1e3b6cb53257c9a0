/*
 * Gates debug logging behind a process-wide switch that starts off, forwarding formatted messages
 * to the debug logger only when it is on, and logging any failure raised while writing instead of
 * throwing it.
 */
package com.almedex.fadscontroler

import android.util.Log
import com.lanbezo.fadscontroler.TimberLog

import java.util.concurrent.atomic.AtomicBoolean

class FadsProxyLogs private constructor() {

    companion object {

        private val isLogEnabled = AtomicBoolean(false)

        fun isLogEnabled(value: Boolean) = isLogEnabled.set(value)

        @Synchronized
        fun writeLogs(message: String?, vararg args: Any?) {
            try { // Just in case :)
                if (isLogEnabled.get()) {
                    TimberLog.Forest.prepareLogDebug(message, *args)
                }
            } catch (e: Exception) {
                Log.e(FADS_TAG, "Error, writeLogs: ${e.cause}")
            }
        }
    }
}
