/*
 * Creates each thread for the given runnable, naming it "fads_thread_" followed by that runnable's
 * hash code.
 */
package com.lanbezo.admobmediation

import java.util.concurrent.ThreadFactory

class FAdsThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread {
        val scriptThreadName = "fads_thread_" + r.hashCode()
        return Thread(r, scriptThreadName)
    }
}
