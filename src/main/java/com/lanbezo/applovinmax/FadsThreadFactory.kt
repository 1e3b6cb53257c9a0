/*
 * Builds threads named fads_thread_ plus the runnable's hash code.
 */
package com.lanbezo.applovinmax

import java.util.concurrent.ThreadFactory

class FadsThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r, "fads_thread_" + r.hashCode())
}
