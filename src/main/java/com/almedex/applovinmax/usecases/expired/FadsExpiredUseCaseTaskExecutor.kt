/*
 * Schedules delayed tasks on the UI thread and cancels pending ones.
 */
package com.almedex.applovinmax.usecases.expired

interface FadsExpiredUseCaseTaskExecutor {
    fun removeFromOnUiThread()
    fun runOnUiThread(function: () -> Unit, delayMs: Long)
}
