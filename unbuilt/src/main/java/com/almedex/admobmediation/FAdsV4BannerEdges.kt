/*
 * Defines string names for the banner edges top, left, bottom and right, plus "all", as
 * compile-time constants. The annotation lets lint flag uses outside tests that come from beyond
 * this package, though Kotlin itself still allows them. The log tag prefix is private to the
 * companion.
 */
package com.almedex.admobmediation

import androidx.annotation.VisibleForTesting

internal class FAdsV4BannerEdges {
    companion object {
        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        const val topEdge = "top"

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        const val leftEdge = "left"

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        const val bottomEdge = "bottom"

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        const val rightEdge = "right"

        @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
        const val allEdges = "all"

        private const val logTagPrefix = "FAdsCustomBannerViewGroup: "
    }
}
