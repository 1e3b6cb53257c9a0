/*
 * One blocked banner rectangle: the identity reported on touch, the networks it covers, and four
 * edges; the horz lines give its x bounds, the vert lines its y bounds.
 */
package com.almedex.admobmediation

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerBlockedZonesHolder(val identitySide: String,
                                        val networksList: ArrayList<String>,
                                        val horz1Line: FAdsBannerBlockedZonePadding,
                                        val horz2Line: FAdsBannerBlockedZonePadding,
                                        val vert1Line: FAdsBannerBlockedZonePadding,
                                        val vert2Line: FAdsBannerBlockedZonePadding)
