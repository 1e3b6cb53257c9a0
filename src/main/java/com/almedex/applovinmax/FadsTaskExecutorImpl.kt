/*
 * Runs SDK work either on a small background thread pool or on the main looper of the Activity
 * passed in. The main thread is split across four Handlers: one general, and one each for banner,
 * interstitial and reward work. This lets each group be cancelled without touching the others.
 * Tasks posted through the postAtTime variants carry the caller's lambda as the message token, and
 * removeFromOnUiThread(function) and removeOnUiThreadBanner match on that token. stopAll shuts the
 * pool down and empties all four handlers.
 */
package com.almedex.applovinmax

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import com.almedex.applovinmax.logs.LogManager
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Keep-alive in minutes, applied to threads above the core size of one.
 */
private const val KEY_THREAD_ALIVE_TIME = 5L // 5 min
private const val KEY_THREAD_CORE_POOL_SIZE = 1
private const val KEY_THREAD_POOL_SIZE = 3

internal class FadsTaskExecutorImpl(
    reference: WeakReference<Activity>?
) : FadsTaskExecutor {

    /**
     * All four handlers stay null when the reference is null or the Activity is already gone at
     * construction. In that case every post and remove call here does nothing.
     */
    private var mainThread: Handler?
    private var mainThreadBanner: Handler?
    private var mainThreadInter: Handler?
    private var mainThreadReward: Handler?
    private val threadExecutor: ExecutorService

    init {
        // SynchronousQueue holds no tasks, so each task needs a free or new thread. With three
        // threads busy, CallerRunsPolicy runs the task on the submitting thread, and after
        // shutdownNow the same policy drops it silently.
        threadExecutor =
            ThreadPoolExecutor(
                KEY_THREAD_CORE_POOL_SIZE, KEY_THREAD_POOL_SIZE,
                KEY_THREAD_ALIVE_TIME, TimeUnit.MINUTES,
                SynchronousQueue(), FadsThreadFactory(), ThreadPoolExecutor.CallerRunsPolicy()
            )
        mainThread = null
        mainThreadBanner = null
        mainThreadInter = null
        mainThreadReward = null
        // Only the main Looper is taken from the Activity, and the handlers do not hold the
        // Activity itself.
        reference?.get()?.let {
            mainThread = Handler(it.mainLooper)
            mainThreadBanner = Handler(it.mainLooper)
            mainThreadInter = Handler(it.mainLooper)
            mainThreadReward = Handler(it.mainLooper)
        }
    }

    @Synchronized
    override fun runOnBackgroundThread(task: () -> Unit) {
        try {
            // When the pool is saturated, the task runs right here inside this synchronized
            // method. Other synchronized calls on this object wait until it returns.
            threadExecutor.execute { task() }
        } catch (e: Exception) {
            LogManager.writeLogs("runOnBackgroundThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThread(function: () -> Unit) {
        try {
            // The token is the caller's lambda, not the wrapper. A later removeFromOnUiThread with
            // the same lambda instance cancels it, but a different lambda with the same body does
            // not match.
            mainThread?.postAtTime({
                function()
            }, function, SystemClock.uptimeMillis())
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThreadBanner(function: () -> Unit) {
        try {
            mainThreadBanner?.postAtTime({
                function()
            }, function, SystemClock.uptimeMillis())
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThreadBanner error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThreadInter(function: () -> Unit) {
        try {
            // Posted without a token, so only removeMainThreadInter or stopAll can cancel it.
            mainThreadInter?.post {
                function()
            }
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThreadInter error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThreadReward(function: () -> Unit) {
        try {
            mainThreadReward?.post {
                function()
            }
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThreadReward error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeFromOnUiThread(function: () -> Unit) {
        try {
            // Removes only messages whose token is this exact lambda instance, as posted by the
            // runOnUiThread variants.
            mainThread?.removeCallbacksAndMessages(function)
        } catch (e: Exception) {
            LogManager.writeLogs("removeFromOnUiThread error: %s ", e.localizedMessage)
        }
    }

    override fun removeOnUiThreadBanner(function: () -> Unit) {
        try {
            mainThreadBanner?.removeCallbacksAndMessages(function)
        } catch (e: Exception) {
            LogManager.writeLogs("removeOnUiThreadBanner error: %s ", e.localizedMessage)
        }
    }

    override fun stopAll() {
        try {
            // shutdownNow interrupts running tasks. The executor is a val and is never recreated,
            // so background tasks submitted afterwards are dropped.
            threadExecutor.shutdownNow()
            mainThread?.removeCallbacksAndMessages(null)
            mainThreadBanner?.removeCallbacksAndMessages(null)
            mainThreadInter?.removeCallbacksAndMessages(null)
            mainThreadReward?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.writeLogs("stopAll error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeFromOnUiThread() {
        try {
            mainThread?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.writeLogs("removeFromOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeMainThreadBanner() {
        try {
            mainThreadBanner?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.writeLogs("removeMainThreadBanner error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeMainThreadInter() {
        try {
            mainThreadInter?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.writeLogs("removeMainThreadInter error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeMainThreadReward() {
        try {
            mainThreadReward?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            LogManager.writeLogs("removeMainThreadReward error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThread(function: () -> Unit, delayMillis: Long) {
        try {
            // Negative delays are clamped to zero. With uptime 10_000, a delay of 250 runs at
            // 10_250 and a delay of -50 runs at 10_000.
            mainThread?.postAtTime({
                function()
            }, function, SystemClock.uptimeMillis() + delayMillis.coerceAtLeast(0L))
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThreadBanner(function: () -> Unit, delayMillis: Long) {
        try {
            mainThreadBanner?.postAtTime({
                function()
            }, function, SystemClock.uptimeMillis() + delayMillis.coerceAtLeast(0L))
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThreadBanner error: %s ", e.localizedMessage)
        }
    }

    override fun runOnUiThreadInter(function: () -> Unit, delayMillis: Long) {
        try {
            // Handler treats a negative delay as zero here too, matching the clamping in the
            // postAtTime variants.
            mainThreadInter?.postDelayed({
                function()
            }, delayMillis)
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThreadInter error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThreadReward(function: () -> Unit, delayMillis: Long) {
        try {
            mainThreadReward?.postDelayed({
                function()
            }, delayMillis)
        } catch (e: Exception) {
            LogManager.writeLogs("runOnUiThreadReward error: %s ", e.localizedMessage)
        }
    }
}
