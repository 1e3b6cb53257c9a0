package com.lanbezo.fadscontroler

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

internal class FadsProxyLogs {
    internal companion object {
        internal fun setEnabled(isEnabled: Boolean) {
            enabled.set(isEnabled)
        }

        /**
         * Off by default. Nothing reaches Logcat until setEnabled(true) is called.
         */
        private val enabled = AtomicBoolean(false)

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
    }
}
