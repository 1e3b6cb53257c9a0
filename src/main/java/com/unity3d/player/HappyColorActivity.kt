/*
 * Hosts the Unity player inside a Firebase messaging activity: onCreate publishes the activity
 * through a static reference, installs a HappyColorUnityPlayer before the base onCreate runs, then
 * starts the background executor that onDestroy shuts down. Focus and window-attribute changes
 * recompute the screen resolution, memory trims go to AndroidNative, and touches are reported
 * before normal dispatch.
 */
package com.unity3d.player

import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager

import com.google.firebase.MessagingUnityPlayerActivity
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

open class HappyColorActivity : MessagingUnityPlayerActivity() {

    companion object {
        /**
         * Set to the latest created activity at the start of onCreate.
         */
        var instance: HappyColorActivity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        AndroidNative.captureStartupTimestamp()
        mUnityPlayer = HappyColorUnityPlayer(this, this)
        super.onCreate(savedInstanceState)
        // Keeps an existing pool if one is still alive.
        HappyColorTaskExecutor.create()
        ScreenResolution.recalculate(this)
    }

    fun getUnityPlayer() = mUnityPlayer

    override fun onDestroy() {
        HappyColorTaskExecutor.destroy()
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        AndroidNative.onTrimMemory(level)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ScreenResolution.recalculate(this)
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        super.onWindowAttributesChanged(params)
        ScreenResolution.recalculate(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", ev)
        return super.dispatchTouchEvent(ev)
    }

}
