/*
 * Implements the callback as a no-op that ignores every trim event.
 */
package com.unity3d.player

class NullCallbacks : AndroidNativeCallbacks {
    override fun onTrimMemory(levelName: String?) {
    }
}
