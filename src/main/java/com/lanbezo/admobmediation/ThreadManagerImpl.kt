/*
 * Runs tasks either on a small thread pool or on four Handlers bound to an Activity's main looper,
 * grouped so one group's pending tasks can be cancelled alone. The Handlers are made once in init;
 * if the reference is null or cleared they stay null and every Handler method does nothing. flush
 * ends the pool and empties every queue.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.content.Context
import android.os.Handler
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class ThreadManagerImpl(weakContext: WeakReference<Activity>?)
    : FAdsTaskRunner {

    /**
     * Core 1, max 3 threads, extras idle out after 5 minutes; the SynchronousQueue holds nothing,
     * so with 3 busy threads CallerRunsPolicy runs the task on the caller's thread.
     */
    private val backgroundExecutor: ExecutorService = ThreadPoolExecutor(
        1,
        3,
        5L,
        TimeUnit.MINUTES,
        SynchronousQueue<Runnable>(),
        FAdsThreadFactory(),
        ThreadPoolExecutor.CallerRunsPolicy()
    )

    /**
     * Which cancel method clears each: mainHandler only flush, bannerHandler stop, interHandler
     * clearQueue, rewardHandler cancelAll.
     */
    private var mainHandler: Handler? = null
    private var bannerHandler: Handler? = null
    private var interHandler: Handler? = null
    private var rewardHandler: Handler? = null

    /**
     * The Activity is read only here and not kept; the Handlers hold just its looper.
     */
    init {
        weakContext?.get()?.let { activity: Context ->
            mainHandler = Handler(activity.mainLooper)
            bannerHandler = Handler(activity.mainLooper)
            interHandler = Handler(activity.mainLooper)
            rewardHandler = Handler(activity.mainLooper)
        }
    }

    @Synchronized
    override fun runInBackground(function: () -> Unit) {
        try {
            // Runs on the main thread via interHandler, so clearQueue drops it while still
            // pending.
            interHandler?.post {
                function()
            }
        } catch (e: Exception) {
            logIfDebug("runOnUiThreadInter error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnMain(function: () -> Unit) {
        try {
            mainHandler?.post { function() }
        } catch (e: Exception) {
            logIfDebug("removeFromOnUiThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postToMainDelayed(function: () -> Unit, delayInMillis: Long) {
        try {
            bannerHandler?.postDelayed({ function() }, delayInMillis)
        } catch (e: Exception) {
            logIfDebug("runOnUiThreadBanner error: ${e.localizedMessage}")
        }
    }

    override fun scheduleDelayed(function: () -> Unit, delayInMillis: Long) {
        try {
            interHandler?.postDelayed({ function() }, delayInMillis)
        } catch (e: Exception) {
            logIfDebug("runOnUiThreadInter error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnBackground(function: () -> Unit) {
        try {
            // Reward group: cancelAll removes this and scheduleBackgroundDelayed tasks.
            rewardHandler?.post {
                function()
            }
        } catch (e: Exception) {
            logIfDebug("runOnUiThreadReward error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postLowPriority(function: () -> Unit) {
        try {
            bannerHandler?.post { function() }
        } catch (e: Exception) {
            logIfDebug("runOnUiThreadBanner error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postToMain(function: () -> Unit) {
        try {
            mainHandler?.post {
                function()
            }
        } catch (e: Exception) {
            logIfDebug("runOnUiThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runImmediately(task: () -> Unit) {
        try {
            // Once flush has shut the pool down, CallerRunsPolicy discards new tasks without
            // running them or throwing.
            backgroundExecutor.execute{
                task()
            }
        } catch (e: Exception) {
            logIfDebug("runOnBackgroundThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun scheduleBackgroundDelayed(function: () -> Unit, delayInMillis: Long) {
        try {
            rewardHandler?.postDelayed({ function() }, delayInMillis)
        } catch (e: Exception) {
            logIfDebug("runOnUiThreadReward error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun stop() {
        try {
            // Drops pending postToMainDelayed and postLowPriority tasks; a task already running
            // finishes.
            bannerHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            logIfDebug("removeMainThreadBanner error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun cancelAll() {
        try {
            rewardHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            logIfDebug("removeMainThreadReward error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun clearQueue() {
        try {
            // Drops pending runInBackground and scheduleDelayed tasks.
            interHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            logIfDebug("removeMainThreadInter error: ${e.localizedMessage}")
        }
    }


    override fun flush() {
        try {
            // The pool cannot restart after shutdownNow, which interrupts running tasks; the
            // Handlers still accept new posts afterward.
            backgroundExecutor.shutdownNow()

            mainHandler?.removeCallbacksAndMessages(null)
            bannerHandler?.removeCallbacksAndMessages(null)
            interHandler?.removeCallbacksAndMessages(null)
            rewardHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            logIfDebug("stopAll error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun scheduleLowPriorityDelayed(function: () -> Unit, delayInMillis: Long) {
        try {
            // Posts to mainHandler, which only flush clears, so this delayed task survives stop,
            // cancelAll and clearQueue.
            mainHandler?.postDelayed({ function() }, delayInMillis)
        } catch (e: Exception) {
            logIfDebug("runOnUiThread error: ${e.localizedMessage}")
        }
    }
}
