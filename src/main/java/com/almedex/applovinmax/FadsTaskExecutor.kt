package com.almedex.applovinmax

/**
 * Almedex Ads SDK Thread work
 */
interface FadsTaskExecutor {
    /** @param task Task will be executed on the background thread */
    fun runOnBackgroundThread(task: () -> Unit)

    /** @param function Task to remove from the Main thread */
    fun removeFromOnUiThread(function: () -> Unit)

    /** @param function Task will be executed on the Main thread */
    fun runOnUiThread(function: () -> Unit)

    /**
     * @param function Task will be executed on the Main thread
     * @param delayMillis Delay of the running task
     */
    fun runOnUiThread(function: () -> Unit, delayMillis: Long)

    /* methods for banner*/
    /**
     * @param function Task will be executed on the Main thread
     */
    fun runOnUiThreadBanner(function: () -> Unit)

    /**
     * @param function Task will be executed on the Main thread
     * @param delayMillis Delay of the running task
     */
    fun runOnUiThreadBanner(function: () -> Unit, delayMillis: Long)

    /**
     * @param function Task will be executed on the Main thread
     */
    fun runOnUiThreadInter(function: () -> Unit)

    /**
     * @param function Task will be executed on the Main thread
     * @param delayMillis Delay of the running task
     */
    fun runOnUiThreadInter(function: () -> Unit, delayMillis: Long)

    /**
     * @param function Task will be executed on the Main thread
     */
    fun runOnUiThreadReward(function: () -> Unit)

    /**
     * @param function Task will be executed on the Main thread
     * @param delayMillis Delay of the running task
     */
    fun runOnUiThreadReward(function: () -> Unit, delayMillis: Long)

    /**
     * Removes all callbacks and messages from the main handler
     */
    fun removeFromOnUiThread()

    /**
     * Removes callbacks of the specified task for banner
     */
    fun removeOnUiThreadBanner(function: () -> Unit)

    /**
     * Drops every pending banner task, both immediate and delayed, without touching the other ad
     * types' handlers.
     */
    fun removeMainThreadBanner()

    /**
     * Drops every pending inter task, both immediate and delayed, without touching the other ad
     * types' handlers.
     */
    fun removeMainThreadInter()

    /**
     * Drops every pending reward task, both immediate and delayed, without touching the other ad
     * types' handlers.
     */
    fun removeMainThreadReward()

    /**
     * Stops the background executor and clears all handlers
     */
    fun stopAll()
}
