/*
 * Draws a round close button: an oval background with a centred icon, and calls onCloseClicked
 * when a touch ends on it. Each touch is first reported to SafeDK's touch tracking, then handled
 * by the view, which consumes every event. trackViews registers both the button and its icon with
 * the given tracker.
 */
package com.chartboost.sdk.impl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

import com.chartboost.sdk.R
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

internal class CloseButtonView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    private val densityProvider: DensityProvider = ContextDensityProvider(context),
    private val onCloseClicked: () -> Unit = {},
) : FrameLayout(context, attrs, defStyle) {

    companion object {
        /**
         * The literal is a Long in Kotlin because it exceeds Int range, so toInt gives the signed
         * Int that setColor expects.
         */
        internal val backgroundColor = 0xFF171C26.toInt()
    }

    // Built during property initialization, before init runs, so densityProvider is already set
    // and the icon exists when addView attaches it.
    private val closeIcon = createCloseIcon(context)

    init {
        background = createBackground()
        addView(closeIcon)
    }

    fun trackViews(viewTracker: ViewTracker, purpose: TrackingPurpose) {
        viewTracker.track(this, purpose)
        viewTracker.track(closeIcon, purpose)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_UP fires the callback, so one press and release triggers it once; returning
        // true for ACTION_DOWN is what lets the later UP event arrive here.
        if (event.action == MotionEvent.ACTION_UP) {
            onCloseClicked.invoke()
        }
        return true
    }

    // Reports the touch to SafeDK's brand-safety tracking before normal dispatch.
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        DetectTouchUtils.viewOnTouch("com.chartboost", this, me)
        return super.dispatchTouchEvent(me)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun createBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(backgroundColor)
        }
    }

    private fun createCloseIcon(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                densityProvider.toPx(28), densityProvider.toPx(28),
            ).apply {
                this.gravity = Gravity.CENTER
            }
            setImageResource(R.drawable.cb_close_icon)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }
}
