/*
 * Posts delayed tasks to, and clears them from, a Handler on the activity's main looper. If the
 * activity is gone at construction, the handler stays null and both calls do nothing. Both calls
 * synchronize on the instance and log exceptions instead of throwing them.
 */
package com.almedex.applovinmax.usecases.expired

import android.app.Activity
import android.os.Handler
import com.almedex.applovinmax.logs.LogManager
import java.lang.ref.WeakReference

internal class FAdsExpiredUseCaseTaskExecutorImpl(reference: WeakReference<Activity?>?) :
    FadsExpiredUseCaseTaskExecutor {

    private var mainThread: Handler? = null

    init {
        reference?.get()?.let {
            mainThread = Handler(it.mainLooper)
        }
    }

    override fun removeFromOnUiThread() {
        synchronized(this) {
            try {
                // Passing null removes every callback and message on this handler, not just one
                // task.
                this.mainThread?.removeCallbacksAndMessages(null)
            } catch (e: Exception) {
                LogManager.writeLogs("FAdsExpiredUseCaseTaskExecutorImpl, removeFromOnUiThread error: %s ", e.localizedMessage)
            }
        }
    }

    override fun runOnUiThread(function: () -> Unit, delayMs: Long) {
        synchronized(this) {
            try {
                this.mainThread?.postDelayed(function, delayMs)
            } catch (e: Exception) {
                LogManager.writeLogs("FAdsExpiredUseCaseTaskExecutorImpl, runOnUiThread error: %s ", e.localizedMessage)
            }
        }
    }
}
