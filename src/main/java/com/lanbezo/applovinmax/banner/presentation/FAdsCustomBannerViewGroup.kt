/*
 * Hosts a banner's views and can swallow taps that land in configured zones. On each ACTION_DOWN,
 * onInterceptTouchEvent passes the touch point to the tracking, click and expanded use cases.
 * isBlockedClick then places each blocked-zone holder onto the bounding box of the content
 * children and intercepts the tap if it falls inside a zone that lists the blocked network or
 * "all". Children tagged fads_left, fads_right, fads_top or fads_bottom are left out of that box,
 * and when BLOCK_BANNER_TOUCH_SIZE is on they survive removeAllViews. After each layout, the
 * content listener fires only when the box has changed.
 */
package com.lanbezo.applovinmax.banner.presentation

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import c.FAdsBannerListener
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonesHolder
import com.lanbezo.applovinmax.trySafety
import features.Feature
import features.FeatureChecker
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import logging.Logger
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsBannerClickHandlerUseCase

class FAdsCustomBannerViewGroup : FrameLayout {

    private var blockedNetwork: String? = null

    /**
     * Starts empty, and the setter may replace it with null. In either case isBlockedClick never
     * blocks anything.
     */
    private var blockedRectangles: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>? = CopyOnWriteArrayList()

    private var clickBlockCallback: ((String) -> Unit)? = null

    private var backgroundTimeTracker: BackgroundTimeTrackingUseCase? = null

    private var clickHandler: FAdsBannerClickHandlerUseCase? = null

    private var expandedUseCase: FAdsBannerListener? = null

    /**
     * Only the first constructor sets this. With the XML constructors it stays null, so every
     * feature-flag check takes the plain path.
     */
    private var featureFlags: FeatureChecker? = null

    private var contentLayoutListener: (() -> Unit)? = null

    /**
     * The box last reported to the listener. It is reset when a listener is set, so the new
     * listener fires on the next layout even if the box has not changed.
     */
    private var lastContentRect: Rect? = null

    constructor(context: Context, featureFlagProvider: FeatureChecker) : super(context) {
        this.featureFlags = featureFlagProvider
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    private fun isWithinRange(value: Float, start: Float, end: Float): Boolean {
        return value in start..end
    }

    /**
     * Returns the union of the bounds of every child that has a positive size and no zone tag, in
     * this group's coordinates, or null when there is no such child. For example, children at
     * (0,0,320,50) and (10,50,310,100) give (0,0,320,100).
     */
    private fun computeContentRect(): Rect? {
        var rect: Rect? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            if (isBlockedTag(child.tag)) continue
            if (child.width <= 0 || child.height <= 0) continue
            val current = Rect(child.left, child.top, child.right, child.bottom)
            rect = if (rect == null) current else {
                rect.union(current)
                rect
            }
        }
        return rect
    }

    private fun notifyContentLayoutChanged() {
        val current = computeContentRect() ?: return
        val previous = lastContentRect
        // Rect equality compares all four edges, so a relayout that keeps the same box stays
        // silent.
        if (previous != null && previous == current) return
        // Stores a copy, so the saved box is separate from the rect just computed.
        lastContentRect = Rect(current)
        contentLayoutListener?.invoke()
    }

    fun setUpBackgroundTimeTrackingUseCase(
        fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase
    ) {
        this.backgroundTimeTracker = fAdsBackgroundTimeTrackingUseCase
    }

    fun setUpFAdsBannerClickHandlerUseCase(
        fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase
    ) {
        this.clickHandler = fAdsBannerViewClickHandlerUseCase
    }

    fun setUpExpandedUseCase(
        fAdsBannerExpandedUseCase: FAdsBannerListener
    ) {
        this.expandedUseCase = fAdsBannerExpandedUseCase
    }

    fun setUpCallbackToDeterminateIfClickIsBlocked(listener: ((String) -> Unit)?) {
        this.clickBlockCallback = listener
    }

    fun setUpListOfBlockedRectangleCoordinates(blockedRectangles: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?) {
        this.blockedRectangles = blockedRectangles
    }

    fun setUpBlockedNetwork(network: String) {
        this.blockedNetwork = network
    }

    fun setUpBannerContentLayoutListener(listener: (() -> Unit)?) {
        contentLayoutListener = listener
        lastContentRect = null
    }

    @VisibleForTesting
    fun getBannerContentRect(): Rect {
        val contentRect = computeContentRect()
        // When there is no content child, this falls back to the group's full measured size.
        return contentRect ?: Rect(0, 0, measuredWidth, measuredHeight)
    }

