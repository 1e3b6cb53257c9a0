/*
 * Declares how work is scheduled. Blocks are posted now, or after a delay, to separate banner,
 * interstitial, reward and main queues, or run on a background thread. Each queue can be cleared,
 * and stopAll cancels everything.
 */
package com.almedex.admobmediation

internal interface FAdsV4ThreadManager {
    fun runOnRewardThread(block: () -> Unit)
    fun stopAll()
    fun runOnBannerThread(block: () -> Unit)
    fun runOnRewardThreadDelayed(block: () -> Unit, delay: Long)
    fun removeInterstitialCallbacks()
    fun runOnBackgroundThread(block: () -> Unit)
    fun runOnBannerThreadDelayed(block: () -> Unit, delay: Long)
    fun removeBannerCallbacks()
    fun runOnInterstitialThread(block: () -> Unit)
    fun runOnInterstitialThreadDelayed(block: () -> Unit, delay: Long)
    fun removeRewardCallbacks()
    fun removeFromMainThread(block: () -> Unit)
    fun runOnMainThreadDelayed(block: () -> Unit, delay: Long)
    fun runOnMainThread(block: () -> Unit)
}
