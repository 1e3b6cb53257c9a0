/*
 * Pairs a side name string with a float padding value for one blocked-zone line.
 */
package com.almedex.applovinmax.banner.presentation

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerBlockedZonePadding(
    val paddingSide: String,
    val padding: Float
)
