/*
 * Supplies three fixed timer status strings through getters that read values built lazily on first
 * access, then reused.
 */
package banner

internal object TimerMessages {

    /**
     * Default lazy mode is synchronized, so concurrent first reads share one instance.
     */
    private val cachedMessageLazy = lazy { "timer stopped, cached" }

    private val failedMessageLazy = lazy { "timer stopped, failed" }

    private val stoppedByItselfLazy = lazy { "timer stopped by itself" }

    internal val failedMessage: String
        get() = failedMessageLazy.value

    internal val cachedMessage: String
        get() = cachedMessageLazy.value

    internal val stoppedByItselfMessage: String
        get() = stoppedByItselfLazy.value
}
