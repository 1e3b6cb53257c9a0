/*
 * Extends the Unity player view so that every touch and generic motion event is first recorded by
 * MotionEventTracker, using the view height, and then passed to Unity through injectEvent.
 */
package com.unity3d.player

import android.content.Context
import android.view.MotionEvent

class HappyColorUnityPlayer(context: Context?, events: IUnityPlayerLifecycleEvents?)
    : UnityPlayer(context, events) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        MotionEventTracker.track(event, this.height)
        return this.injectEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        MotionEventTracker.track(event, this.height)
        return this.injectEvent(event)
    }
}
