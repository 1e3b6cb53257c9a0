/*
 * Groups a side identifier, the network names a zone applies to, and four padding lines that bound
 * one touch-blocking rectangle.
 */
package com.lanbezo.admobmediation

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
