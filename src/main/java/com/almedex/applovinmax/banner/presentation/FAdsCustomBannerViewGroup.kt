/*
 * Turns touches on a banner container into rejections when they land inside configured blocked
 * rectangles, and controls where child views go in the container. On every ACTION_DOWN,
 * onInterceptTouchEvent first passes the point to the optional background-time and expanded-banner
 * use cases. It then tests the point against each zone holder, resolving each zone's edges against
 * the measured size. A zone counts only if its network list names the current blocked network or
 * "all". The setUp methods supply the zones, network, callback and use cases; each starts as null
 * and is read when a touch arrives. The BLOCK_BANNER_TOUCH_SIZE flag changes how children are
 * inserted and keeps tagged overlay children when all views are removed.
 */
package com.almedex.applovinmax.banner.presentation

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.almedex.applovinmax.trySafety
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * Tag passed as the first argument to LogManager when a click is rejected.
 */
private const val KEY_PARENT_VIEW_CONTAINER = "FAdsCustomBannerViewGroup: "
/**
 * Padding-side values a zone line can carry: only "right" (for horizontal lines) and "bottom" (for
 * vertical lines) make the edge count back from the far side. Any other value, including "left"
 * and "top", measures from the origin.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_BOTTOM = "bottom"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_RIGHT = "right"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_LEFT = "left"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_PADDING_SIDE_TOP = "top"
/**
 * A zone whose networksList contains this value blocks touches whatever blockedNetwork is set to.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_ALL_NETWORK = "all"
/**
 * Container for banner views that can swallow the start of a touch gesture in configured zones.
 * Only the constructor taking a FeatureFlagProvider sets the provider, so containers inflated from
 * XML read every flag check as false and use plain FrameLayout add and remove behaviour.
 */
class FAdsCustomBannerViewGroup : FrameLayout {

    /**
     * Copy-on-write list, so the touch path iterates a snapshot even if the list is changed
     * elsewhere. The setter may replace it wholesale or set it to null, and both null and empty
     * mean nothing is blocked.
     */
    private var listOfBlockedRectangleCoordinates: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>? =
            CopyOnWriteArrayList()
    /**
     * Network compared against each zone's networksList. While it is null, only zones listing
     * KEY_ALL_NETWORK can match.
     */
    private var blockedNetwork: String? = null
    /**
     * Receives the identitySide of the zone that rejected a touch.
     */
    private var blockedZoneIsClickedCallback: ((String) -> Unit)? = null
    private var fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase? = null
    private var fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase? = null
    private var featureFlagProvider: FeatureFlagProvider? = null

    constructor(context: Context, featureFlagProvider: FeatureFlagProvider) : super(context) {
        this.featureFlagProvider = featureFlagProvider
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    )

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    private fun checkIfPointIsLieInsideX1AndX2(point: Float, x1: Float, x2: Float): Boolean =
            x1 <= point && point <= x2

    private fun checkIfPointIsLieInsideY1AndY2(point: Float, y1: Float, y2: Float): Boolean =
            y1 <= point && point <= y2

    /**
     * A child counts as a blocked-zone overlay only if its tag's string form equals one of the
     * four fads_ side names, ignoring case.
     */
    private fun checkIsTagContainsBlockedZone(tag: Any?): Boolean {
        // A null tag becomes "null" here, so untagged children are never treated as overlays.
        val tagValue = tag.toString()
        return when {
            tagValue.equals("fads_left", ignoreCase = true) -> true
            tagValue.equals("fads_right", ignoreCase = true) -> true
            tagValue.equals("fads_top", ignoreCase = true) -> true
            tagValue.equals("fads_bottom", ignoreCase = true) -> true
            else -> false
        }
    }

