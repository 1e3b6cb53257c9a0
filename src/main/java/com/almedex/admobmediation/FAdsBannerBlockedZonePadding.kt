/*
 * One blocked-zone edge: the side it counts from and its offset in pixels.
 */
package com.almedex.admobmediation

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerBlockedZonePadding(val paddingSide: String,
                                        val padding: Float)
