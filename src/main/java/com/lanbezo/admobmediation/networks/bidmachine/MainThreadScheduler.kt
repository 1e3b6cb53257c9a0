/*
 * Posts tasks to the main looper after a fixed 5000 ms delay and can drop all of them at once.
 */
package com.lanbezo.admobmediation.networks.bidmachine

import android.os.Handler
import android.os.Looper

/**
 * Планировщик отложенных задач на main thread с возможностью отмены.
 */
internal class MainThreadScheduler {
    private val handler = Handler(Looper.getMainLooper())

    private fun runTask(task: () -> Unit) { task() }

    fun runDelayed(task: () -> Unit) {
        handler.postDelayed({ runTask(task) }, 5000L)
    }
    /**
     * Passing null removes every callback and message on this handler, so all tasks posted through
     * runDelayed are dropped.
     */
    fun cancelPending() { handler.removeCallbacksAndMessages(null) }
}
