/*
 * Groups an identity side string and a list of network names with four paddings, two named for
 * horizontal lines and two for vertical ones, each an FAdsBannerBlockedZonePadding.
 */
package com.almedex.applovinmax.banner.presentation

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerBlockedZonesHolder(
    val identitySide: String,
    val networksList: ArrayList<String>,
    val horz1Line: FAdsBannerBlockedZonePadding,
    val horz2Line: FAdsBannerBlockedZonePadding,
    val vert1Line: FAdsBannerBlockedZonePadding,
    val vert2Line: FAdsBannerBlockedZonePadding
)
