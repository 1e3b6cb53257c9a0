/*
 * A FrameLayout that hosts banner content and decides, on each touch-down, whether the touch falls
 * inside a configured blocked zone. Blocked zones, the current network name, a blocked-click
 * callback, a coordinate tracker and a layout listener are all set from outside.
 * onInterceptTouchEvent and onLayout read them. Zone lines are resolved against the union of the
 * non-protected children, so the blocked areas move with layout. When the BLOCK_BANNER_TOUCH_SIZE
 * check returns true, views tagged fads_left, fads_right, fads_top or fads_bottom survive
 * removeAllViews, and new children are inserted at index 0 or 1.
 */
package com.lanbezo.admobmediation

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import f.BackgroundTimeTracker
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

class FAdsCustomBannerViewGroup : FrameLayout {

    private var contentLayoutListener: (() -> Unit)? = null
    private var blockedClickCallback: ((identityBannerSide: String) -> Unit)? = null
    private var lastContentRect: Rect? = null
    private var backgroundTimeTracker: BackgroundTimeTracker? = null
    /**
     * isClickBlocked iterates a snapshot, so edits to this list during a check do not disturb it;
     * the setter replaces the reference wholesale without copying it.
     */
    private var blockedZones = CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>()
    /**
     * While null, only zones whose list contains "all" match.
     */
    private var blockedNetwork: String? = null
    /**
     * Set only by the FeatureChecker constructor; with any other constructor it stays null, every
     * feature check compares false, and insertion and removal use plain FrameLayout behaviour.
     */
    private var featureFlagProvider: FeatureChecker? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, featureFlagProvider: FeatureChecker) : super(context) {
        this.featureFlagProvider = featureFlagProvider
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    private fun isValueInRange(value: Float, min: Float, max: Float): Boolean {
        return value in min..max
    }

    private fun isCoordinateInRange(value: Float, min: Float, max: Float): Boolean {
        return value in min..max
    }

    private fun removeUnprotectedViews() {
        // Collects the views first and removes them afterwards, because removing inside the index
        // loop would shift the later children.
        val viewsToRemove = (0 until childCount)
            .map { getChildAt(it) }
            .filterNot { isProtectedTag(it.tag) }

        viewsToRemove.forEach { removeView(it) }
    }

    /**
     * Only the single-argument addView is redirected here; the other addView overloads are not
     * overridden in this class.
     */
    override fun addView(child: View?) {
        runSafely {
            if (featureFlagProvider?.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_SIZE) == true) {
                // Children [A, L, R] plus a new C become [A, C, L, R], so every child after the
                // first stays later in drawing order than C.
                if (childCount >= 1) {
                    logIfDebug("FAdsCustomBannerViewGroup:  addView, case v1 protection pos.1")
                    super.addView(child, 1)
                } else {
                    logIfDebug("FAdsCustomBannerViewGroup:  addView, case v1 protection pos.0")
                    super.addView(child, 0)
                }

            } else {
                logIfDebug("FAdsCustomBannerViewGroup:  addView")
                super.addView(child)
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun getBannerContentRect(): Rect {
        // Falls back to the full measured size when no non-protected child has a positive size
        // yet.
        return computeBannerContentRect() ?: Rect(0, 0, measuredWidth, measuredHeight)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is examined; returning true takes over the whole gesture, so the
        // children never receive it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            backgroundTimeTracker?.trackCoordinates(ev.x, ev.y)
            // ev.x and ev.y are relative to this group, the same frame as the child bounds the
            // zones are built from.
            return isClickBlocked(ev.x, ev.y)
        }
        return false
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs after the children are placed, so the content rect reflects the new layout.
        notifyContentLayoutChanged()
    }

    override fun removeAllViews() {
        runSafely {
            if (featureFlagProvider?.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_SIZE) == true) {
                logIfDebug("FAdsCustomBannerViewGroup:  removeAllViews, case v1 protection")
                removeUnprotectedViews()
            } else {
                logIfDebug("FAdsCustomBannerViewGroup:  removeAllViews")
                super.removeAllViews()
            }
        }
    }

    override fun removeAllViewsInLayout() {
        runSafely {
            if (featureFlagProvider?.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_SIZE) == true) {
                logIfDebug("FAdsCustomBannerViewGroup:  removeAllViewsInLayout, case v1 protection")
                removeUnprotectedViews()
            } else {
                logIfDebug("FAdsCustomBannerViewGroup:  removeAllViewsInLayout")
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

    fun setUpBannerContentLayoutListener(listener: (() -> Unit)?) {
        // Clearing lastContentRect makes the next layout with content call the new listener even
        // if the bounds are unchanged.
        contentLayoutListener = listener
        lastContentRect = null
    }

    fun setUpBlockedNetwork(network: String) {
        blockedNetwork = network
    }

    fun setUpCallbackToDeterminateIfClickIsBlocked(callback: ((identityBannerSide: String) -> Unit)?) {
        blockedClickCallback = callback
    }

    fun setUpFAdsBackgroundTimeTrackingUseCase(fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker) {
        this.backgroundTimeTracker = fAdsBackgroundTimeTrackingUseCase
    }

    fun setUpListOfBlockedRectangleCoordinates(list: CopyOnWriteArrayList<FAdsBannerBlockedZonesHolder>?) {
        // Null clears the zones, so no click is blocked.
        blockedZones = list ?: CopyOnWriteArrayList()
    }

    private fun notifyContentLayoutChanged() {
        val currentRect = computeBannerContentRect() ?: return
        val previousRect = lastContentRect
        // Notifies only when the bounds differ from the last notified ones; repeated layouts of an
        // unchanged 320x50 banner call the listener once.
        if (previousRect != null && previousRect == currentRect) return

        // Keeps its own copy for the next comparison.
        lastContentRect = Rect(currentRect)
        contentLayoutListener?.invoke()
    }


    // Union of all laid-out, non-empty children except the protected side views.
    private fun computeBannerContentRect(): Rect? {
        // Stays null when no child qualifies, which callers treat as no content.
        var bounds: Rect? = null
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            if (isProtectedTag(child.tag)) continue
            // Skips children with zero size, such as ones not laid out yet.
            if (child.width <= 0 || child.height <= 0) continue

            val childRect = Rect(
                child.left,
                child.top,
                child.right,
                child.bottom
            )

            if (bounds == null) {
                bounds = Rect(childRect)
            } else {
                // Children at (0,0,320,50) and (0,50,320,100) union to (0,0,320,100).
                bounds.union(childRect)
            }
        }
        return bounds
    }

    private fun isClickBlocked(rawX: Float, rawY: Float): Boolean {
        // Without content there is nothing to resolve zones against, so the touch passes through.
        val banner = computeBannerContentRect() ?: return false

        if (blockedZones.isEmpty()) return false

        for (zone in blockedZones) {
            // A line on a named side is an offset from that edge of the content; otherwise it is absolute.
            val horz1 =
                if (zone.horz1Line.paddingSide.equals("right", true)) {
                    // With banner.right 320 and padding 40, the line sits at x 280; with side
                    // "left", banner.left 0 and padding 40, it sits at x 40.
                    banner.right - zone.horz1Line.padding
                } else if (zone.horz1Line.paddingSide.equals("left", true)) {
                    banner.left + zone.horz1Line.padding
                } else {
                    zone.horz1Line.padding
                }

            val horz2 =
                if (zone.horz2Line.paddingSide.equals("right", true)) {
                    banner.right - zone.horz2Line.padding
                } else if (zone.horz2Line.paddingSide.equals("left", true)) {
                    banner.left + zone.horz2Line.padding
                } else {
                    zone.horz2Line.padding
                }

            // Vertical lines resolve the same way against top and bottom; any other side value
            // uses the padding as an absolute coordinate.
            val vert1 =
                if (zone.vert1Line.paddingSide.equals("bottom", true)) {
                    banner.bottom - zone.vert1Line.padding
                } else if (zone.vert1Line.paddingSide.equals("top", true)) {
                    banner.top + zone.vert1Line.padding
                } else {
                    zone.vert1Line.padding
                }

            val vert2 =
                if (zone.vert2Line.paddingSide.equals("bottom", true)) {
                    banner.bottom - zone.vert2Line.padding
                } else if (zone.vert2Line.paddingSide.equals("top", true)) {
                    banner.top + zone.vert2Line.padding
                } else {
                    zone.vert2Line.padding
                }

            // Sorting each pair lets a zone give its lines in either order. The horz bounds are
            // tested against x and the vert bounds against y.
            val hTop = min(horz1, horz2)
            val hBottom = max(horz1, horz2)
            val vLeft = min(vert1, vert2)
            val vRight = max(vert1, vert2)

            // With a network set, a zone matches if it lists that network or "all"; network "x"
            // against ["y"] does not block. With no network, only "all" matches.
            val isBlockedNetwork = blockedNetwork?.let { network ->
                zone.networksList.contains(network) || zone.networksList.contains("all")
            } ?: zone.networksList.contains("all")

            // Both ranges are inclusive, so a touch exactly on a line is blocked. The first
            // matching zone wins, and its identitySide goes to the callback.
            if (isCoordinateInRange(rawX, hTop, hBottom) && isValueInRange(
                    rawY, vLeft, vRight
                ) && isBlockedNetwork
            ) {
                blockedClickCallback?.invoke(zone.identitySide)
                FAdsUtils.logValues(
                    "FAdsCustomBannerViewGroup: ",
                    "click is blocked %s %s",
                    rawX,
                    rawY
                )
                return true
            }

        }

        return false
    }

    // Side views tagged as fads_* are kept on removal and left out of the content bounds.
    private fun isProtectedTag(tag: Any?): Boolean {
        // A null tag becomes the string "null" and is never protected; the comparison ignores
        // case.
        val tagString = tag.toString()
        return tagString.equals("fads_left", ignoreCase = true) ||
                tagString.equals("fads_right", ignoreCase = true) ||
                tagString.equals("fads_top", ignoreCase = true) ||
                tagString.equals("fads_bottom", ignoreCase = true)
    }
}
