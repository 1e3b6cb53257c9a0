/*
 * Provides a small logging facade whose Forest companion is itself a Tree. Calls such as
 * FadsProxyLogs.writeLog reach Tree.log directly and are written to Logcat at DEBUG level under
 * the tag from getTag().
 */
package com.lanbezo.fadscontroler

import android.util.Log
import com.lanbezo.fadscontroler.FadsProxyLogsKt.getTag
import java.util.regex.Pattern

open class TimberLog private constructor() {
    /** A [Tree] for debug builds. */
    open class DebugTree protected constructor() : Tree() {
        companion object {
            private val anonymousClassPattern: Pattern = Pattern.compile("(\\$\\d+)+$")
        }
    }

    /**
     * A facade for handling logging calls.
     */
    abstract class Tree(val tag: String = getTag()) {
        val threadTag = ThreadLocal<String>()

        protected open fun formatMessage(
            message: String,
            args: Array<out Any?>
        ): String {
            return String.format(message, *args)
        }

        open fun log(
            message: String?,
            vararg args: Any?
        ) {
            // Formatting runs only with a non-blank message and at least one arg. So "100%" with
            // no args prints literally, and log("a %s", "b") prints "a b".
            val messageToLogDefinition = if ((message != null) && (message.isNotBlank()) && (args.isNotEmpty())) {
                formatMessage(message, args)
            } else {
                message
            }
            Log.println(Log.DEBUG, tag, messageToLogDefinition ?: "")
        }

    }

    /** Shared [Tree] instance used for logging. */
    companion object Forest : Tree() {
        val treeList = ArrayList<Tree>()

        @Volatile
        var treeArray: Array<Tree> = emptyArray()
            private set

        fun prepareLogDebug(message: String?, vararg args: Any?) = log(message, *args)
    }

}
