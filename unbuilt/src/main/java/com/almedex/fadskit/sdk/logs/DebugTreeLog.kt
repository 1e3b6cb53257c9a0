package com.almedex.fadskit.sdk.logs

import android.os.Build
import android.util.Log.DEBUG
import android.util.Log.INFO
import android.util.Log.VERBOSE

/**
 * Logging call issued through the given tree.
 */
internal class DebugTreeLog(
    private val priority: Int,
    private val tree: DebugTree,
    private val tag: String?,
    private val message: String?,
    private val throwable: Throwable?
                           ) : () -> Unit {
    override fun invoke() {
        // On HUAWEI and samsung devices, debug and info messages are logged as verbose.
        val logLevel = if (((Build.MANUFACTURER == "HUAWEI") || (Build.MANUFACTURER == "samsung")) &&
            (priority == VERBOSE || priority == DEBUG || priority == INFO)) {
            // Build.MANUFACTURER is matched exactly and case-sensitively, so "huawei" or "Samsung"
            // would keep the original level.
            VERBOSE
        } else {
            // WARN, ERROR and ASSERT, and every level on other manufacturers, pass through
            // unchanged.
            priority
        }
        // Log the message with the adjusted log level.
        tree.logInternal(logLevel, tag, message, throwable)
    }
}
