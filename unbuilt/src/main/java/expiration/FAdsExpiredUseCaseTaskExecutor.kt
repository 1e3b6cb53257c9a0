/*
 * Schedules delayed tasks and cancels every one still waiting.
 */
package expiration

interface FAdsExpiredUseCaseTaskExecutor {
    fun cancelAll()
    fun runDelayed(task: () -> Unit, delayMs: Long)
}
