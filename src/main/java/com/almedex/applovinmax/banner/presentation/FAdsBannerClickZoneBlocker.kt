/*
 * Overlays the edges of a banner FrameLayout with plain views that report touches: each side has
 * its own feature flag, a size read from FAdsParams, and a cached copy of the last size applied.
 * enableBannerProtectionToAvoidMisClicks runs the four tune methods, and each one rebuilds its
 * side's overlay only when the flag is on and the requested size differs from the cache, or
 * removes it when the flag is off. An ACTION_DOWN on any overlay passes that overlay's side tag to
 * triggerBlockedZoneIsClicked. disableBannerProtectionToAvoidMisClicks zeroes all caches and
 * detaches every overlay, while onDestroy only drops the stored view references.
 */
package com.almedex.applovinmax.banner.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.trySafety

/**
 * Insert position used when the container has no children yet.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_CHILD_VIEW_INDEX_MAIN = 0

/**
 * Insert position used when the container already has a child, placing the overlay directly after
 * the first child.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_CHILD_VIEW_INDEX_CHILD = 1

/**
 * Side tags: each is stored as its overlay's view tag, handed to the click callback, and matched
 * case-insensitively by checkIsTagContainsBlockedZone.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_BLOCKED_ZONE_LEFT = "fads_left"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_BLOCKED_ZONE_RIGHT = "fads_right"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_BLOCKED_ZONE_TOP = "fads_top"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_BLOCKED_ZONE_BOTTOM = "fads_bottom"

/**
 * triggerBlockedZoneIsClicked receives the tag string of the overlay that got an ACTION_DOWN. Each
 * side holds a single view reference that is not keyed by container, so the remove methods detach
 * it from whichever container they are given.
 */
