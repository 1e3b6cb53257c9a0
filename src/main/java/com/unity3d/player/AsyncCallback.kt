package com.unity3d.player

/**
 * Implemented by the game (an AndroidJavaProxy) to learn that an asynchronous load has finished.
 */
interface AsyncCallback {
    fun run()
}
