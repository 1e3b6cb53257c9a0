/*
 * Sends Timber log calls on to Timber's DebugTree, adding KEY_TAG before debug messages. On HUAWEI
 * and Samsung devices it lowers verbose, debug and info priorities to verbose, and the whole log
 * step runs inside trySafety.
 */
package com.almedex.fadskit.sdk.logs

import android.os.Build
import android.util.Log
import timber.log.Timber
import com.almedex.fadskit.sdk.common.trySafety

internal class DebugTree : Timber.DebugTree() {

    override fun d(message: String?, vararg args: Any?) {
        // KEY_TAG already ends in a space, so "started" becomes "[FadsKit]  started" with two
        // spaces.
        super.d(KEY_TAG + " " + message, *args)
    }

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        trySafety {
            // On HUAWEI and Samsung devices, verbose, debug and info messages are logged as verbose
            val modifiedPriority = when {
                // These are exact, case-sensitive matches, so "Samsung" or "huawei" keep their
                // original priority.
                Build.MANUFACTURER == "HUAWEI" || Build.MANUFACTURER == "samsung" ->
                    when (priority) {
                        Log.VERBOSE, Log.DEBUG, Log.INFO -> Log.VERBOSE
                        else -> priority
                    }
                else -> priority
            }
            super.log(modifiedPriority, tag, message, t)
        }
    }
}
