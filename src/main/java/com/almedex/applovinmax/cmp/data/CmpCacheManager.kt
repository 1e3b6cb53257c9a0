/*
 * Holds an in-memory, thread-safe flag that only moves from false to true; resetting needs a new
 * instance.
 */
package com.almedex.applovinmax.cmp.data

import java.util.concurrent.atomic.AtomicBoolean

internal class CmpCacheManager {
    private val isAnsweredReceivedSuccess: AtomicBoolean = AtomicBoolean()

    fun isAnsweredReceivedSuccess() {
        this.isAnsweredReceivedSuccess.set(true)
    }

    fun readIsAnsweredReceivedSuccess(): Boolean {
        return isAnsweredReceivedSuccess.get()
    }
}
