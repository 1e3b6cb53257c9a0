/*
 * Gates debug output behind a process-wide flag that starts off. While the flag is set, writeLog
 * forwards to Logger; any exception is written to the error log instead of being thrown.
 */
package logging

import android.util.Log
import com.almedex.applovinmax.logs.defaultLogTag
import java.util.concurrent.atomic.AtomicBoolean

class DebugLog {

    companion object {

        private val enabledFlag = AtomicBoolean(false)

        /**
         * Synchronized on the companion, so concurrent calls print one at a time.
         */
        @Synchronized
        fun writeLog(message: String?, vararg args: Any?) {
            try {
                if (enabledFlag.get()) Logger.printLog(message, *args)
            } catch (e: Exception) {
                Log.e(defaultLogTag(), "Error, writeLogs: ${e.cause}")
            }
        }

        fun setEnabled(value: Boolean) = enabledFlag.set(value)

        fun isEnabled(): Boolean = enabledFlag.get()
    }
}
