/*
 * Holds one zone line: a side name and a float padding.
 */
package com.lanbezo.admobmediation

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerBlockedZonePadding(val paddingSide: String, val padding: Float)
