/*
 * Runs work either on a two-thread background pool or on the main thread of the activity given at
 * construction. It keeps four handlers on that one looper so that general, banner, inter and
 * reward work can be posted and cancelled as separate groups. Each method wraps its call in a
 * try/catch that logs the exception message and then returns normally. Without an activity the
 * handlers stay null, so every main-thread call does nothing while background work still runs.
 */
package com.almedex.fadskit.sdk.common

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Only the activity's looper is read, once, here; the weak reference is not kept. A null or
 * already-cleared reference leaves all four handlers null for the life of this instance.
 */
internal class TaskExecutorImpl(activity: WeakReference<Activity>?) : TaskExecutor {

    private val threadExecutor: ExecutorService = Executors.newFixedThreadPool(2, FadsKitThreadFactory())
    private var mainThread: Handler? = null
    /**
     * Separate handler instances matter because removeCallbacksAndMessages(null) clears only
     * messages posted through that same handler, so clearing banner work leaves inter, reward and
     * general work queued.
     */
    private var mainThreadBanner: Handler? = null
    private var mainThreadInter: Handler? = null
    private var mainThreadReward: Handler? = null

    init {
        activity?.get()?.let {
            mainThread = Handler(it.mainLooper)
            mainThreadBanner = Handler(it.mainLooper)
            mainThreadInter = Handler(it.mainLooper)
            mainThreadReward = Handler(it.mainLooper)
        }
    }

    /**
     * Cancels pending runOnUiThread posts whose token is this exact function object, matched by
     * reference. The caller must pass the same instance it posted; a new lambda with the same body
     * cancels nothing.
     */
    @Synchronized
    override fun removeFromOnUiThread(function: () -> Unit) {
        try {
            mainThread?.removeCallbacksAndMessages(function)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun removeMainThreadBanner() {
        try {
            mainThreadBanner?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun removeMainThreadInter() {
        try {
            mainThreadInter?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun removeMainThreadReward() {
        try {
            mainThreadReward?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnBackgroundThread(task: () -> Unit) {
        try {
            // After stopAll the pool rejects new tasks; the resulting exception is caught below,
            // and the task is dropped.
            threadExecutor.execute(task)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnUiThread(function: () -> Unit) {
        try {
            // The function is passed as both the runnable and its token, which is what lets
            // removeFromOnUiThread find it later. The due time is now, so it runs on a later pass
            // of the main looper rather than inline.
            mainThread?.postAtTime(function, function, SystemClock.uptimeMillis())
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnUiThreadBanner(function: () -> Unit) {
        try {
            mainThreadBanner?.post(function)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnUiThreadInter(function: () -> Unit) {
        try {
            mainThreadInter?.post(function)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnUiThreadReward(function: () -> Unit) {
        try {
            mainThreadReward?.post(function)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    override fun stopAll() {
        try {
            // shutdownNow interrupts running background tasks and discards queued ones, and the
            // pool cannot be restarted, so background work on this instance ends here.
            threadExecutor.shutdownNow()
            // A null token clears every pending message on each handler, including the tokened
            // runOnUiThread posts.
            mainThread?.removeCallbacksAndMessages(null)
            mainThreadBanner?.removeCallbacksAndMessages(null)
            mainThreadInter?.removeCallbacksAndMessages(null)
            mainThreadReward?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnUiThread(function: () -> Unit, delay: Long) {
        try {
            // Negative delays are clamped to zero. With uptime 1000, a delay of -200 gives a due
            // time of 1000, the same as the undelayed overload, while a delay of 300 gives 1300.
            // The function is again the token, so removeFromOnUiThread can cancel this post too.
            mainThread?.postAtTime(function, function, SystemClock.uptimeMillis() + maxOf(delay, 0L))
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    override fun runOnUiThreadInter(function: () -> Unit, delay: Long) {
        try {
            // Posted without a token, so only removeMainThreadInter or stopAll can cancel it.
            mainThreadInter?.postDelayed(function, delay)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }

    @Synchronized
    override fun runOnUiThreadReward(function: () -> Unit, delay: Long) {
        try {
            mainThreadReward?.postDelayed(function, delay)
        } catch (e: Exception) {
            LogManager.log(LogMessages.TASK_EXECUTOR_ERROR.name, e.localizedMessage ?: "")
        }
    }
}
