/*
 * Prints debug-level messages to the Android log under a tag that defaults to defaultLogTag(). The
 * companion Default is a ready BaseLogger, so Logger.printLog works without subclassing.
 */
package logging

import android.util.Log
import com.almedex.applovinmax.isNonBlankString
import com.almedex.applovinmax.logs.defaultLogTag

open class Logger {

    abstract class BaseLogger(private val tag: String = defaultLogTag()) {

        protected open fun formatMessage(message: String, args: Array<out Any?>): String = String.format(message, *args)

        open fun printLog(message: String?, vararg args: Any?) {
            // Formats only when the message is non-null, passes isNonBlankString and has args.
            // Otherwise the message is printed as is, with null printed as empty.
            val msg = if (message != null && isNonBlankString(message) && args.isNotEmpty()) formatMessage(message, args) else message ?: ""
            Log.println(Log.DEBUG, tag, msg)
        }
    }

    companion object Default : BaseLogger()
}
