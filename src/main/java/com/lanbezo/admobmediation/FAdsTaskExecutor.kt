package com.lanbezo.admobmediation

/**
 * Posts the engine's work to the main looper and its background pool; ThreadManagerImpl holds the
 * activity's handlers.
 */
interface FAdsTaskExecutor {
    fun runInBackground(function: () -> Unit)
    fun runOnMain(function: () -> Unit)
    fun postToMainDelayed(function: () -> Unit, delayInMillis: Long)
    fun scheduleDelayed(function: () -> Unit, delayInMillis: Long)
    fun runOnBackground(function: () -> Unit)
    fun postLowPriority(function: () -> Unit)
    fun postToMain(function: () -> Unit)
    fun runImmediately(task: () -> Unit)
    fun scheduleBackgroundDelayed(function: () -> Unit, delayInMillis: Long)
    fun stop()
    fun cancelAll()
    fun clearQueue()
    fun flush()
    fun scheduleLowPriorityDelayed(action: () -> Unit, delayInMs: Long)
}
