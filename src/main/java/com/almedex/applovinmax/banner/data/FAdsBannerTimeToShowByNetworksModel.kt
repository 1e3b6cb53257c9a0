/*
 * One network's optional overrides for precache and show time.
 */
package com.almedex.applovinmax.banner.data

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerTimeToShowByNetworksModel(
    val network: String?,
    val timeForPrecache: Long?,
    val timeToShow: Long?
)
