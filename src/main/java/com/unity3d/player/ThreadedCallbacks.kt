/*
 * Wraps another AndroidNativeCallbacks so onTrimMemory runs on the HappyColorTaskExecutor thread
 * instead of the caller's.
 */
package com.unity3d.player

class ThreadedCallbacks(
    private val callbacks: AndroidNativeCallbacks
) : AndroidNativeCallbacks {
    override fun onTrimMemory(trimLevel: String?) = execute {
        callbacks.onTrimMemory(trimLevel)
    }

    private fun execute(code: () -> Unit) = HappyColorTaskExecutor.execute(code)
}