    /**
     * With the flag on, a new view goes to index 1 whenever a child already exists. It is then
     * drawn above the first child but below every later one. Otherwise it goes to index 0.
     */
    override fun addView(child: View?) = trySafety {
        if (featureFlags?.isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE) == true) {
            if (childCount >= 1) {
                Logger.printLog(
                    "FAdsCustomBannerViewGroup:  addView, case v1 protection pos.1"
                )
                super.addView(child, 1)
            } else {
                Logger.printLog(
                    "FAdsCustomBannerViewGroup:  addView, case v1 protection pos.0"
                )
                super.addView(child, 0)
            }
        } else {
            Logger.printLog(
                "FAdsCustomBannerViewGroup:  addView"
            )
            super.addView(child)
        }
    }

    override fun removeView(view: View?) = super.removeView(view)

    override fun removeViewAt(index: Int) = super.removeViewAt(index)

    /**
     * With the flag on, only untagged children are removed, so the zone views stay in place.
     */
    override fun removeAllViews() = trySafety {
        if (featureFlags?.isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE) == true) {
            Logger.printLog(
                "FAdsCustomBannerViewGroup:  removeAllViews, case v1 protection"
            )
            removeUnblockedViews()
        } else {
            Logger.printLog(
                "FAdsCustomBannerViewGroup:  removeAllViews"
            )
            super.removeAllViews()
        }
    }

    override fun removeAllViewsInLayout() = trySafety {
        if (featureFlags?.isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE) == true) {
            Logger.printLog(
                "FAdsCustomBannerViewGroup:  removeAllViewsInLayout, case v1 protection"
            )
            // removeUnblockedViews goes through removeView, which requests a layout, unlike the
            // plain removeAllViewsInLayout path.
            removeUnblockedViews()
        } else {
            Logger.printLog(
                "FAdsCustomBannerViewGroup:  removeAllViewsInLayout"
            )
            super.removeAllViewsInLayout()
        }
    }

    private fun isWithinBounds(value: Float, start: Float, end: Float): Boolean {
        return value in start..end
    }

    /**
     * Only ACTION_DOWN is checked. Returning true takes the whole gesture away from the children,
     * so a blocked tap never reaches the ad view. All other events pass through.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            backgroundTimeTracker?.resize(ev.x, ev.y)
            clickHandler?.onSizeChanged(ev.x, ev.y)
            expandedUseCase?.onSizeChanged(ev.x, ev.y)
            return isBlockedClick(ev.x, ev.y)
        }
        return false
    }

    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are positioned first, so the content box is computed from their new bounds.
        super.onLayout(changed, left, top, right, bottom)
        notifyContentLayoutChanged()
    }

    /**
     * Each zone edge is placed from its paddingSide. "right" means the box's right edge minus the
     * padding, and "left" means the left edge plus the padding. "bottom" and "top" work the same
     * way for vertical edges, and any other side uses the padding as a raw coordinate. For
     * example, with a box of (0,0,320,50), a right padding of 40 gives 280 and a right padding of
     * 0 gives 320. A top padding of 0 and a bottom padding of 0 then give 0 and 50, so a tap at
     * (300,20) is inside the zone.
     */
    private fun isBlockedClick(x: Float, y: Float): Boolean {
        val contentRect = computeContentRect()
        if (contentRect == null) {
            return false
        }
        val rectangles = blockedRectangles
        // Before any zone is checked, it returns false when there is no content box or no zone
        // list.
        if (rectangles.isNullOrEmpty()) return false

        for (entry in rectangles) {
            val horz1 =
                if (entry.horz1Line.paddingSide.equals("right", ignoreCase = true)) contentRect.right - entry.horz1Line.padding
                else if (entry.horz1Line.paddingSide.equals(
                        "left", ignoreCase = true
                    )
                ) contentRect.left + entry.horz1Line.padding
                else entry.horz1Line.padding

            val horz2 =
                if (entry.horz2Line.paddingSide.equals("right", ignoreCase = true)) contentRect.right - entry.horz2Line.padding
                else if (entry.horz2Line.paddingSide.equals(
                        "left", ignoreCase = true
                    )
                ) contentRect.left + entry.horz2Line.padding
                else entry.horz2Line.padding

            val vert1 =
                if (entry.vert1Line.paddingSide.equals(
                        "bottom", ignoreCase = true
                    )
                ) contentRect.bottom - entry.vert1Line.padding
                else if (entry.vert1Line.paddingSide.equals("top", ignoreCase = true)) contentRect.top + entry.vert1Line.padding
                else entry.vert1Line.padding

            val vert2 =
                if (entry.vert2Line.paddingSide.equals(
                        "bottom", ignoreCase = true
                    )
                ) contentRect.bottom - entry.vert2Line.padding
                else if (entry.vert2Line.paddingSide.equals("top", ignoreCase = true)) contentRect.top + entry.vert2Line.padding
                else entry.vert2Line.padding

            // Using min and max lets the two lines of each pair come in either order. The range
            // check is inclusive at both ends.
            val minHorz = min(horz1, horz2)
            val maxHorz = max(horz1, horz2)
            val minVert = min(vert1, vert2)
            val maxVert = max(vert1, vert2)

            if (isWithinRange(x, minHorz, maxHorz) && isWithinBounds(y, minVert, maxVert)) {
                // The first matching zone wins, and its identitySide is passed to the callback
                // before the tap is swallowed. A tap inside a zone whose networks do not match
                // moves on to the next zone.
                if (entry.networksList.contains(blockedNetwork) || entry.networksList.contains("all")) {
                    clickBlockCallback?.invoke(entry.identitySide)
                    Logger.printLog("FAdsCustomBannerViewGroup: click is blocked %s %s", x, y)
                    return true
                }
            }
        }
        return false
    }

    private fun removeUnblockedViews() {
        // Takes a snapshot of the children first, because removing views while indexing would
        // shift positions and skip views.
        val children = mutableListOf<View>()
        for (i in 0 until childCount) {
            children.add(getChildAt(i))
        }
        children.forEach {
            if (!isBlockedTag(it.tag)) {
                removeView(it)
            }
        }
    }

    private fun isBlockedTag(tag: Any?): Boolean {
        // A null tag becomes "null", which matches no zone name, so untagged children always count
        // as content.
        val value = tag.toString()
        return value.equals(
            "fads_left",
            ignoreCase = true
        ) || value.equals(
            "fads_right",
            ignoreCase = true
        ) || value.equals(
            "fads_top",
            ignoreCase = true
        ) || value.equals(
            "fads_bottom",
            ignoreCase = true
        )
    }
}
