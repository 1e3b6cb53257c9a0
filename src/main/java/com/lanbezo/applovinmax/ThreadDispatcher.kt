/*
 * Schedules work either on a small background thread pool or on main-thread Handlers built from an
 * Activity's main looper. The Handlers exist only if the weak reference still holds an Activity at
 * construction; otherwise every main-thread method quietly does nothing. Banner work has its own
 * Handler, so quit can clear just the banner callbacks, while cancelAll shuts down the pool and
 * clears all four Handlers. The scheduling methods are synchronized on the dispatcher, and they
 * log exceptions rather than rethrow them.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.os.Handler
import logging.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadDispatcher(appContextWeakReference: WeakReference<Activity>?) : TaskScheduler {

    /**
     * Keeps one core thread and at most three threads, and extra threads end after five idle
     * minutes. SynchronousQueue holds no tasks, so when all three threads are busy, a fourth task
     * runs on the caller's thread through CallerRunsPolicy. After shutdownNow, that policy drops
     * new tasks without any error.
     */
    private val backgroundExecutor: ExecutorService = ThreadPoolExecutor(
        1,
        3,
        5L,
        TimeUnit.MINUTES,
        SynchronousQueue(),
        FadsThreadFactory(),
        ThreadPoolExecutor.CallerRunsPolicy()
    )

    private var uiHandler: Handler? = null

    private var bannerHandler: Handler? = null

    private var extraHandlerOne: Handler? = null

    private var extraHandlerTwo: Handler? = null


    /**
     * The Activity is read only once, here. The Handlers keep only its main looper, not the
     * Activity itself.
     */
    init {
        appContextWeakReference?.get()?.let {
            uiHandler = Handler(it.mainLooper)
            bannerHandler = Handler(it.mainLooper)
            extraHandlerOne = Handler(it.mainLooper)
            extraHandlerTwo = Handler(it.mainLooper)
        }
    }

    @Synchronized
    override fun post(task: () -> Unit) {
        try {
            backgroundExecutor.execute {
                task.invoke()
            }
        } catch (e: Exception) {
            Logger.printLog("runOnBackgroundThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun postToMainDelayed(function: () -> Unit, delay: Long) {
        try {
            bannerHandler?.postDelayed({ function.invoke() }, delay)
        } catch (e: Exception) {
            Logger.printLog("runOnUiThreadBanner error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun postIdle(function: () -> Unit) {
        try {
            bannerHandler?.post { function.invoke() }
        } catch (e: Exception) {
            Logger.printLog("runOnUiThreadBanner error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runNow(function: () -> Unit) {
        try {
            uiHandler?.removeCallbacks { function.invoke() }
        } catch (e: Exception) {
            Logger.printLog("removeFromOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun postDelayed(function: () -> Unit, delay: Long) {
        try {
            uiHandler?.postDelayed({ function.invoke() }, delay)
        } catch (e: Exception) {
            Logger.printLog("runOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun postToMain(function: () -> Unit) {
        try {
            uiHandler?.post { function.invoke() }
        } catch (e: Exception) {
            Logger.printLog("runOnUiThread error: %s ", e.localizedMessage)
        }
    }

    /**
     * This method is not synchronized. It stops the pool and interrupts running tasks, but the
     * Handlers stay usable, so main-thread posts after this still run.
     */
    override fun cancelAll() {
        try {

            backgroundExecutor.shutdownNow()
            uiHandler?.removeCallbacksAndMessages(null)
            bannerHandler?.removeCallbacksAndMessages(null)
            extraHandlerOne?.removeCallbacksAndMessages(null)
            extraHandlerTwo?.removeCallbacksAndMessages(null)

        } catch (e: Exception) {
            Logger.printLog("stopAll error: %s ", e.localizedMessage)
        }
    }

    /**
     * Clears only the banner Handler's pending callbacks. Work posted through postToMain,
     * postDelayed or post is left alone.
     */
    @Synchronized
    override fun quit() {
        try {
            bannerHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            Logger.printLog("removeMainThreadBanner error: %s ", e.localizedMessage)
        }
    }

}
