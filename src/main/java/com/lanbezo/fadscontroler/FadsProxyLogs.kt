/*
 * Gates debug logging behind a process-wide switch that stays off until setEnabled(true). Enabled
 * messages go to TimberLog.Forest, and the aliases writeLogs and log route through writeLog.
 */
package com.lanbezo.fadscontroler

import android.util.Log
import com.lanbezo.fadscontroler.FadsProxyLogsKt.getTag
import java.util.concurrent.atomic.AtomicBoolean

internal class FadsProxyLogs {
    internal companion object {
        fun setEnabled(isEnabled: Boolean) {
            enabled.set(isEnabled)
        }

        private val enabled = AtomicBoolean(false)

        /**
         * Calls are serialized on the companion. A formatting failure, such as a mismatched format
         * argument, is caught and reported through Log.e instead of propagating.
         */
        @Synchronized
        fun writeLog(message: String?, vararg args: Any?) {
            try {
                if (enabled.get()) {
                    TimberLog.Forest.log(message, *args)
                }
            } catch (ex: Exception) {
                Log.e(getTag(), "Error, writeLogs: ${ex.cause}")
            }
        }

        fun writeLogs(message: String?, vararg args: Any?) = writeLog(message, *args)

        fun log(message: String?, vararg args: Any?) = writeLog(message, *args)

        /**
         * Errors reach Logcat whether logging is on or not.
         */
        fun logError(message: String?) {
            Log.e(getTag(), message ?: "")
        }
    }
}