    /**
     * Walks the zones in list order and stops at the first one that contains the point and applies
     * to the current network. It fires the callback with that zone's identitySide, logs, and
     * returns true; it returns false if no zone matches.
     */
    private fun isPointLiesInsideRectangleAndNetworkNeedsToBeBlocked(
            x: Float,
            y: Float
    ): Boolean {
        if (!listOfBlockedRectangleCoordinates.isNullOrEmpty()) {
            listOfBlockedRectangleCoordinates?.forEach {
                // Measured size is read per zone, so edges follow the container's latest measure
                // pass. Before the first measure both values are 0.
                val mHeight = measuredHeight
                val mWidth = measuredWidth
                // Example: with a width of 320, a horz1Line of right/20 gives x1 = 300, and a
                // horz2Line of left/280 gives x2 = 280.
                val x1 =
                        if (it.horz1Line.paddingSide.equals(
                                        KEY_PADDING_SIDE_RIGHT,
                                        ignoreCase = true
                                )
                        ) mWidth - it.horz1Line.padding
                        else it.horz1Line.padding
                val x2 =
                        if (it.horz2Line.paddingSide.equals(
                                        KEY_PADDING_SIDE_RIGHT,
                                        ignoreCase = true
                                )
                        ) mWidth - it.horz2Line.padding
                        else it.horz2Line.padding
                val y1 =
                        if (it.vert1Line.paddingSide.equals(
                                        KEY_PADDING_SIDE_BOTTOM,
                                        ignoreCase = true
                                )
                        ) mHeight - it.vert1Line.padding
                        else it.vert1Line.padding
                val y2 =
                        if (it.vert2Line.paddingSide.equals(
                                        KEY_PADDING_SIDE_BOTTOM,
                                        ignoreCase = true
                                )
                        ) mHeight - it.vert2Line.padding
                        else it.vert2Line.padding

                // Min/max ordering lets the two lines of a pair be given in either order. In the
                // example above the range becomes 280..300, and both bounds are inclusive.
                val mx1 = min(x1, x2)
                val mx2 = max(x1, x2)
                val my1 = min(y1, y2)
                val my2 = max(y1, y2)

                // Both axes must contain the point and the zone must apply to the network. A point
                // in a zone that names neither blockedNetwork nor "all" falls through to the next
                // zone.
                if (checkIfPointIsLieInsideX1AndX2(x, mx1, mx2) && checkIfPointIsLieInsideY1AndY2(
                                y,
                                my1,
                                my2
                        ) && (it.networksList.contains(blockedNetwork) || it.networksList.contains(
                                KEY_ALL_NETWORK
                        ))
                ) {
                    blockedZoneIsClickedCallback?.invoke(it.identitySide)
                    LogManager.writeLogs(KEY_PARENT_VIEW_CONTAINER, "click is blocked %s %s", x, y)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Replaces the zone list by reference. Later changes the caller makes to the same list are
     * seen on the next touch.
     */
    fun setUpListOfBlockedRectangleCoordinates(listOfBlockedRectangleCoordinates: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?) {
        this.listOfBlockedRectangleCoordinates = listOfBlockedRectangleCoordinates
    }

    fun setUpBlockedNetwork(network: String) {
        blockedNetwork = network
    }

    fun setUpCallbackToDeterminateIfClickIsBlocked(blockedZoneIsClickedCallback: ((String) -> Unit)?) {
        this.blockedZoneIsClickedCallback = blockedZoneIsClickedCallback
    }

    fun setUpExpandedUseCase(fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase) {
        this.fAdsBannerExpandedUseCase = fAdsBannerExpandedUseCase
    }

    fun setUpFAdsBackgroundTimeTrackingUseCase(fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase) {
        this.fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase
    }

    /**
     * With the flag on, the view at index 0 stays first and each later view is inserted at index
     * 1. Children already at index 1 or above shift up, so they keep drawing above the newly added
     * view in FrameLayout order.
     */
    override fun addView(child: View?) {
        trySafety {
            if (featureFlagProvider?.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_SIZE) == true) {
                if (childCount >= 1) {
                    LogManager.writeLogs("FAdsCustomBannerViewGroup:  addView, case v1 protection pos.1")
                    super.addView(child, 1)
                } else {
                    LogManager.writeLogs("FAdsCustomBannerViewGroup:  addView, case v1 protection pos.0")
                    super.addView(child, 0)
                }
            } else {
                LogManager.writeLogs("FAdsCustomBannerViewGroup:  addView")
                super.addView(child)
            }
        }
    }

    /**
     * Only ACTION_DOWN is examined. Returning true steals the whole gesture from the children,
     * while false for other actions leaves later events to normal dispatch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
        // The use cases are told about every press, including ones that are about to be blocked.
        fAdsBackgroundTimeTrackingUseCase?.clickOnView(ev.x, ev.y)
        fAdsBannerExpandedUseCase?.clickOnView(ev.x, ev.y)
        isPointLiesInsideRectangleAndNetworkNeedsToBeBlocked(ev.x, ev.y)
    } else {
        false
    }

    /**
     * With the flag on, tagged overlay children survive a removeAllViews call, so callers that
     * clear the container and re-add a banner keep the blocked zones.
     */
    override fun removeAllViews() {
        trySafety {
            if (featureFlagProvider?.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_SIZE) == true) {
                LogManager.writeLogs("FAdsCustomBannerViewGroup:  removeAllViews, case v1 protection")
                removeViewIfViewIsNotBlocked()
            } else {
                LogManager.writeLogs("FAdsCustomBannerViewGroup:  removeAllViews")
                super.removeAllViews()
            }
        }
    }

    /**
     * Same flag split as removeAllViews, so layout-pass removals also keep the overlays.
     */
    override fun removeAllViewsInLayout() {
        trySafety {
            if (featureFlagProvider?.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_SIZE) == true) {
                LogManager.writeLogs("FAdsCustomBannerViewGroup:  removeAllViewsInLayout, case v1 protection")
                removeViewIfViewIsNotBlocked()
            } else {
                LogManager.writeLogs("FAdsCustomBannerViewGroup:  removeAllViewsInLayout")
                super.removeAllViewsInLayout()
            }
        }
    }

    override fun removeView(view: View?) {
        super.removeView(view)
    }

    override fun removeViewAt(index: Int) {
        super.removeViewAt(index)
    }

    // Removes every child except the blocked-zone overlays, recognised by their tag.
    private fun removeViewIfViewIsNotBlocked() {
        // Children are copied into a list first, because removing while indexing by childCount
        // would shift the indices and skip views.
        val listOfViews = (0 until childCount).map { index -> getChildAt(index) }
        listOfViews.run {
            forEach {
                if (!checkIsTagContainsBlockedZone(it.tag)) {
                    removeView(it)
                }
            }
        }
    }

    /**
     * True only for VISIBLE. INVISIBLE and GONE both read as not visible.
     */
    fun isVisible(): Boolean = visibility == View.VISIBLE
}
