/*
 * Lays up to four views along the edges of a banner FrameLayout and reports a touch on any of them
 * through triggerBlockedZoneIsClicked. attachBannerLayout creates a zone for each side whose
 * isBlocked check returns true and whose configured size changed since the last build, then calls
 * refreshZones. refreshZones measures the banner content rect and repositions the zones to it. On
 * an FAdsCustomBannerViewGroup, a content layout listener calls refreshZones again whenever the
 * content is laid out. The view, last size and cached rect for each side are shared across these
 * calls: detachBannerLayout removes the views and zeroes the sizes, and reset additionally forgets
 * the view references.
 */
package com.lanbezo.admobmediation.banner

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils.dpToPx
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.logIfDebug
import com.lanbezo.admobmediation.runSafely

class FAdsBannerTouchBlocker(
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FeatureChecker,
    private val triggerBlockedZoneIsClicked: (String) -> Unit
) {

    /**
     * Remembered so that detachBannerLayout(null) still knows which parent to clean up.
     */
    private var bannerLayout: FrameLayout? = null
    private var topZone: View? = null
    private var rightZone: View? = null
    private var bottomZone: View? = null
    private var leftZone: View? = null

    /**
     * Last dp size each zone was built with, where 0 means no zone. Because of this, a configured
     * size of 0 never creates a view even when the feature check is on.
     */
    private var topSize = 0
    private var rightSize = 0
    private var bottomSize = 0
    private var leftSize = 0
    /**
     * Last rect the zones were laid out for. Null forces the next refreshZones to lay them out
     * again.
     */
    private var contentRect: Rect? = null

    fun attachBannerLayout(layout: FrameLayout?) {
        runSafely {
            if (layout == null) return@runSafely
            bannerLayout = layout
            // Clearing the cache makes the refreshZones call below relayout even when the new
            // banner has the same bounds as the previous one.
            contentRect = null
            bindContentLayoutListener(layout)
            // Each update may replace its view using params computed from the current rect. Before
            // the first measure that rect is empty, so refreshZones returns early and the zones
            // keep those params until the content listener or a later refresh call.
            updateTopZone(layout)
            updateRightZone(layout)
            updateBottomZone(layout)
            updateLeftZone(layout)
            refreshZones(layout)
        }
    }

    fun detachBannerLayout(layout: FrameLayout?) {
        runSafely {
            (layout ?: bannerLayout)?.let {
                clearContentLayoutListener(it)
                removeTopZone(it)
                removeBottomZone(it)
                removeRightZone(it)
                removeLeftZone(it)
            }
            bannerLayout = null
            topSize = 0
            rightSize = 0
            bottomSize = 0
            leftSize = 0
            contentRect = null
        }
    }

    fun refreshZones(layout: FrameLayout?) {
        runSafely {
            layout ?: return@runSafely
            val rect = computeBannerRect(layout)
            // An unmeasured banner gives a zero rect, so nothing changes and the cache stays as it
            // was, letting a later call try again.
            if (rect.width() <= 0 || rect.height() <= 0) return@runSafely
            // Skips the relayout when the rect is unchanged, so repeated content-layout callbacks
            // do not trigger requestLayout each time.
            if (contentRect == null || !contentRect!!.equals(rect)) {
                // Stores a copy, so later changes to the rect object returned by computeBannerRect
                // cannot alter the cache.
                contentRect = Rect(rect)
                updateZoneLayouts(layout, rect)
            }
        }
    }

    /**
     * Nulls the view references even when no layout is known, a case where detachBannerLayout
     * alone would leave them set.
     */
    fun reset() {
        detachBannerLayout(null)
        topZone = null
        rightZone = null
        bottomZone = null
        leftZone = null
    }

    /**
     * Matches the four zone tags case-insensitively. A null tag becomes the string "null" and
     * gives false.
     */
    fun isBlockerTag(tag: Any?): Boolean {
        val value = tag.toString()
        return value.equals("fads_top", ignoreCase = true) ||
                value.equals("fads_right", ignoreCase = true) ||
                value.equals("fads_bottom", ignoreCase = true) ||
                value.equals("fads_left", ignoreCase = true)
    }

    private fun updateZoneLayouts(layout: FrameLayout, rect: Rect) {
        // Only the params are replaced here. For a side whose view was never created, the computed
        // params are dropped by the safe call.
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_TOP_SIZE)) {
            createTopParams(layout, fAdsParams.blockBannerTouchesTopSize, rect).also { topZone?.layoutParams = it }
        }
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_RIGHT_SIZE)) {
            createRightParams(layout, fAdsParams.blockBannerTouchesRightSize, rect).also { rightZone?.layoutParams = it }
        }
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_BOTTOM_SIZE)) {
            createBottomParams(layout, fAdsParams.blockBannerTouchesBottomSize, rect).also { bottomZone?.layoutParams = it }
        }
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_LEFT_SIZE)) {
            createLeftParams(layout, fAdsParams.blockBannerTouchesLeftSize, rect).also { leftZone?.layoutParams = it }
        }
        layout.requestLayout()
    }

    private fun updateTopZone(layout: FrameLayout) {
        // The view is recreated only when the configured size differs from the last one, so
        // reattaching after a detach always rebuilds it because detach zeroed the size. A false
        // check removes the zone and zeroes the size.
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_TOP_SIZE)) {
            if (topSize != fAdsParams.blockBannerTouchesTopSize) {
                topSize = fAdsParams.blockBannerTouchesTopSize
                removeTopZone(layout)
                topZone = addZone(layout, createTopParams(layout, fAdsParams.blockBannerTouchesTopSize), "fads_top")
            }
        } else {
            topSize = 0
            removeTopZone(layout)
        }
    }

    private fun updateRightZone(layout: FrameLayout) {
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_RIGHT_SIZE)) {
            if (rightSize != fAdsParams.blockBannerTouchesRightSize) {
                rightSize = fAdsParams.blockBannerTouchesRightSize
                removeRightZone(layout)
                rightZone = addZone(layout, createRightParams(layout, fAdsParams.blockBannerTouchesRightSize), "fads_right")
            }
        } else {
            rightSize = 0
            removeRightZone(layout)
        }
    }

    private fun updateBottomZone(layout: FrameLayout) {
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_BOTTOM_SIZE)) {
            if (bottomSize != fAdsParams.blockBannerTouchesBottomSize) {
                bottomSize = fAdsParams.blockBannerTouchesBottomSize
                removeBottomZone(layout)
                bottomZone = addZone(layout, createBottomParams(layout, fAdsParams.blockBannerTouchesBottomSize), "fads_bottom")
            }
        } else {
            bottomSize = 0
            removeBottomZone(layout)
        }
    }

    private fun updateLeftZone(layout: FrameLayout) {
        if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_LEFT_SIZE)) {
            if (leftSize != fAdsParams.blockBannerTouchesLeftSize) {
                leftSize = fAdsParams.blockBannerTouchesLeftSize
                removeLeftZone(layout)
                leftZone = addZone(layout, createLeftParams(layout, fAdsParams.blockBannerTouchesLeftSize), "fads_left")
            }
        } else {
            leftSize = 0
            removeLeftZone(layout)
        }
    }

    /**
     * A custom banner group supplies its own content rect. Any other layout uses its full measured
     * size, which is 0 by 0 before measurement.
     */
    private fun computeBannerRect(layout: FrameLayout): Rect = when (layout) {
        is FAdsCustomBannerViewGroup -> layout.getBannerContentRect()
        else -> Rect(0, 0, layout.measuredWidth, layout.measuredHeight)
    }

    /**
     * The zone spans the full content width and is anchored at the content's top-left corner. The
     * height is capped at the content height: if dpToPx gives 120 px and the content is 100 px
     * tall, the height is 100.
     */
    private fun createTopParams(layout: FrameLayout, dp: Int, rect: Rect = computeBannerRect(layout)): FrameLayout.LayoutParams {
        val px = dpToPx(layout.context, dp)
        val height = resolveDimension(px, rect.height())
        return FrameLayout.LayoutParams(rect.width(), height).apply {
            leftMargin = rect.left
            topMargin = rect.top
        }
    }

    /**
     * Right-aligned by starting at rect.right minus the width, e.g. right 300 and width 40 gives a
     * left margin of 260.
     */
    private fun createRightParams(layout: FrameLayout, dp: Int, rect: Rect = computeBannerRect(layout)): FrameLayout.LayoutParams {
        val px = dpToPx(layout.context, dp)
        val width = resolveDimension(px, rect.width())
        return FrameLayout.LayoutParams(width, rect.height()).apply {
            leftMargin = rect.right - width
            topMargin = rect.top
        }
    }

    /**
     * Bottom-aligned by starting at rect.bottom minus the height, e.g. bottom 100 and height 30
     * gives a top margin of 70.
     */
    private fun createBottomParams(layout: FrameLayout, dp: Int, rect: Rect = computeBannerRect(layout)): FrameLayout.LayoutParams {
        val px = dpToPx(layout.context, dp)
        val height = resolveDimension(px, rect.height())
        return FrameLayout.LayoutParams(rect.width(), height).apply {
            leftMargin = rect.left
            topMargin = rect.bottom - height
        }
    }

    /**
     * Spans the full content height from the content's top-left corner, with the width capped at
     * the content width.
     */
    private fun createLeftParams(layout: FrameLayout, dp: Int, rect: Rect = computeBannerRect(layout)): FrameLayout.LayoutParams {
        val px = dpToPx(layout.context, dp)
        val width = resolveDimension(px, rect.width())
        return FrameLayout.LayoutParams(width, rect.height()).apply {
            leftMargin = rect.left
            topMargin = rect.top
        }
    }

    /**
     * Inserted at index 1 when the layout has children, which in a FrameLayout draws it just above
     * the first child, and at index 0 otherwise.
     */
    private fun addZone(layout: FrameLayout, params: FrameLayout.LayoutParams, tag: String): View {
        val view = View(layout.context).apply {
            // Not clickable or focusable, so the view does not claim clicks, and touches are only
            // observed by the listener attached below.
            isClickable = false
            isFocusable = false
            isSelected = false
            isFocusableInTouchMode = false
            setBackgroundColor(zoneColor())
            setOnClickListener(null)
            setTag(tag)
        }
        attachTouchListener(view)
        // The params are set before addView, so the index-only overload uses them instead of
        // generating defaults.
        view.layoutParams = params
        if (layout.childCount >= 1) {
            logIfDebug("FAdsBannerClickZoneBlocker addView pos.1")
            layout.addView(view, 1)
        } else {
            logIfDebug("FAdsBannerClickZoneBlocker addView pos.0")
            layout.addView(view, 0)
        }
        return view
    }

    private fun removeTopZone(layout: FrameLayout) {
        // Nulling after removal lets the update methods and detach call these repeatedly without
        // effect.
        topZone?.let { layout.removeView(it) }
        topZone = null
    }

    private fun removeRightZone(layout: FrameLayout) {
        rightZone?.let { layout.removeView(it) }
        rightZone = null
    }

    private fun removeBottomZone(layout: FrameLayout) {
        bottomZone?.let { layout.removeView(it) }
        bottomZone = null
    }

    private fun removeLeftZone(layout: FrameLayout) {
        leftZone?.let { layout.removeView(it) }
        leftZone = null
    }

    /**
     * The result never exceeds available. A fitting size is returned unchanged. An oversized one
     * is capped at available, e.g. 120 px against 100 gives 100.
     */
    private fun resolveDimension(pixels: Int, available: Int): Int {
        return if (pixels > available) {
            available
        } else pixels
    }

    /**
     * Zones are drawn red when this check is on, so their placement can be seen, and are
     * transparent otherwise.
     */
    private fun zoneColor(): Int = if (featureFlagProvider.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS)) {
        Color.RED
    } else Color.TRANSPARENT

    // Reports the touched zone on ACTION_DOWN and lets the event pass through.
    @SuppressLint("ClickableViewAccessibility")
    private fun attachTouchListener(target: View) {
        target.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The tag is one of the four fads_ strings set in addZone, so the callback learns
                // which edge was touched.
                triggerBlockedZoneIsClicked(target.tag.toString())
            }
            false
        }
    }

    /**
     * Keeps the zones following content moves after attach. clearContentLayoutListener removes
     * this on detach so the listener stops calling refreshZones.
     */
    private fun bindContentLayoutListener(layout: FrameLayout) {
        if (layout is FAdsCustomBannerViewGroup) {
            layout.setUpBannerContentLayoutListener {
                refreshZones(layout)
            }
        }
    }

    private fun clearContentLayoutListener(layout: FrameLayout) {
        if (layout is FAdsCustomBannerViewGroup) {
            layout.setUpBannerContentLayoutListener(null)
        }
    }

}
