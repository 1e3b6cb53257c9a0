/*
 * Single callback for memory-trim events; the level name may be null.
 */
package com.unity3d.player

interface AndroidNativeCallbacks {
    fun onTrimMemory(levelName: String?)
}
