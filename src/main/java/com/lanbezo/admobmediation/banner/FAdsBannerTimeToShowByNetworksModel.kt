/*
 * Data holder pairing a network name with nullable precache and show times.
 */
package com.lanbezo.admobmediation.banner

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerTimeToShowByNetworksModel(
    val network: String?,
    val timeForPrecache: Long?,
    val timeToShow: Long?
)
