/*
 * Runs app tasks on one shared background thread whose pool lives between create and destroy.
 * While the pool is absent, execute silently drops work, and submission errors are logged, not
 * thrown.
 */
package com.unity3d.player

import android.util.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import kotlin.jvm.JvmStatic

object HappyColorTaskExecutor {

    private var threadExecutor: ExecutorService? = null

    @JvmStatic
    fun create() {
        threadExecutor = threadExecutor ?: Executors.newFixedThreadPool(
            1,
            ColoringThreadFactory()
        )
    }

    @JvmStatic
    fun destroy() {
        try {
            // Interrupts any running task and discards queued ones.
            threadExecutor?.shutdownNow()
            threadExecutor = null
        } catch (e: Exception) {
            Log.e("ColoringTaskExecutor", "destroy error: " + e.localizedMessage)
        }
    }

    fun execute(runnable: () -> Unit) {
        try {
            // Exceptions thrown by the task surface on the worker thread, outside this catch.
            threadExecutor?.execute {
                runnable.invoke()
            }
        } catch (e: Exception) {
            Log.e("ColoringTaskExecutor", "runOnBackgroundThread error: " + e.localizedMessage)
        }
    }

    class ColoringThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "happy_color_thread_" + r.hashCode())
        }
    }
}
