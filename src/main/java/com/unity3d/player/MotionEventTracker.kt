/*
 * Keeps the last known position of each pointer id so Unity can poll coordinates by id. The y
 * value is flipped to count up from the view's bottom edge, e.g. 300 in a 1920-high view becomes
 * 1620. track writes the map, and the getters read it, all under the object's lock so that calls
 * on different threads don't interleave.
 */
package com.unity3d.player

import android.view.MotionEvent

internal object MotionEventTracker {

    private data class Touch(val id: Int, var x: Float, var y: Float)

    private val touches = HashMap<Int, Touch>(10)

    fun track(event: MotionEvent, height: Int) {
        val action = event.actionMasked
        val index = event.actionIndex

        synchronized(this) {
            // Only down and move actions change the map, so an id keeps its last position after
            // its pointer lifts. Ids never seen read as 0.
            when (action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    val pointerId = event.getPointerId(index)
                    val x = event.getX(index)
                    val y = toUnityY(event.getY(index), height)
                    addOrUpdate(pointerId, x, y)
                }
                MotionEvent.ACTION_MOVE -> {
                    for (i in 0 until event.pointerCount) {
                        val pointerId = event.getPointerId(i)
                        val x = event.getX(i)
                        val y = toUnityY(event.getY(i), height)
                        addOrUpdate(pointerId, x, y)
                    }
                }
            }
        }
    }

    fun getTouchX(id: Int): Float {
        synchronized(this) {
            return touches[id]?.x ?: 0f
        }
    }

    fun getTouchY(id: Int): Float {
        synchronized(this) {
            return touches[id]?.y ?: 0f
        }
    }

    private fun addOrUpdate(id: Int, x: Float, y: Float) {
        val ptr = touches[id]
        if (ptr == null) {
            touches[id] = Touch(id, x, y)
        } else {
            ptr.x = x
            ptr.y = y
        }
    }

    private fun toUnityY(y: Float, height: Int) = height - y
}
