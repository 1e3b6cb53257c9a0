/*
 * Thread factory that names each thread after the hash code of the runnable it runs.
 */
package com.almedex.applovinmax

import java.util.concurrent.ThreadFactory

internal class NamedThreadFactory : ThreadFactory {

    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable, "fads_thread_" + runnable.hashCode())
    }
}
