/*
 * Names each pool thread with a fixed prefix plus the given runnable's hash code.
 */
package com.almedex.applovinmax

import java.util.concurrent.ThreadFactory

private const val KEY_NAME_THREAD = "fads_thread_"

internal class FadsThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread {
        return Thread(r, KEY_NAME_THREAD + r.hashCode())
    }
}
