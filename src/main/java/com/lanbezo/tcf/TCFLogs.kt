/*
 * Debug logger behind a process-wide flag, off until isLogEnabled(true); output uses tag
 * TCF_PLUGIN.
 */
package com.lanbezo.tcf

import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

class TCFLogs private constructor() {
    companion object {
        private val isLogEnabled = AtomicBoolean(false)

        fun isLogEnabled(isEnabled: Boolean) {
            isLogEnabled.set(isEnabled)
        }

        @Synchronized
        fun writeLogs(text: String?) {
            if (!isLogEnabled.get()) return
            Log.d("TCF_PLUGIN", text.toString())
        }

        /**
         * The message lambda runs even when logging is off, because only writeLogs checks the
         * flag.
         */
        inline fun log(msg: () -> String) = writeLogs("[TCF] ${msg()}")
    }
}
