package com.almedex.applovinmax

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import logging.FAdsLogger
import tracking.FAdsBackgroundTimeTrackingUseCase

class FAdsCustomBannerViewGroup: FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    )

    private var onBlockedClickCallback: ((String) -> Unit)? = null
    private var blockedNetwork: String? = null
    private var backgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase? = null
    private var blockedRectangles: CopyOnWriteArrayList<FAdsBlockedRectangle>? = CopyOnWriteArrayList()

    private fun isValueInRange(value: Float, firstValue: Float, secondValue: Float): Boolean {
        return firstValue <= value && value <= secondValue
    }

    private fun isValueInBounds(value: Float, firstValue: Float, secondValue: Float): Boolean {
        return firstValue <= value && value <= secondValue
    }

    private fun isClickBlocked(x: Float, y: Float): Boolean {
        // A null list blocks nothing. CopyOnWriteArrayList iterates a snapshot, so changing the
        // list during a touch cannot break this loop.
        blockedRectangles?.forEach { blockedRect ->
            val firstXCorner = if (blockedRect.firstXCoordinate().anchor().equals("right", ignoreCase = true)) {
                // A "right" anchor measures from the right edge. For example, with width 320 and
                // value 50 the corner is at x = 270. Until the view is measured, width is 0.
                measuredWidth - blockedRect.firstXCoordinate().value()
            } else {
                blockedRect.firstXCoordinate().value()
            }
            val secondXCorner = if (blockedRect.secondXCoordinate().anchor().equals("right", ignoreCase = true)) {
                measuredWidth - blockedRect.secondXCoordinate().value()
            } else {
                blockedRect.secondXCoordinate().value()
            }
            val firstYCorner = if (blockedRect.firstYCoordinate().anchor().equals("bottom", ignoreCase = true)) {
                // A "bottom" anchor measures from the bottom edge in the same way as "right".
                measuredHeight - blockedRect.firstYCoordinate().value()
            } else {
                blockedRect.firstYCoordinate().value()
            }
            val secondYCorner = if (blockedRect.secondYCoordinate().anchor().equals("bottom", ignoreCase = true)) {
                measuredHeight - blockedRect.secondYCoordinate().value()
            } else {
                blockedRect.secondYCoordinate().value()
            }

            // Corners may be given in any order. min and max normalise them to left/right and
            // top/bottom.
            val leftXBound = min(firstXCorner, secondXCorner)
            val rightXBound = max(firstXCorner, secondXCorner)

            val topYBound = min(firstYCorner, secondYCorner)
            val bottomYBound = max(firstYCorner, secondYCorner)

            // Bounds are inclusive. The first rectangle that matches both the point and the
            // network (or "all") wins, and only its name reaches the callback.
            if (isValueInRange(x, leftXBound, rightXBound) &&
                isValueInBounds(y, topYBound, bottomYBound) &&
                (blockedRect.networks().contains(blockedNetwork) || blockedRect.networks().contains("all"))) {
                onBlockedClickCallback?.invoke(blockedRect.name())
                FAdsLogger.instance.log("FAdsCustomBannerViewGroup: ", "click is blocked %s %s", x, y)
                return true
            }
        }
        return false
    }

    /**
     * Only ACTION_DOWN is checked. Returning true there intercepts the whole gesture, so the child
     * ad view never sees the tap, and the rest of the gesture comes to this view.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The touch is reported before the block check, so blocked taps are still tracked.
            backgroundTimeTrackingUseCase?.onTouchDown(ev.x, ev.y)
                return isClickBlocked(ev.x, ev.y)
        }
        return false
    }

    /**
     * This method allows the user to set the list of blocked rectangle coordinates.
     * If a click occurs within the blocked rectangle, the click is not registered and [setUpCallbackToDeterminateIfClickIsBlocked] is triggered.
     *
     * @param blockedRectangles a list of blocked rectangle coordinates.
     */
    fun setUpListOfBlockedRectangleCoordinates(blockedRectangles: CopyOnWriteArrayList<FAdsBlockedRectangle>?) {
        this.blockedRectangles = blockedRectangles
    }

    /**
     * This method allows the user to set a callback to determine if a click is blocked. If a click occurs within the
     * blocked rectangle, this callback is triggered and passed [FAdsBlockedRectangle.name] as a parameter.
     *
     * @param listener the listener to set.
     */
    fun setUpCallbackToDeterminateIfClickIsBlocked(listener: ((String) -> Unit)?) {
        this.onBlockedClickCallback = listener
    }

    /**
     * This method allows the user to set the blocked network name.
     * If a click occurs within the blocked rectangle the [setUpCallbackToDeterminateIfClickIsBlocked] is triggered only when the rectangle's list of blocked networks contains this network name or "all".
     *
     * @param blockedNetworkName the network name.
     */
    fun setUpBlockedNetwork(blockedNetworkName: String) {
        this.blockedNetwork = blockedNetworkName
    }

    fun setUpFAdsBackgroundTimeTrackingUseCase(fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase) {
        this.backgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase
    }
}