internal class FAdsBannerClickZoneBlocker(
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FeatureFlagProvider,
    private val triggerBlockedZoneIsClicked: (String) -> Unit
) {
    /**
     * Overlay currently attached on each side, or null; the remove methods detach it from the
     * container passed in and then clear it.
     */
    private var topBlockedZoneView: View? = null
    private var bottomBlockedZoneView: View? = null
    private var rightBlockedZoneView: View? = null
    private var leftBlockedZoneView: View? = null

    /**
     * Last size applied per side, as read from FAdsParams before dp conversion. Zero means nothing
     * applied, so with the flag on and a configured size of 0 no overlay is added, because 0
     * equals the cache.
     */
    internal var cachedBlockBannerTouchesTopSize = 0
    internal var cachedBlockBannerTouchesBottomSize = 0
    internal var cachedBlockBannerTouchesRightSize = 0
    internal var cachedBlockBannerTouchesLeftSize = 0

    private fun calculateValidBlockedZoneSize(
        sizeDp: Int,
        bannerSizePx: Int
    ): Int {
        // The first argument is already in pixels (callers convert from dp). A zone larger than
        // the banner is clamped to the banner size; for example, 300 px against a 250 px banner
        // gives 250 px. A zone equal to the banner is kept.
        return if (sizeDp > bannerSizePx) {
            bannerSizePx
        } else {
            sizeDp
        }
    }

    /**
     * Left and right overlays span the full container height; their width is the converted size
     * clamped to the banner width. If no banner size is set the bound falls to 0, so for example a
     * 16 dp size yields a 0 px wide view.
     */
    private fun createLayoutParamsForLateralSides(
        context: Context,
        sizeDp: Int,
        gravity: Int
    ): FrameLayout.LayoutParams {
        val calculatedSizePx = calculateValidBlockedZoneSize(
            FAdsUtils.dpToPx(
                context,
                sizeDp
            ),
            fAdsParams.getfAdsBannerSize()?.getBannerWidthPx() ?: 0
        )
        return FrameLayout.LayoutParams(
            calculatedSizePx,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { this.gravity = gravity }
    }

    /**
     * Top and bottom overlays span the full container width; their height is the converted size
     * clamped to the banner height, with the same 0 bound when no banner size is set.
     */
    private fun createLayoutParamsForBottomTopSides(
        context: Context,
        sizeDp: Int,
        gravity: Int
    ): FrameLayout.LayoutParams {
        val calculatedSizePx = calculateValidBlockedZoneSize(
            FAdsUtils.dpToPx(
                context,
                sizeDp
            ),
            fAdsParams.getfAdsBannerSize()?.getBannerHeightPx() ?: 0
        )
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            calculatedSizePx
        ).apply { this.gravity = gravity }
    }

    private fun addBlockedBannerZoneOnSide(
        parentViewContainer: FrameLayout,
        layoutParams: FrameLayout.LayoutParams,
        sideName: String
    ): View {
        // The overlay is made non-clickable and non-focusable and its click listener is cleared;
        // touches are seen only through the custom touch listener.
        val blockerView = View(parentViewContainer.context).apply {
            isClickable = false
            isFocusable = false
            isSelected = false
            isFocusableInTouchMode = false
            setBackgroundColor(
                getBackgroundColorForFakeView()
            )
            setOnClickListener(null)
            tag = sideName
            setUpCustomBlockerOnTouchListener(this)
            this.layoutParams = layoutParams
        }

        // With one or more children the overlay goes to index 1, so each new overlay lands right
        // after the first child and pushes earlier overlays to higher indices; an empty container
        // gets it at index 0.
        if (parentViewContainer.childCount >= 1) {
            LogManager.writeLogs("FAdsBannerClickZoneBlocker addView pos.1")
            parentViewContainer.addView(blockerView, KEY_CHILD_VIEW_INDEX_CHILD)
        } else {
            LogManager.writeLogs("FAdsBannerClickZoneBlocker addView pos.0")
            parentViewContainer.addView(blockerView, KEY_CHILD_VIEW_INDEX_MAIN)
        }
        return blockerView
    }

    /**
     * Reports only ACTION_DOWN, reading the side from the view's tag at event time. Returning
     * false means this listener does not consume the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpCustomBlockerOnTouchListener(blockerView: View) {
        blockerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                triggerBlockedZoneIsClicked(blockerView.tag.toString())
            }
            false
        }
    }

    /**
     * Overlays are painted red only while the paint-over-borders flag is on; otherwise they are
     * transparent. The flag is read when each overlay is created, so a change takes effect on the
     * next rebuild.
     */
    private fun getBackgroundColorForFakeView() = if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS))
        Color.RED else Color.TRANSPARENT

    /**
     * Flag on: rebuilds the top overlay when the configured top size differs from the cache.
     * Example: cache 0 and size 20 rebuilds and caches 20; a second call with 20 changes nothing;
     * a change to 30 removes the old view and adds a new one.
     */
    internal fun tuneTopBlockedZone(parentViewContainer: FrameLayout) {
        val isNeedToBlockTopTouches =
            featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_TOP_SIZE)
        if (isNeedToBlockTopTouches) {
            if (cachedBlockBannerTouchesTopSize != fAdsParams.blockBannerTouchesTopSize) {
                cachedBlockBannerTouchesTopSize = fAdsParams.blockBannerTouchesTopSize
                // The old view is detached first so a size change never leaves two top overlays in
                // the container.
                removeTopBlockedZone(parentViewContainer)
                topBlockedZoneView = addBlockedBannerZoneOnSide(
                    parentViewContainer = parentViewContainer,
                    layoutParams = createLayoutParamsForBottomTopSides(
                        parentViewContainer.context,
                        fAdsParams.blockBannerTouchesTopSize,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    ),
                    sideName = KEY_BLOCKED_ZONE_TOP
                )
            }
        } else {
            // The cached size is reset here, so turning the flag back on with the same
            // size re-adds the view.
            cachedBlockBannerTouchesTopSize = 0
            removeTopBlockedZone(parentViewContainer)
        }
    }

    /**
     * With no stored overlay this only sets the reference to null again.
     */
    internal fun removeTopBlockedZone(parentViewContainer: FrameLayout) {
        topBlockedZoneView?.let {
            parentViewContainer.removeView(it)
        }
        topBlockedZoneView = null
    }

    /**
     * Same flow as the top side, using the bottom flag, size and cache, with the overlay pinned to
     * the bottom edge.
     */
    internal fun tuneBottomBlockedZone(parentViewContainer: FrameLayout) {
        val isNeedBlockBottomTouches =
            featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_BOTTOM_SIZE)
        if (isNeedBlockBottomTouches) {
            if (cachedBlockBannerTouchesBottomSize != fAdsParams.blockBannerTouchesBottomSize) {
                cachedBlockBannerTouchesBottomSize = fAdsParams.blockBannerTouchesBottomSize
                removeBottomBlockedZone(parentViewContainer)
                bottomBlockedZoneView = addBlockedBannerZoneOnSide(
                    parentViewContainer = parentViewContainer,
                    layoutParams = createLayoutParamsForBottomTopSides(
                        parentViewContainer.context,
                        fAdsParams.blockBannerTouchesBottomSize,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    ),
                    sideName = KEY_BLOCKED_ZONE_BOTTOM
                )
            }
        } else {
            cachedBlockBannerTouchesBottomSize = 0
            removeBottomBlockedZone(parentViewContainer)
        }
    }

    internal fun removeBottomBlockedZone(parentViewContainer: FrameLayout) {
        bottomBlockedZoneView?.let {
            parentViewContainer.removeView(it)
        }
        bottomBlockedZoneView = null
    }

    /**
     * Same flow for the left side; Gravity.START places it on the leading edge, which is the right
     * edge under a right-to-left layout direction.
     */
    internal fun tuneLeftBlockedZone(parentViewContainer: FrameLayout) {
        val isNeedBlockLeftTouches =
            featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_LEFT_SIZE)
        if (isNeedBlockLeftTouches) {
            if (cachedBlockBannerTouchesLeftSize != fAdsParams.blockBannerTouchesLeftSize) {
                cachedBlockBannerTouchesLeftSize = fAdsParams.blockBannerTouchesLeftSize
                removeLeftBlockedZone(parentViewContainer)
                leftBlockedZoneView = addBlockedBannerZoneOnSide(
                    parentViewContainer = parentViewContainer,
                    layoutParams = createLayoutParamsForLateralSides(
                        parentViewContainer.context,
                        fAdsParams.blockBannerTouchesLeftSize,
                        Gravity.START or Gravity.CENTER_VERTICAL
                    ),
                    sideName = KEY_BLOCKED_ZONE_LEFT
                )
            }
        } else {
            cachedBlockBannerTouchesLeftSize = 0
            removeLeftBlockedZone(parentViewContainer)
        }
    }

    internal fun removeLeftBlockedZone(parentViewContainer: FrameLayout) {
        leftBlockedZoneView?.let {
            parentViewContainer.removeView(it)
        }
        leftBlockedZoneView = null
    }

    /**
     * Same flow for the right side, pinned with Gravity.END to the trailing edge.
     */
    internal fun tuneRightBlockedZone(parentViewContainer: FrameLayout) {
        val isNeedBlockRightTouches =
            featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_RIGHT_SIZE)
        if (isNeedBlockRightTouches) {
            if (cachedBlockBannerTouchesRightSize != fAdsParams.blockBannerTouchesRightSize) {
                cachedBlockBannerTouchesRightSize = fAdsParams.blockBannerTouchesRightSize
                removeRightBlockedZone(parentViewContainer)
                rightBlockedZoneView = addBlockedBannerZoneOnSide(
                    parentViewContainer = parentViewContainer,
                    layoutParams = createLayoutParamsForLateralSides(
                        parentViewContainer.context,
                        fAdsParams.blockBannerTouchesRightSize,
                        Gravity.END or Gravity.CENTER_VERTICAL
                    ),
                    sideName = KEY_BLOCKED_ZONE_RIGHT
                )
            }
        } else {
            cachedBlockBannerTouchesRightSize = 0
            removeRightBlockedZone(parentViewContainer)
        }
    }

    internal fun removeRightBlockedZone(parentViewContainer: FrameLayout) {
        rightBlockedZoneView?.let {
            parentViewContainer.removeView(it)
        }
        rightBlockedZoneView = null
    }

    /**
     * Tells whether a child view's tag names one of the four overlays, so an overlay can be told
     * apart from other children. A null tag becomes the string "null" and matches none, giving
     * false; case is ignored, so "FADS_TOP" matches.
     */
    fun checkIsTagContainsBlockedZone(childViewTag: Any?): Boolean {
        val tagStringValue = childViewTag.toString()
        return tagStringValue.equals(KEY_BLOCKED_ZONE_LEFT, ignoreCase = true) ||
                tagStringValue.equals(KEY_BLOCKED_ZONE_RIGHT, ignoreCase = true) ||
                tagStringValue.equals(KEY_BLOCKED_ZONE_TOP, ignoreCase = true) ||
                tagStringValue.equals(KEY_BLOCKED_ZONE_BOTTOM, ignoreCase = true)
    }

    /**
     * Caches are zeroed before the views are removed so the next enable call treats every side as
     * changed and rebuilds each flagged overlay. A null container leaves caches and views
     * untouched.
     */
    fun disableBannerProtectionToAvoidMisClicks(parentViewContainer: FrameLayout?) {
        trySafety {
            parentViewContainer?.let {
                cachedBlockBannerTouchesTopSize = 0
                cachedBlockBannerTouchesBottomSize = 0
                cachedBlockBannerTouchesRightSize = 0
                cachedBlockBannerTouchesLeftSize = 0
                removeTopBlockedZone(it)
                removeBottomBlockedZone(it)
                removeRightBlockedZone(it)
                removeLeftBlockedZone(it)
            }
        }
    }

    /**
     * Tunes sides in the order top, right, bottom, left. With all four flags on, changed sizes and
     * a container holding one child C, the children end as C, left, bottom, right, top, because
     * each overlay is inserted at index 1.
     */
    fun enableBannerProtectionToAvoidMisClicks(parentViewContainer: FrameLayout?) {
        trySafety {
            parentViewContainer?.let {
                tuneTopBlockedZone(it)
                tuneRightBlockedZone(it)
                tuneBottomBlockedZone(it)
                tuneLeftBlockedZone(it)
            }
        }
    }

    /**
     * Drops the four view references without detaching the views from any container and without
     * touching the cached sizes, so a later tune call with unchanged sizes adds nothing.
     */
    fun onDestroy() {
        rightBlockedZoneView = null
        leftBlockedZoneView = null
        topBlockedZoneView = null
        bottomBlockedZoneView = null
    }
}
