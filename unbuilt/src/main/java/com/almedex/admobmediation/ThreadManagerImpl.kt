/*
 * Runs ad-related work either on the main thread through four handlers (general UI, banner,
 * interstitial, reward) or on a small background thread pool. All four handlers use the same main
 * looper, so their tasks share one thread. Separate handlers let each ad format's pending posts be
 * cancelled as a group without touching the others. General UI posts are tagged with the posted
 * function, so removeFromUi can cancel one function alone. Every call catches and logs its own
 * exceptions, and stopAll shuts the pool down for good and empties all four handler queues.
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

/**
 * Handlers are created only if the activity is still alive here. Otherwise every UI post and
 * removal is a no-op for the life of this instance.
 */
class ThreadManagerImpl(activityWeakReference: WeakReference<Activity>?) : ThreadManager {

    /**
     * Each instance owns its own pool, with threads made by FadsThreadFactory. Core threads do not
     * time out by default, so they stay alive until stopAll.
     */
    private val backgroundExecutor: ExecutorService =
        ThreadPoolConfig.timeoutSeconds.let {
            // One core thread, up to three in total, and extra threads idle out after 5 minutes.
            // SynchronousQueue holds nothing, so a fourth concurrent task runs on the calling
            // thread.
            ThreadPoolExecutor(
                ThreadPoolConfig.retryCount,
                ThreadPoolConfig.maxCount,
                it,
                TimeUnit.MINUTES,
                SynchronousQueue(),
                FadsThreadFactory(),
                ThreadPoolExecutor.CallerRunsPolicy()
            )
        }
    /**
     * Only the main looper is kept through these handlers; the activity itself is never stored.
     */
    private var uiHandler: Handler? = null
    private var bannerHandler: Handler? = null
    private var interstitialHandler: Handler? = null
    private var rewardHandler: Handler? = null

    init {
        activityWeakReference?.let{ reference ->
            reference.get()?.let { activity ->
                uiHandler = Handler(activity.mainLooper)
                // Sharing one looper means banner, interstitial and reward tasks run in time order
                // with UI tasks. The split only affects which group a remove call clears.
                bannerHandler = Handler(activity.mainLooper)
                interstitialHandler = Handler(activity.mainLooper)
                rewardHandler = Handler(activity.mainLooper)
            }
        }
    }
    
