/*
 * Holds one banner ad as a FrameLayout, together with its own state such as an id, a creative id,
 * a line item and an active flag. The view first fills its parent. setAdSize then swaps in fixed
 * layout params taken from a FadsBannerSize. setUpBannerLayerType picks either a hardware layer or
 * no layer, and any failure there does not escape.
 */
package com.almedex.fadskit.sdk.banner

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@SuppressLint("ViewConstructor")
class BannerView(
    context: Context,
) : FrameLayout(context) {
    val bannerId: AtomicInteger = AtomicInteger(-1) // Initialising banner id with negative value
    var creativeId: String? = null
    var networkModelLineItem: LineItemNetworksModel? = null
    var realRevenueFromNetwork: String? = null
    /**
     * The id and the active flag are atomic, so they can be read and changed from several threads
     * without extra locking.
     */
    val isActiveBanner: AtomicBoolean = AtomicBoolean(false)
    internal var bannerSize: FadsBannerSize? = null

    init {
        this.clipToPadding = false
        // These parent-filling params are only a default, and setAdSize replaces them with fixed
        // dimensions.
        this.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {

        super.onLayout(changed, left, top, right, bottom)
    }

    fun setAdSize(size: FadsBannerSize) {
        if (bannerSize != size) {
            bannerSize = size
        }
        // This runs even when the size is unchanged, so every call resets layoutParams to the
        // stored width and height.
        bannerSize?.let {
            layoutParams = LayoutParams(it.bannerWidth, it.bannerHeight)
        }
    }

    /**
     * [hardwareAcceleration] true if hardware acceleration for banner will be on, false otherwise
     */
    fun setUpBannerLayerType(
        hardwareAcceleration: Boolean
    ) {
        try {
            if (hardwareAcceleration) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                setLayerType(View.LAYER_TYPE_NONE, null)
            }
        } catch (e: Exception) {
            // A failing setLayerType call is only logged and is not rethrown to the caller.
            LogManager.log(LogMessages.BANNER_LAYER_TYPE.text, e.localizedMessage)
        }
    }

    interface FadsAdSizeInt {
        companion object {
            const val HEIGHT_250_INT = 250

            const val HEIGHT_90_INT = 90

            const val HEIGHT_50_INT = 50

            const val HEIGHT_280_INT = 280

            const val MATCH_VIEW_INT = LayoutParams.MATCH_PARENT
        }
    }
}
