/*
 * Makes threads named with a fixed prefix plus the runnable's hash code.
 */
package com.almedex.admobmediation

import java.util.concurrent.ThreadFactory

class FAdsV4ThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable, "fads_thread_" + runnable.hashCode())
    }
}
