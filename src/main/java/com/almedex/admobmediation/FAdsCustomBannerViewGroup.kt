/*
 * Banner container that can swallow touches landing in configured rectangles. Callers supply the
 * rectangle list, the network currently shown, an optional callback and a background-time tracker
 * through the setUp methods. onInterceptTouchEvent then reports every ACTION_DOWN to the tracker
 * and checks it against each rectangle, whose edges are resolved against the measured size. When a
 * rectangle covers the point and lists the current network or "all", the callback gets that
 * rectangle's identity and the touch is intercepted, so child views do not receive it.
 */
package com.almedex.admobmediation

import com.almedex.admobmediation.FAdsUtils.writeLogs
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCase
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

private const val KEY_PARENT_VIEW_CONTAINER = "FAdsCustomBannerViewGroup: "
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_BOTTOM = "bottom"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_RIGHT = "right"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_ALL_NETWORK = "all"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_LEFT = "left"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_TOP = "top"

class FAdsCustomBannerViewGroup : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Starts empty, so no touch is blocked until a list is set; a null list also blocks nothing.
     */
    private var listOfBlockedRectangleCoordinates: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>? = CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>()
    private var blockedZoneIsClickedCallback: ((String) -> Unit)? = null
    /**
     * While this is null, only rectangles that list all can match.
     */
    private var blockedNetwork: String? = null
    private var fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase? = null

    private fun checkIfPointIsLieInsideX1AndX2(x: Float, x1: Float, x2: Float) : Boolean = x1 <= x && x <= x2

    private fun checkIfPointIsLieInsideY1AndY2(y: Float, y1: Float, y2: Float) : Boolean = y1 <= y && y <= y2

    /**
     * The let binds the list read once, so a setter call during the loop does not change which
     * rectangles are checked; the first matching rectangle wins.
     */
    private fun isPointLiesInsideRectangleAndNetworkNeedsToBeBlocked(pointX : Float, pointY : Float) : Boolean {
        listOfBlockedRectangleCoordinates?.takeIf {
            it.isNotEmpty()
        }?.let {
            for (i in 0 until it.size) {
                // A right side counts from the right edge and any other value from the left; e.g.
                // width 320 with horz1 right 50 and horz2 left 100 gives x1 270 and x2 100, which
                // min/max turn into the range 100..270.
                val x1 = if (it[i].horz1Line.paddingSide.equals(KEY_PADDING_SIDE_RIGHT, true)) {
                    measuredWidth - it[i].horz1Line.padding
                } else it[i].horz1Line.padding
                val x2 = if (it[i].horz2Line.paddingSide.equals(KEY_PADDING_SIDE_RIGHT, true)) {
                    measuredWidth - it[i].horz2Line.padding
                } else it[i].horz2Line.padding
                // Likewise, bottom counts up from the bottom edge and anything else counts down
                // from the top.
                val y1 = if (it[i].vert1Line.paddingSide.equals(KEY_PADDING_SIDE_BOTTOM, true)) {
                    measuredHeight - it[i].vert1Line.padding
                } else it[i].vert1Line.padding
                val y2 = if (it[i].vert2Line.paddingSide.equals(KEY_PADDING_SIDE_BOTTOM, true)) {
                    measuredHeight - it[i].vert2Line.padding
                } else it[i].vert2Line.padding

                // Both bounds are inclusive on each axis.
                if (checkIfPointIsLieInsideX1AndX2(pointX, min(x1, x2), max(x1, x2)) &&
                        checkIfPointIsLieInsideY1AndY2(pointY, min(y1, y2), max(y1, y2)) &&
                        (blockedNetwork in it[i].networksList || KEY_ALL_NETWORK in it[i].networksList)) {
                    blockedZoneIsClickedCallback?.invoke(it[i].identitySide)
                    writeLogs(KEY_PARENT_VIEW_CONTAINER, "click is blocked", pointX, pointY)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only ACTION_DOWN is inspected; intercepting it keeps the whole gesture from the children,
     * while other actions pass through.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The tracker is told about every down, blocked or not, before the zone check.
                fAdsBackgroundTimeTrackingUseCase?.clickOnView(ev.x, ev.y)
                return isPointLiesInsideRectangleAndNetworkNeedsToBeBlocked(ev.x, ev.y)
            }
        }
        return false
    }

    fun setUpBlockedNetwork(network: String) {
        blockedNetwork = network
    }

    fun setUpCallbackToDeterminateIfClickIsBlocked(blockedZoneIsClicked: ((String) -> Unit)?) {
        blockedZoneIsClickedCallback = blockedZoneIsClicked
    }

    fun setUpFAdsBackgroundTimeTrackingUseCase(fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase) {
        this.fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase
    }

    fun setUpListOfBlockedRectangleCoordinates(listOfRectangles: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?) {
        listOfBlockedRectangleCoordinates = listOfRectangles
    }
}
