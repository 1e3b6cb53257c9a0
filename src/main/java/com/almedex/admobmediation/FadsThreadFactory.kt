/*
 * Names each pool thread with a fixed prefix plus the hash code of the runnable, so names may
 * repeat.
 */
package com.almedex.admobmediation

import java.util.concurrent.ThreadFactory

private const val KEY_NAME_THREAD = "fads_thread_"

class FadsThreadFactory : ThreadFactory {
  override fun newThread(runnable: Runnable): Thread {
    return Thread(runnable, "$KEY_NAME_THREAD${runnable.hashCode()}")
  }
}
