/*
 * Prints debug messages at Log.DEBUG under a tag, which defaults to getLogTag(). The companion
 * object is itself a Sink, so LogPrinter.log prints directly.
 */
package logger

import android.util.Log
import com.lanbezo.applovinmax.isNonBlank
import com.lanbezo.applovinmax.logs.getLogTag

abstract class LogPrinter {
    // The companion itself serves as the default sink.
    companion object : Sink() {
        @Volatile
        private var sinkArray: Array<Sink> = emptyArray()
        private val sinks = ArrayList<Sink>()
    }

    abstract class Sink(val tag: String = getLogTag()) {
        val threadBuffer = ThreadLocal<Any>()

        open fun log(s: String?, vararg args: Any?) {
            var message: String = s.orEmpty()
            // Formatting only happens when there are arguments, so a message such as "100%" passed
            // alone is printed as is instead of reaching String.format.
            if (s != null && isNonBlank(s) && args.isNotEmpty()) {
                message = formatMessage(message, args)
            }
            Log.println(Log.DEBUG, tag, message)
        }

        open fun formatMessage(message: String, args: Array<out Any?>): String {
            @Suppress("SpreadOperator")
            return String.format(message, *args)
        }
    }
}