    /**
     * If rewardHandler is null the call does nothing and logs nothing.
     */
    @Synchronized
    override fun postRewardUiDelayed(function: () -> Unit, delay: Long) {
        try {
            // The delay is in milliseconds, and the task runs on the main thread.
            rewardHandler?.postDelayed({ invokeDelayedReward(function) }, delay)
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThreadReward error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postRewardUi(function: () -> Unit) {
        try {
            rewardHandler?.post { invokeRewardUi(function) }
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThreadReward error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun removeRewardCallbacks() {
        try {
            // Drops every pending post on this handler, delayed ones included.
            rewardHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FadsUtils.logDebug("removeMainThreadReward error: ${e.localizedMessage}")
        }
    }


    /**
     * Posting at uptimeMillis() + delay has the same timing as postDelayed, but this form takes
     * the function itself as the token. For example, postUiDelayed(f, 500) followed by
     * removeFromUi(f) within 500 ms drops the task. A different lambda with the same body does not
     * match.
     */
    @Synchronized
    override fun postUiDelayed(function: () -> Unit, delay: Long) {
        try {
            uiHandler?.postAtTime({ invokeDelayedUi(function) }, function, SystemClock.uptimeMillis() + delay)
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThread error: ${e.localizedMessage}")
        }
    }

    /**
     * Only entries whose token is this exact object are removed, whether they came from postUi or
     * postUiDelayed. Posts made by other methods carry no such token and stay queued.
     */
    @Synchronized
    override fun removeFromUi(function: () -> Unit) {
        try {
            uiHandler?.removeCallbacksAndMessages(function)
        } catch (e: Exception) {
            FadsUtils.logDebug("removeFromOnUiThread error: ${e.localizedMessage}")
        }
    }

    /**
     * The current uptime queues the task behind messages that are already due, just as post would,
     * while still tagging it with the function for removeFromUi.
     */
    @Synchronized
    override fun postUi(function: () -> Unit) {
        try {
            uiHandler?.postAtTime({ invokeUi(function) }, function, SystemClock.uptimeMillis())
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postBannerUiDelayed(function: () -> Unit, delay: Long) {
        try {
            // The delay is in milliseconds of uptime, and the task can be dropped early by
            // removeBannerCallbacks or stopAll.
            bannerHandler?.postDelayed({ invokeDelayedBanner(function) }, delay)
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThreadBanner error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postBannerUi(function: () -> Unit) {
        try {
            bannerHandler?.post { invokeBannerUi(function) }
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThreadBanner error: ${e.localizedMessage}")
        }
    }

    /**
     * Only banner posts are cleared. Tasks from other handlers stay queued even though they share
     * the main looper.
     */
    @Synchronized
    override fun removeBannerCallbacks() {
        try {
            bannerHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FadsUtils.logDebug("removeMainThreadBanner error: ${e.localizedMessage}")
        }
    }

    override fun postInterUiDelayed(function: () -> Unit, delay: Long) {
        try {
            // The task can be cancelled only as a group, through removeInterCallbacks or stopAll.
            interstitialHandler?.postDelayed({ invokeDelayedInter(function) }, delay)
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThreadInter error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun postInterUi(function: () -> Unit) {
        try {
            interstitialHandler?.post { invokeInterUi(function) }
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnUiThreadInter error: ${e.localizedMessage}")
        }
    }

    /**
     * Interstitial posts, delayed ones included, are all dropped. UI, banner and reward queues are
     * untouched.
     */
    @Synchronized
    override fun removeInterCallbacks() {
        try {
            interstitialHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FadsUtils.logDebug("removeMainThreadInter error: ${e.localizedMessage}")
        }
    }

    /**
     * When the pool is saturated, the task runs inline inside execute while this instance's lock
     * is held. That blocks other synchronized posts until it finishes, and its exceptions reach
     * this catch. On a pool thread they do not.
     */
    @Synchronized
    override fun postBackground(task: () -> Unit) {
        try {
            // After stopAll, the caller-runs policy discards tasks silently, so nothing reaches
            // the catch block.
            backgroundExecutor.execute {
                invokeBackground(task)
            }
        } catch (e: Exception) {
            FadsUtils.logDebug("runOnBackgroundThread error: ${e.localizedMessage}")
        }
    }

    override fun stopAll() {
        try {
            // Shutdown is permanent: running tasks are interrupted and later background posts are
            // dropped. The handlers remain usable after this call.
            backgroundExecutor.shutdownNow()
            // Clearing a queue removes only tasks still waiting. A runnable already running on the
            // main thread finishes normally.
            uiHandler?.removeCallbacksAndMessages(null)
            bannerHandler?.removeCallbacksAndMessages(null)
            interstitialHandler?.removeCallbacksAndMessages(null)
            rewardHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FadsUtils.logDebug("stopAll error: ${e.localizedMessage}")
        }
    }

    /**
     * Each path runs through its own named wrapper, so stack traces show which post method
     * scheduled the task.
     */
    private fun invokeUi(task: () -> Unit) = task()

    private fun invokeRemovableUi(task: () -> Unit) = task()

    private fun invokeDelayedUi(task: () -> Unit) = task()

    private fun invokeBannerUi(task: () -> Unit) = task()

    private fun invokeDelayedBanner(task: () -> Unit) = task()

    private fun invokeDelayedInter(task: () -> Unit) = task()

    private fun invokeInterUi(task: () -> Unit) = task()

    /**
     * Runs on a pool thread, or on the posting thread when the rejection policy runs the task on
     * the caller.
     */
    private fun invokeBackground(task: () -> Unit) = task()

    private fun invokeDelayedReward(task: () -> Unit) = task()

    private fun invokeRewardUi(task: () -> Unit) = task()

}
