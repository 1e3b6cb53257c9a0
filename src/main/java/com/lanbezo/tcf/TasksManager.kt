/*
 * Runs tasks on one shared background thread and lets callers cancel a task by passing the same
 * Runnable they submitted. getInstance lazily builds the singleton from a main-looper Handler and
 * a single-thread executor whose daemon threads are named by NamedThreadFactory. Each submitted
 * future is kept in a map, keyed by its task, until it is cancelled or destroy runs. destroy
 * cancels everything and shuts the executor down. It then clears the singleton, so the next
 * getInstance call builds a fresh executor.
 */
package com.lanbezo.tcf

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class TasksManager private constructor(
    private val mainHandler: Handler,
    private val backgroundExecutorService: ExecutorService
) {
    /**
     * Keyed by the Runnable itself, so submitting the same instance twice replaces the earlier
     * future, and only the latest one can be cancelled. Finished futures stay here until they are
     * removed.
     */
    private val futures = ConcurrentHashMap<Runnable, Future<*>>()

    fun executeOnBackgroundThread(task: Runnable) {
        try {
            val future = backgroundExecutorService.submit(task)
            // The future is recorded only when submit succeeds. Any throw, such as a rejection
            // once the executor is shut down, is logged instead.
            futures[task] = future
        } catch (t: Throwable) {
            TCFLogs.writeLogs("[TCF] ExecuteOnBackgroundThread, error: ${t.localizedMessage}")
        }
    }

    fun cancelTasksOnBackgroundThread(task: Runnable) {
        try {
            // Removing before cancelling drops the entry even when the task is already done. An
            // unknown task is a no-op, and cancel(true) interrupts the task if it is running.
            val future = futures.remove(task)
            future?.cancel(true)
        } catch (t: Throwable) {
            TCFLogs.writeLogs("[TCF] CancelTasksOnBackgroundThread, error: ${t.localizedMessage}")
        }
    }

    fun destroy() {
        try {
            // remove all pending callbacks
            mainHandler.removeCallbacksAndMessages(null)

            // stop background work
            for ((_, future) in futures) {
                runCatching { future.cancel(true) }
            }
            futures.clear()
            backgroundExecutorService.shutdownNow()
        } catch (t: Throwable) {
            TCFLogs.writeLogs("[TCF] TasksManager destroy, error: ${t.localizedMessage}")
        } finally {
            instance = null
        }
    }

    private class NamedThreadFactory(private val baseName: String) : ThreadFactory {
        private val counter = AtomicInteger(1)
        override fun newThread(r: Runnable): Thread =
            Thread(r, "$baseName-${counter.getAndIncrement()}").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY
            }
    }

    companion object {
        @Volatile
        private var instance: TasksManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): TasksManager =
            instance ?: run {
                val mainHandler = Handler(Looper.getMainLooper())
                val backgroundExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("TcfBG"))
                val created = TasksManager(mainHandler, backgroundExecutor)
                instance = created
                created
            }
    }
}
