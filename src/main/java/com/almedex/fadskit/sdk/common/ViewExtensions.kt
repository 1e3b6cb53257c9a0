/*
 * Adds view helpers for edge-to-edge layouts and for visibility. addSystemBottomPadding builds on
 * doOnApplyWindowInsets, which records padding once and installs an insets listener. It then calls
 * requestApplyInsetsWhenAttached so the listener fires even when the view is not yet in a window.
 * The remaining helpers are one-line checks and setters for visibility and child count.
 */
package com.almedex.fadskit.sdk.common

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages

/**
 * Padding is computed from the bottom value recorded when this is called, not the current one, so
 * repeated dispatches don't pile up. An initial 16px with a 48px bar gives 64, and a later 0px bar
 * gives 16 again. Only the bottom changes; the listener sits on the receiver while the padding
 * goes to targetView. Below Lollipop nothing happens, and any throwable is logged with a fixed
 * message.
 */
fun View.addSystemBottomPadding(targetView: View = this) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val targetInitialPadding = recordInitialPaddingForView(targetView)
            doOnApplyWindowInsets { view, insets, initialPadding ->
                targetView.setPadding(
                    targetView.paddingLeft,
                    targetView.paddingTop,
                    targetView.paddingRight,
                    targetInitialPadding.bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                )

                // The returned insets are built fresh, holding only the system-bar type with its
                // bottom set to 0. What this listener returns therefore no longer carries the
                // bottom inset it turned into padding.
                return@doOnApplyWindowInsets WindowInsetsCompat.Builder()
                    .setInsets(
                        WindowInsetsCompat.Type.systemBars(),
                        Insets.of(
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                            0
                        )
                    )
                    .build()
            }
        }
    } catch (t: Throwable) {
        LogManager.log(LogMessages.WINDOWS_INSET_ERROR.text)
    }
}

/**
 * The padding snapshot is taken once, here, and handed unchanged to every call of block. Setting
 * this listener replaces any insets listener set earlier on the view.
 */
@Throws(Exception::class)
fun View.doOnApplyWindowInsets(block: (View, WindowInsetsCompat, Rect) -> WindowInsetsCompat) {
    val initialPadding = recordInitialPaddingForView(this)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        block(v, insets, initialPadding)
    }
    requestApplyInsetsWhenAttached()
}

@Throws(Exception::class)
fun View.requestApplyInsetsWhenAttached() {
    // On API levels below KITKAT_WATCH, an attached view gets no request at all.
    if (isAttachedToWindow) {
        // We're already attached, just request as normal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            requestApplyInsets()
        }
    } else {
        // We're not attached to the hierarchy, add a listener to
        // request when we are
        try {
            // The listener removes itself on the first attach, so insets are requested once, and
            // later detach/attach cycles add no further requests from here.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                @RequiresApi(Build.VERSION_CODES.KITKAT_WATCH)
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    v.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        } catch (t: Throwable) {
            LogManager.log(LogMessages.WINDOWS_APPLY_INSET_ERROR.text)
        }
    }
}

private fun recordInitialPaddingForView(view: View) = Rect(
    view.paddingLeft, view.paddingTop,
    view.paddingRight, view.paddingBottom
)

val View.isVisible: Boolean get() = visibility == View.VISIBLE
/**
 * Each property tests a single exact state, so isInvisible is false for a GONE view and isGone is
 * false for an INVISIBLE one.
 */
val View.isInvisible: Boolean get() = visibility == View.INVISIBLE
val View.isGone: Boolean get() = visibility == View.GONE

val ViewGroup.isNotEmptyChild: Boolean
    get() = childCount != 0

val ViewGroup.isEmptyChild: Boolean
    get() = childCount == 0

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
