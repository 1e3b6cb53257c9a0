/*
 * Supplies new threads named after each submitted runnable's hash code.
 */
package com.unity3d.player

import java.util.concurrent.ThreadFactory

class ColoringThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread {
        // Runnables with equal hash codes get threads with the same name.
        return Thread(r, "happy_color_thread_${r.hashCode()}")
    }
}
