/*
 * Implements the scheduler with one background worker thread and main-looper handlers taken from
 * the activity at construction. If the reference is null or already cleared, the handlers stay
 * null and every UI post or removal is silently skipped. Each method catches and logs exceptions
 * instead of throwing. stopAll ends the worker and drops all pending handler work, after which
 * background submissions are rejected and only logged.
 */
package com.almedex.applovinmax

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import logging.FAdsLogger
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HandlerThreadScheduler(activity: WeakReference<Activity?>?) : ThreadScheduler {
    /**
     * A single thread runs background tasks one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1, NamedThreadFactory())
    private var uiThreadHandler: Handler? = null
    private var uiThreadBannerHandler: Handler? = null
    private var uiThreadErrorHandler: Handler? = null
    private var uiThreadShowHandler: Handler? = null

    init {
        val activity: Activity? = activity?.get()
        if (activity != null) {
            uiThreadHandler = Handler(activity.mainLooper)
            uiThreadBannerHandler = Handler(activity.mainLooper)
            uiThreadErrorHandler = Handler(activity.mainLooper)
            uiThreadShowHandler = Handler(activity.mainLooper)
        }
    }

    override fun stopAll() {
        try {
            this.executor.shutdownNow()
            this.uiThreadHandler?.removeCallbacksAndMessages(null)
            this.uiThreadBannerHandler?.removeCallbacksAndMessages(null)
            this.uiThreadErrorHandler?.removeCallbacksAndMessages(null)
            this.uiThreadShowHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FAdsLogger.instance.log("stopAll error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnBackground(function: () -> Unit) {
        try {
            this.executor.execute { function() }
        } catch (e: Exception) {
            FAdsLogger.instance.log(
                "runOnBackgroundThread error: %s ",
                e.localizedMessage
            )
        }
    }

    @Synchronized
    override fun runOnUiThreadDelayed(function: () -> Unit, delay: Long) {
        try {
            // The lambda itself is the token, so removeFromUiThread with the same reference
            // cancels it; a negative delay is clamped to zero, so -50 posts for now.
            uiThreadHandler?.postAtTime({ function() }, function, SystemClock.uptimeMillis() + delay.coerceAtLeast(0L))
        } catch (e: Exception) {
            FAdsLogger.instance.log("runOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeBannerCallbacks() {
        try {
            // Banner work has its own handler, so this clears it without touching general UI
            // tasks.
            uiThreadBannerHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FAdsLogger.instance.log("removeMainThreadBanner error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun removeFromUiThread(function: () -> Unit) {
        try {
            uiThreadHandler?.removeCallbacksAndMessages(function)
        } catch (e: Exception) {
            FAdsLogger.instance.log("removeFromOnUiThread error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnBannerThreadDelayed(function: () -> Unit, delay: Long) {
        try {
            // Unlike the general UI posts, no token is attached, so only removeBannerCallbacks or
            // stopAll cancel it.
            uiThreadBannerHandler?.postDelayed({ function() }, delay)
        } catch (e: Exception) {
            FAdsLogger.instance.log("runOnUiThreadBanner error: %s ", e.localizedMessage)
        }
    }

    @Synchronized
    override fun runOnUiThread(function: () -> Unit) {
        try {
            // The task is posted even when the caller is already on the main thread, so it runs on
            // a later loop turn rather than inline.
            uiThreadHandler?.postAtTime({ function() }, function, SystemClock.uptimeMillis())
        } catch (e: Exception) {
            FAdsLogger.instance.log("runOnUiThread error: %s ", e.localizedMessage)
        }
    }
}
