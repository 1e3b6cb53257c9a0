/*
 * Holds a banner's width and height, both defaulting to zero.
 */
package com.almedex.fadskit.sdk.banner

data class FadsBannerSize(val bannerWidth: Int = 0, val bannerHeight: Int = 0)
