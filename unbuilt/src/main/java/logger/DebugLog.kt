/*
 * Gates debug output behind an atomic flag that starts off. write forwards to LogPrinter only
 * after setEnabled(true), and logs the exception's cause under the shared tag when printing fails.
 */
package logger

import android.util.Log
import com.lanbezo.applovinmax.logs.getLogTag
import java.util.concurrent.atomic.AtomicBoolean

abstract class DebugLog {
    companion object {
        private val enabled = AtomicBoolean(false)

        /**
         * Synchronizing on the companion serializes concurrent writes.
         */
        @Synchronized
        fun write(message: String?, vararg args: Any?) {
            try {
                if (enabled.get()) LogPrinter.log(message, *args)
            } catch (e: Exception) {
                Log.e(getLogTag(), "Error, writeLogs: ${e.cause}")
            }
        }

        fun setEnabled(isEnabled: Boolean) = enabled.set(isEnabled)
    }
}
