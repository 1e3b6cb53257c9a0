package com.yandex.mobile.ads.banner

import android.content.Context
import com.yandex.mobile.ads.impl.ae
import com.yandex.mobile.ads.impl.ge
import com.yandex.mobile.ads.impl.q21
import kotlin.jvm.JvmStatic

/**
 * Class with utility functions for creating [BannerAdSize] instances.
 */
object l_2 {

    /**
     * @return instance of [BannerAdSize] for the given width.
     *
     * @param context current context.
     * @param width the banner's width.
     */
    @JvmStatic
    fun a(context: Context, width: Int): BannerAdSize {
        // A missing config, or a size type that resolves to nothing, falls back to ge.CONSTANT.
        val adConfig = q21.b().a(context)
        val adSizeType = ge.a_2.a(adConfig?.e()) ?: ge.CONSTANT
        val selector = ae.a(adSizeType)

        // the height depends on the configured ad size type
        val adHeightDIP = selector.a(context, width)

        // The width is passed through unchanged; only the height comes from the selector.
        return BannerAdSize(width, adHeightDIP)
    }
}
