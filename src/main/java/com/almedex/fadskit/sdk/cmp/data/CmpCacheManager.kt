/*
 * Holds a thread-safe in-memory flag recording that a CMP answer arrived; it starts false and
 * nothing here resets it once set.
 */
package com.almedex.fadskit.sdk.cmp.data

import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-memory cache for CMP state.
 */
class CmpCacheManager {
    private val isAnsweredReceivedSuccess = AtomicBoolean(false)

    fun isAnsweredReceivedSuccess() {
        isAnsweredReceivedSuccess.set(true)
    }

    fun readIsAnsweredReceivedSuccess(): Boolean = isAnsweredReceivedSuccess.get()
}
