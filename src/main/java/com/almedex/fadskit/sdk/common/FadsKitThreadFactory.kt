/*
 * Thread factory that names each new thread with a fixed prefix plus the runnable's hash code.
 */
package com.almedex.fadskit.sdk.common

import java.util.concurrent.ThreadFactory

private const val KEY_NAME_THREAD = "fadskit_thread_"

class FadsKitThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread {
        val thread = Thread(r, "$KEY_NAME_THREAD${r.hashCode()}")
        return thread
    }
}
