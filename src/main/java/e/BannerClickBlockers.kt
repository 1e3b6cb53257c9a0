/*
 * Draws four edge strips (top, right, bottom, left) over a banner container's content area and
 * reports touches that land on them through onZoneClicked. attachTo rebuilds each strip whose
 * feature flag and configured size call for it, then sizes the strips against the current content
 * rect. On a FAdsCustomBannerViewGroup, a content-layout listener re-runs that sizing whenever the
 * banner content moves. The strip views, their last applied sizes and the last content rect are
 * shared state, and clearBlockers resets all of them.
 */
package e

import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.trySafety
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import features.Feature
import features.FeatureChecker
import logging.Logger

internal class BannerClickBlockers(
    private val params: FAdsParams,
    private val featureFlags: FeatureChecker,
    private val onZoneClicked: (String) -> Unit
) {
    /**
     * Layout the strips were last attached to, used by clearBlockers when it is given no layout.
     */
    private var attachedLayout: FrameLayout? = null

    private var topBlocker: View? = null
    private var rightBlocker: View? = null
    private var bottomBlocker: View? = null
    private var leftBlocker: View? = null

    /**
     * Last configured size applied to each strip; 0 means no strip is built, so the next update
     * recreates it.
     */
    private var topSize = 0
    private var rightSize = 0
    private var bottomSize = 0
    private var leftSize = 0

    /**
     * Content rect the strips were last laid out against, so an unchanged rect skips relayout.
     */
    private var lastContentRect: Rect? = null

    /**
     * A null layout is ignored and leaves the current state alone. Clearing lastContentRect forces
     * the closing refresh to resize the strips, even if the content rect matches the one used
     * before.
     */
    fun attachTo(layout: FrameLayout?) {
        if (layout == null) return

        attachedLayout = layout
        lastContentRect = null
        attachBannerListener(layout)

        updateTopBlocker(layout)
        updateRightBlocker(layout)
        updateBottomBlocker(layout)
        updateLeftBlocker(layout)

        scheduleRefresh(layout)
    }

    /**
     * Falls back to the attached layout when none is passed. The sizes are zeroed even without a
     * target, so the next attachTo builds every enabled strip again instead of skipping them as
     * unchanged.
     */
    fun clearBlockers(layout: FrameLayout?) {
        val target = layout ?: attachedLayout
        if (target != null) {
            detachBannerListener(target)
            removeTopBlocker(target)
            removeBottomBlocker(target)
            removeRightBlocker(target)
            removeLeftBlocker(target)
        }
        attachedLayout = null
        topSize = 0
        bottomSize = 0
        rightSize = 0
        leftSize = 0
        lastContentRect = null
    }

    fun removeBlockersAsync(layout: FrameLayout?) {
        val target = layout
        trySafety {
            clearBlockers(target)
        }
    }

    fun scheduleUpdate(layout: FrameLayout?) {
        trySafety {
            attachTo(layout)
        }
    }

    /**
     * Clears through the attached layout, then drops any strip references that clearBlockers left.
     */
    fun reset() {
        removeBlockersAsync(null)
        topBlocker = null
        bottomBlocker = null
        rightBlocker = null
        leftBlocker = null
    }

    /**
     * A null tag becomes the text "null" and matches nothing. Matching is by substring and ignores
     * case, so a tag such as "FADS_TOP_1" also counts.
     */
    fun isBlockerTag(tag: Any?): Boolean {
        val value = tag.toString()
        return value.contains("fads_left", ignoreCase = true)
                || value.contains("fads_right", ignoreCase = true)
                || value.contains("fads_top", ignoreCase = true)
                || value.contains("fads_bottom", ignoreCase = true)
    }


    private fun attachBannerListener(layout: FrameLayout) {
        if (layout is FAdsCustomBannerViewGroup) {
            layout.setUpBannerContentLayoutListener {
                relayoutLater(layout)
            }
        }
    }

    private fun detachBannerListener(layout: FrameLayout) {
        if (layout is FAdsCustomBannerViewGroup) {
            layout.setUpBannerContentLayoutListener(null)
        }
    }

    private fun relayoutLater(layout: FrameLayout) {
        scheduleRefresh(layout)
    }

    private fun scheduleRefresh(layout: FrameLayout) {
        trySafety { updateBlockersIfResized(layout) }
    }

    /**
     * A zero or negative width or height, as with an unmeasured plain FrameLayout, returns early
     * and leaves the strips at their creation size until a later call sees real bounds.
     */
    private fun updateBlockersIfResized(layout: FrameLayout?) {
        if (layout == null) return

        val rect = getContentRect(layout)
        if (rect.width() <= 0 || rect.height() <= 0) return

        val lastRect = lastContentRect
        if (lastRect == null || lastRect.equals(rect).not()) {
            // Stores a copy, so later changes to the returned Rect object cannot alter the saved
            // one used for comparison.
            lastContentRect = Rect(rect)
            relayoutBlockers(layout, rect)
        }
    }

    /**
     * Only strips whose flag is on and which exist get new params. The passed rect is used
     * directly instead of being read again.
     */
    private fun relayoutBlockers(layout: FrameLayout, rect: Rect) {
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_TOP_SIZE)) {
            topBlocker?.layoutParams = createTopLayoutParams(layout, params.blockBannerTouchesTopSize, rect)
        }
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_RIGHT_SIZE)) {
            rightBlocker?.layoutParams = createRightLayoutParams(layout, params.blockBannerTouchesRightSize, rect)
        }
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_BOTTOM_SIZE)) {
            bottomBlocker?.layoutParams = createBottomLayoutParams(layout, params.blockBannerTouchesBottomSize, rect)
        }
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_LEFT_SIZE)) {
            leftBlocker?.layoutParams = createLeftLayoutParams(layout, params.blockBannerTouchesLeftSize, rect)
        }
        layout.requestLayout()
    }

    /**
     * For a plain FrameLayout the content is its whole measured area, which is 0×0 before the
     * first measure.
     */
    private fun getContentRect(layout: FrameLayout): Rect {
        return if (layout is FAdsCustomBannerViewGroup) {
            layout.getBannerContentRect()
        } else {
            Rect(0, 0, layout.measuredWidth, layout.measuredHeight)
        }
    }

    private fun updateTopBlocker(layout: FrameLayout) {
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_TOP_SIZE).not()) {
            topSize = 0
            removeTopBlocker(layout)
            return
        }
        // The blocker is rebuilt only when its configured size changes. The same value keeps the
        // existing view; turning the flag off zeroes the size, so turning it on again re-adds it.
        if (topSize == params.blockBannerTouchesTopSize) return

        topSize = params.blockBannerTouchesTopSize
        removeTopBlocker(layout)

        topBlocker = createBlockerView(
            layout,
            createTopLayoutParams(layout, params.blockBannerTouchesTopSize),
            "fads_top"
        )
    }

    private fun updateRightBlocker(layout: FrameLayout) {
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_RIGHT_SIZE).not()) {
            rightSize = 0
            removeRightBlocker(layout)
            return
        }
        if (rightSize == params.blockBannerTouchesRightSize) return

        rightSize = params.blockBannerTouchesRightSize
        removeRightBlocker(layout)

        rightBlocker = createBlockerView(
            layout,
            createRightLayoutParams(layout, params.blockBannerTouchesRightSize),
            "fads_right"
        )
    }

    private fun updateBottomBlocker(layout: FrameLayout) {
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_BOTTOM_SIZE).not()) {
            bottomSize = 0
            removeBottomBlocker(layout)
            return
        }
        if (bottomSize == params.blockBannerTouchesBottomSize) return

        bottomSize = params.blockBannerTouchesBottomSize
        removeBottomBlocker(layout)

        bottomBlocker = createBlockerView(
            layout,
            createBottomLayoutParams(layout, params.blockBannerTouchesBottomSize),
            "fads_bottom"
        )
    }

    private fun updateLeftBlocker(layout: FrameLayout) {
        if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_LEFT_SIZE).not()) {
            leftSize = 0
            removeLeftBlocker(layout)
            return
        }
        if (leftSize == params.blockBannerTouchesLeftSize) return

        leftSize = params.blockBannerTouchesLeftSize
        removeLeftBlocker(layout)

        leftBlocker = createBlockerView(
            layout,
            createLeftLayoutParams(layout, params.blockBannerTouchesLeftSize),
            "fads_left"
        )
    }

    /**
     * The tag doubles as the zone name sent to onZoneClicked and as the text isBlockerTag matches.
     */
    private fun createBlockerView(
        parent: FrameLayout,
        params: FrameLayout.LayoutParams,
        tag: String
    ): View {
        val view = View(parent.context)
        view.apply {
            isClickable = false
            isFocusable = false
            isSelected = false
            isFocusableInTouchMode = false

            setBackgroundColor(getBlockerColor())
            setOnClickListener(null)
            this.tag = tag

            attachTouchListener(this)
            layoutParams = params
        }
        // Index 1 puts the strip right above the first child. That child is drawn under it, and
        // the strip gets the touch first, while any later children stay on top.
        if (parent.childCount >= 1) {
            Logger.printLog("FAdsBannerClickZoneBlocker addView pos.1")
            parent.addView(view, 1)
        } else {
            Logger.printLog("FAdsBannerClickZoneBlocker addView pos.0")
            parent.addView(view, 0)
        }
        return view
    }

    private fun attachTouchListener(view: View) {
        view.setOnTouchListener { _, event -> onZoneTouch(view, event) }
    }

    /**
     * Only ACTION_DOWN is reported. Returning false leaves the event unconsumed, so it passes on
     * to the views below, and this strip gets no further events of that gesture.
     */
    private fun onZoneTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val zone = view.tag.toString()
            onZoneClicked(zone)
        }
        return false
    }

    private fun removeBottomBlocker(layout: FrameLayout) {
        bottomBlocker?.let { layout.removeView(it) }
        bottomBlocker = null
    }

    private fun removeTopBlocker(layout: FrameLayout) {
        topBlocker?.let { layout.removeView(it) }
        topBlocker = null
    }

    private fun removeRightBlocker(layout: FrameLayout) {
        rightBlocker?.let { layout.removeView(it) }
        rightBlocker = null
    }

    private fun removeLeftBlocker(layout: FrameLayout) {
        leftBlocker?.let { layout.removeView(it) }
        leftBlocker = null
    }

    /**
     * The strip spans the content width at the content's top-left. For example, content Rect(10,
     * 0, 330, 50) and a 60 px height give a 320×50 strip at margins (10, 0), because the height is
     * clamped to 50.
     */
    private fun createTopLayoutParams(
        layout: FrameLayout,
        heightDp: Int,
        contentRect: Rect = getContentRect(layout)
    ): FrameLayout.LayoutParams {
        var heightPx = AppLovinSdkWrapper.convertDpToPx(layout.context, heightDp)
        heightPx = clampSize(heightPx, contentRect.height())
        val layoutParams = FrameLayout.LayoutParams(contentRect.width(), heightPx)
        layoutParams.leftMargin = contentRect.left
        layoutParams.topMargin = contentRect.top
        return layoutParams
    }

    /**
     * The strip hugs the content's right edge. For content Rect(10, 0, 330, 50) and a 20 px width,
     * leftMargin = 330 - 20 = 310 and the height is 50.
     */
    private fun createRightLayoutParams(
        layout: FrameLayout,
        widthDp: Int,
        contentRect: Rect = getContentRect(layout)
    ): FrameLayout.LayoutParams {
        var widthPx = AppLovinSdkWrapper.convertDpToPx(layout.context, widthDp)
        widthPx = clampSize(widthPx, contentRect.width())
        val layoutParams = FrameLayout.LayoutParams(widthPx, contentRect.height())
        layoutParams.leftMargin = contentRect.right - widthPx
        layoutParams.topMargin = contentRect.top
        return layoutParams
    }

    /**
     * Placed so its bottom meets the content bottom. With content bottom 50 and height 12,
     * topMargin = 38.
     */
    private fun createBottomLayoutParams(
        layout: FrameLayout,
        heightDp: Int,
        contentRect: Rect = getContentRect(layout)
    ): FrameLayout.LayoutParams {
        var heightPx = AppLovinSdkWrapper.convertDpToPx(layout.context, heightDp)
        heightPx = clampSize(heightPx, contentRect.height())
        val layoutParams = FrameLayout.LayoutParams(contentRect.width(), heightPx)
        layoutParams.leftMargin = contentRect.left
        layoutParams.topMargin = contentRect.bottom - heightPx
        return layoutParams
    }

    private fun createLeftLayoutParams(
        layout: FrameLayout,
        widthDp: Int,
        contentRect: Rect = getContentRect(layout)
    ): FrameLayout.LayoutParams {
        var widthPx = AppLovinSdkWrapper.convertDpToPx(layout.context, widthDp)
        widthPx = clampSize(widthPx, contentRect.width())
        val layoutParams = FrameLayout.LayoutParams(widthPx, contentRect.height())
        layoutParams.leftMargin = contentRect.left
        layoutParams.topMargin = contentRect.top
        return layoutParams
    }

    /**
     * Red makes the strips visible when the paint-over-borders flag is on. Otherwise they are
     * transparent and only catch touches.
     */
    private fun getBlockerColor(): Int {
        return if (featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS)) {
            Color.RED
        } else {
            Color.TRANSPARENT
        }
    }

    // A size larger than the available space is replaced by the available space.
    private fun clampSize(sizePx: Int, availablePx: Int): Int {
        if (sizePx <= availablePx) return sizePx

        return availablePx
    }
}
