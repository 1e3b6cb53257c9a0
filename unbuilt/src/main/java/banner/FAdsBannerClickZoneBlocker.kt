/*
 * Lays thin strips along the top, bottom, right and left edges of a banner's FrameLayout. Each
 * strip is clickable, so it takes the touches that land on it and reports each touch-down through
 * triggerBlockedZoneIsClicked with its tag. updateLayout drives the work: for each edge, a feature
 * flag decides whether a strip should exist. A dp value taken from an FAdsParams count sets its
 * thickness, clamped against the banner size from fAdsParams.callback. Built strips and their last
 * dp values are kept in fields, so an unchanged value skips the rebuild. attachToLayout resets
 * that state and removes the strips, while clearViews only forgets them.
 */
package banner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.almedex.applovinmax.FAdsDisplayUtils
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsSafeExecutor
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider
import logger.FAdsLogger

/**
 * Overlays strips on the banner's edges that take the touches there, so the banner under them
 * gets none, and reports them.
 */
internal class FAdsBannerClickZoneBlocker(
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FAdsFeatureFlagProvider,
    private val triggerBlockedZoneIsClicked: (blockTag: String) -> Unit
) {
    /**
     * The strip this class last added for each edge, or null when there is none; the remove
     * functions use these to detach it.
     */
    private var topView: View? = null
    private var bottomView: View? = null
    private var rightView: View? = null
    private var leftView: View? = null

    /**
     * The dp value each strip was last built from, with 0 meaning no strip. An update returns
     * early while the FAdsParams value still equals it, so a change in banner size alone doesn't
     * rebuild a strip.
     */
    private var topSize: Int = 0
    private var bottomSize: Int = 0
    private var rightSize: Int = 0
    private var leftSize: Int = 0

    /**
     * Read only when a strip is created, so flipping the paint flag shows only on strips built
     * afterwards. Red makes the blocked zones visible and transparent hides them.
     */
    private fun blockColor() = if (featureFlagProvider.isEnabled(FAdsFeatureFlag.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS)) {
        Color.RED
    } else {
        Color.TRANSPARENT
    }

    // Returns lineSize unless it exceeds bannerSize; then bannerSize divided by the excess
    private fun calculateSize(lineSize: Int, bannerSize: Int): Int {
        // The division is safe because lineSize > bannerSize makes the divisor positive. With a
        // 60px line and a 50px banner, 50 / 10 = 5px. With a 0 dimension, any positive line
        // gives 0.
        return if (lineSize > bannerSize) {
            bannerSize / (lineSize - bannerSize)
        } else {
            lineSize
        }
    }

    /**
     * Builds the strip and adds it to this layout. With at least one child it goes to index 1,
     * just above the first child, so it draws over that child and gets touches before it. Later
     * strips also take index 1 and push earlier ones up. With no children it becomes child 0.
     */
    private fun FrameLayout.createBlockerView(params: FrameLayout.LayoutParams, blockTag: String): View {
        return View(context).apply {
            isClickable = false
            isFocusable = false
            isSelected = false
            isFocusableInTouchMode = false
            setBackgroundColor(blockColor())
            setOnClickListener(null)
            tag = blockTag
            setTouchListener(this)
            layoutParams = params
            if (childCount >= 1) {
                FAdsLogger.instance.log("FAdsBannerClickZoneBlocker addView pos.1")
                addView(this, 1)
            } else {
                FAdsLogger.instance.log("FAdsBannerClickZoneBlocker addView pos.0")
                addView(this, 0)
            }
        }
    }

    /**
     * A full-width strip whose height comes from calculateSize; if callback is null, the banner
     * height counts as 0. If dpToPx returns 10 for the line and the banner is 50 px high, the
     * strip is 10 px high.
     */
    private fun createHorizontalParams(context: Context, identityLine: Int, gravity: Int): FrameLayout.LayoutParams {
        val size = calculateSize(
            lineSize = FAdsDisplayUtils.dpToPx(context, identityLine),
            bannerSize = fAdsParams.callback?.height() ?: 0
        )
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            size
        ).apply {
            this.gravity = gravity
        }
    }

    /**
     * Same as the horizontal case but full-height, with the width clamped against the banner's
     * width instead.
     */
    private fun createVerticalParams(context: Context, identityLine: Int, gravity: Int): FrameLayout.LayoutParams {
        val size = calculateSize(
            lineSize = FAdsDisplayUtils.dpToPx(context, identityLine),
            bannerSize = fAdsParams.callback?.width() ?: 0
        )
        return FrameLayout.LayoutParams(
            size,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            this.gravity = gravity
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener(blockView: View) {
        // Reports only on ACTION_DOWN, so one tap reports once rather than again on each move or
        // up event.
        blockView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                triggerBlockedZoneIsClicked(blockView.tag.toString())
            }
            // Returning false hands the touch on to the strip itself, which setOnClickListener made
            // clickable, so the strip takes it and the banner under it does not.
            return@setOnTouchListener false
        }
    }

    /**
     * Adds no strips itself. It zeroes every cached size and removes any strip still held from the
     * given layout, so the next updateLayout rebuilds each enabled strip. A null layout leaves all
     * state as it was.
     */
    fun attachToLayout(layout: FrameLayout?) {
        FAdsSafeExecutor.runSafely {
            layout?.run {
                topSize = 0
                bottomSize = 0
                rightSize = 0
                leftSize = 0
                removeTopView(this)
                removeBottomView(this)
                removeRightView(this)
                removeLeftView(this)
            }
        }
    }

    /**
     * Matches the four tags createBlockerView sets, ignoring case; a null tag becomes the string
     * "null" and gives false.
     */
    fun isBlockerTag(tag: Any?): Boolean {
        val tagString = tag.toString()
        return tagString.equals("fads_left", true) ||
            tagString.equals("fads_right", true) ||
            tagString.equals("fads_top", true) ||
            tagString.equals("fads_bottom", true)
    }

    /**
     * Drops only the references. Strips still in a layout stay there, the remove functions can no
     * longer reach them, and the cached sizes are kept.
     */
    fun clearViews() {
        topView = null
        bottomView = null
        rightView = null
        leftView = null
    }

    /**
     * Removes the strip only from the layout passed in, then forgets it either way.
     */
    private fun removeTopView(layout: FrameLayout) {
        topView?.run { layout.removeView(this) }
        topView = null
    }

    private fun removeBottomView(layout: FrameLayout) {
        bottomView?.run { layout.removeView(this) }
        bottomView = null
    }

    private fun removeRightView(layout: FrameLayout) {
        rightView?.run { layout.removeView(this) }
        rightView = null
    }

    private fun removeLeftView(layout: FrameLayout) {
        leftView?.run { layout.removeView(this) }
        leftView = null
    }

    /**
     * The top strip's thickness in dp is fAdsParams.rewardedShowCount. A value of 0 while topSize
     * is 0 also returns early, so no strip is built.
     */
    private fun updateTopView(layout: FrameLayout) {
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.BLOCK_BANNER_TOUCH_TOP_SIZE)) {
            if (topSize == fAdsParams.rewardedShowCount) return
            topSize = fAdsParams.rewardedShowCount
            removeTopView(layout)
            topView = layout.createBlockerView(
                createHorizontalParams(
                    context = layout.context,
                    identityLine = fAdsParams.rewardedShowCount,
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                ),
                "fads_top"
            )
        } else {
            // Disabling the flag removes the view and resets topSize.
            topSize = 0
            removeTopView(layout)
        }
    }

    /**
     * Same pattern as the top strip, with fAdsParams.nativeShowCount as the dp thickness and the
     * strip pinned to the bottom.
     */
    private fun updateBottomView(layout: FrameLayout) {
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.BLOCK_BANNER_TOUCH_BOTTOM_SIZE)) {
            if (bottomSize == fAdsParams.nativeShowCount) return
            bottomSize = fAdsParams.nativeShowCount
            removeBottomView(layout)
            bottomView = layout.createBlockerView(
                createHorizontalParams(
                    context = layout.context,
                    identityLine = fAdsParams.nativeShowCount,
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                ),
                "fads_bottom"
            )
        } else {
            bottomSize = 0
            removeBottomView(layout)
        }
    }

    /**
     * Uses fAdsParams.bannerShowCount as the dp width. Gravity.END follows layout direction, so in
     * right-to-left layouts this strip sits on the left.
     */
    private fun updateRightView(layout: FrameLayout) {
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.BLOCK_BANNER_TOUCH_RIGHT_SIZE)) {
            if (rightSize == fAdsParams.bannerShowCount) return
            rightSize = fAdsParams.bannerShowCount
            removeRightView(layout)
            rightView = layout.createBlockerView(
                createVerticalParams(
                    context = layout.context,
                    identityLine = fAdsParams.bannerShowCount,
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                ),
                "fads_right"
            )
        } else {
            rightSize = 0
            removeRightView(layout)
        }
    }

    /**
     * Uses fAdsParams.interstitialShowCount as the dp width; Gravity.START likewise follows layout
     * direction.
     */
    private fun updateLeftView(layout: FrameLayout) {
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.BLOCK_BANNER_TOUCH_LEFT_SIZE)) {
            if (leftSize == fAdsParams.interstitialShowCount) return
            leftSize = fAdsParams.interstitialShowCount
            removeLeftView(layout)
            leftView = layout.createBlockerView(
                createVerticalParams(
                    context = layout.context,
                    identityLine = fAdsParams.interstitialShowCount,
                    gravity = Gravity.CENTER_VERTICAL or Gravity.START
                ),
                "fads_left"
            )
        } else {
            leftSize = 0
            removeLeftView(layout)
        }
    }

    /**
     * Updates the edges in the order top, right, bottom, left. Because each new strip is inserted
     * at index 1, where strips meet at a corner, the one added most recently lies lowest and
     * receives the touch last.
     */
    fun updateLayout(layout: FrameLayout?) {
        FAdsSafeExecutor.runSafely {
            layout?.run {
                updateTopView(this)
                updateRightView(this)
                updateBottomView(this)
                updateLeftView(this)
            }
        }
    }
}
