/*
 * Runs work on a small background thread pool or posts it to the activity's main thread through
 * four handlers, one per category, so each category's pending work can be cancelled alone. Every
 * method wraps its call in a try block and logs exceptions instead of throwing. stopAll shuts the
 * pool down permanently and clears all four handlers.
 */
package com.almedex.admobmediation

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private const val KEY_THREAD_ALIVE_TIME = 5L
private const val KEY_THREAD_POOL_SIZE = 3
private const val KEY_THREAD_CORE_POOL_SIZE = 1

class FadsTaskExecutorImpl(activityRef: WeakReference<Activity>?) : FadsTaskExecutor {
  /**
   * All four handlers share the same main looper; they are kept apart only so that
   * removeCallbacksAndMessages(null) on one clears just that category.
   */
  private var mainThread: Handler? = null
  private var mainThreadBanner: Handler? = null
  private var mainThreadInter: Handler? = null
  private var mainThreadReward: Handler? = null
  /**
   * Keeps one thread alive, grows to three, and lets extra idle threads end after five minutes.
   * The SynchronousQueue holds nothing, so a fourth concurrent task runs on the caller's own
   * thread through CallerRunsPolicy, and that may be the UI thread.
   */
  private val threadExecutor: ExecutorService = ThreadPoolExecutor(
    KEY_THREAD_CORE_POOL_SIZE,
    KEY_THREAD_POOL_SIZE,
    KEY_THREAD_ALIVE_TIME,
    TimeUnit.MINUTES,
    SynchronousQueue<Runnable>(),
    FadsThreadFactory(),
    ThreadPoolExecutor.CallerRunsPolicy()
  )

  init {
    // If the reference is null or the activity is gone, the handlers stay null and all UI posts
    // and removals do nothing.
    activityRef?.get()?.let {
      mainThread = Handler(it.mainLooper)
      mainThreadBanner = Handler(it.mainLooper)
      mainThreadInter = Handler(it.mainLooper)
      mainThreadReward = Handler(it.mainLooper)
    }
  }

  @Synchronized
  override fun runOnBackgroundThread(task: () -> Unit) {
    try {
      threadExecutor.execute { task.invoke() }
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnBackgroundThread error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThread(function: () -> Unit) {
    try {
      // The function itself is the token, so removeFromOnUiThread can cancel it later; posting at
      // the current uptime runs it as soon as the queue reaches it.
      mainThread?.postAtTime({ function.invoke() }, function, SystemClock.uptimeMillis())
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThread error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThread(function: () -> Unit, delay: Long) {
    try {
      // The delay is added to the uptime clock, so an uptime of 10000 with a delay of 500
      // schedules the call for 10500; time spent in deep sleep does not count.
      mainThread?.postAtTime({ function.invoke() }, function, SystemClock.uptimeMillis() + delay)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThread error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThreadBanner(function: () -> Unit) {
    try {
      mainThreadBanner?.post { function.invoke() }
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThreadBanner error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThreadBanner(function: () -> Unit, delay: Long) {
    try {
      mainThreadBanner?.postDelayed({ function.invoke() }, delay)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThreadBanner error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun removeFromOnUiThread(function: () -> Unit) {
    try {
      // Matches the token object, so a post is removed only if the same lambda instance was given
      // to runOnUiThread; the other three handlers are untouched.
      mainThread?.removeCallbacksAndMessages(function)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("removeFromOnUiThread error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun removeMainThreadBanner() {
    try {
      // A null token clears every pending callback and message on this handler.
      mainThreadBanner?.removeCallbacksAndMessages(null)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("removeMainThreadBanner error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun removeMainThreadInter() {
    try {
      mainThreadInter?.removeCallbacksAndMessages(null)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("removeMainThreadInter error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThreadInter(function: () -> Unit) {
    try {
      mainThreadInter?.post { function.invoke() }
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThreadInter error: ${e.localizedMessage}")
    }
  }

  override fun runOnUiThreadInter(function: () -> Unit, delay: Long) {
    try {
      mainThreadInter?.postDelayed({ function.invoke() }, delay)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThreadInter error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun removeMainThreadReward() {
    try {
      mainThreadReward?.removeCallbacksAndMessages(null)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("removeMainThreadReward error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThreadReward(function: () -> Unit) {
    try {
      mainThreadReward?.post { function.invoke() }
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThreadReward error: ${e.localizedMessage}")
    }
  }

  @Synchronized
  override fun runOnUiThreadReward(function: () -> Unit, delay: Long) {
    try {
      mainThreadReward?.postDelayed({ function.invoke() }, delay)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("runOnUiThreadReward error: ${e.localizedMessage}")
    }
  }

  override fun stopAll() {
    try {
      // After shutdownNow, CallerRunsPolicy discards later background tasks, while the handlers
      // still accept new posts.
      threadExecutor.shutdownNow()
      mainThread?.removeCallbacksAndMessages(null)
      mainThreadBanner?.removeCallbacksAndMessages(null)
      mainThreadInter?.removeCallbacksAndMessages(null)
      mainThreadReward?.removeCallbacksAndMessages(null)
    } catch (e: Exception) {
      FAdsUtils.writeLogs("stopAll error: ${e.localizedMessage}")
    }
  }
}
