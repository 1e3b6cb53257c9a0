/*
 * Abstraction for posting work to the UI thread, to a separate banner queue or to a background
 * worker, with cancellation.
 */
package com.almedex.applovinmax

interface ThreadScheduler {
    fun runOnUiThreadDelayed(runnable: () -> Unit, delay: Long)
    fun removeBannerCallbacks()
    fun runOnBannerThreadDelayed(runnable: () -> Unit, delay: Long)
    fun runOnUiThread(runnable: () -> Unit)
    fun runOnBackground(runnable: () -> Unit)
    fun stopAll()
    fun removeFromUiThread(runnable: () -> Unit)

}
