/*
 * Gates debug logging behind a shared atomic flag: isLogEnabled sets it, and writeLogs forwards
 * messages to TimberLog only while it is true.
 */
package com.almedex.applovinmax.logs

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class LogManager private constructor() {

    companion object {

        private val isLogEnabled = AtomicBoolean(false)

        fun isLogEnabled(attr: Boolean) {
            isLogEnabled.set(attr)
        }

        /**
         * Locks on the companion object, so concurrent callers log one at a time.
         */
        @Synchronized
        fun writeLogs(logMessage: String?, vararg formatArgs: Any?) {
            try {
                if (isLogEnabled.get()) {
                    TimberLog.Forest.prepareLogDebug(logMessage, *formatArgs)
                }
            } catch (e: Exception) {
                Log.e(FADS_TAG, "Error, writeLogs: ${e.cause}")
            }
        }

    }
}
