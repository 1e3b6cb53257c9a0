/*
 * Schedules work on four Handlers bound to the activity's main looper and on one single-thread
 * background executor. Banner, interstitial, reward and main work all run on the main thread. The
 * separate handlers let each kind be cleared on its own with removeCallbacksAndMessages(null)
 * without touching the others. Background blocks run one at a time in submission order. Every
 * method catches and logs exceptions. When no activity was available the handlers stay null, so
 * handler calls do nothing.
 */
package com.almedex.admobmediation

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class FAdsV4ThreadManagerImpl(activity: WeakReference<Activity?>?) : FAdsV4ThreadManager {
    /**
     * One worker thread, so background blocks never overlap. After stopAll shuts it down, execute
     * throws and the error is only logged.
     */
    private val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(1, FAdsV4ThreadFactory())
    private var mainHandler: Handler? = null
    private var bannerHandler: Handler? = null
    private var interstitialHandler: Handler? = null
    private var rewardHandler: Handler? = null

    /**
     * The activity is read once, here. If the reference is null or already cleared, no handler is
     * ever created, and every post, delay and remove on them is skipped.
     */
    init {
        activity?.get()?.let {
            mainHandler = Handler(it.mainLooper)
            bannerHandler = Handler(it.mainLooper)
            interstitialHandler = Handler(it.mainLooper)
            rewardHandler = Handler(it.mainLooper)
        }
    }

    @Synchronized
    override fun runOnRewardThread(block: () -> Unit) {
        try {
            rewardHandler?.post(block)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThreadReward error: ${e.localizedMessage}")
        }
    }

    /**
     * Tries to interrupt the running background block, drops queued ones, and clears all four
     * handler queues. The executor cannot be restarted, so background work stays refused
     * afterwards.
     */
    override fun stopAll() {
        try {
            backgroundExecutor.shutdownNow()
            mainHandler?.removeCallbacksAndMessages(null)
            bannerHandler?.removeCallbacksAndMessages(null)
            interstitialHandler?.removeCallbacksAndMessages(null)
            rewardHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("stopAll error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnBannerThread(block: () -> Unit) {
        try {
            bannerHandler?.post(block)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThreadBanner error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnRewardThreadDelayed(block: () -> Unit, delay: Long) {
        try {
            rewardHandler?.postDelayed(block, delay)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThreadReward error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun removeInterstitialCallbacks() {
        try {
            interstitialHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("removeMainThreadInter error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnBackgroundThread(block: () -> Unit) {
        try {
            backgroundExecutor.execute(block)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnBackgroundThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnBannerThreadDelayed(block: () -> Unit, delay: Long) {
        try {
            bannerHandler?.postDelayed(block, delay)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThreadBanner error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun removeBannerCallbacks() {
        try {
            bannerHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("removeMainThreadBanner error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnInterstitialThread(block: () -> Unit) {
        try {
            interstitialHandler?.post(block)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThreadInter error: ${e.localizedMessage}")
        }
    }

    override fun runOnInterstitialThreadDelayed(block: () -> Unit, delay: Long) {
        try {
            interstitialHandler?.postDelayed(block, delay)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThreadInter error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun removeRewardCallbacks() {
        try {
            rewardHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("removeMainThreadReward error: ${e.localizedMessage}")
        }
    }

    /**
     * Removal matches by token identity, so it only cancels work posted by runOnMainThreadDelayed
     * with the very same lambda instance. Blocks posted by runOnMainThread carry no token and are
     * not matched.
     */
    @Synchronized
    override fun removeFromMainThread(block: () -> Unit) {
        try {
            mainHandler?.removeCallbacksAndMessages(block)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("removeFromOnUiThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnMainThreadDelayed(block: () -> Unit, delay: Long) {
        try {
            // The block doubles as its own token so removeFromMainThread can find it. Timing uses
            // uptime: with delay 500 at uptime 10000 the block runs at uptime 10500, and time in
            // deep sleep does not count.
            mainHandler?.postAtTime(block, block, SystemClock.uptimeMillis() + delay)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThread error: ${e.localizedMessage}")
        }
    }

    @Synchronized
    override fun runOnMainThread(block: () -> Unit) {
        try {
            mainHandler?.post(block)
        } catch (e: Exception) {
            FAdsV4Utils.logDebug("runOnUiThread error: ${e.localizedMessage}")
        }
    }
}
