/*
 * Holds the parsed banner manual-delay settings: two flags, global precache and show times, and
 * optional per-network entries.
 */
package com.lanbezo.admobmediation.banner

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
data class FAdsBannerManualDelaysModel(
    val isOn: Boolean,
    val isDoubleViews: Boolean,
    val globalTimeForPrecache: Long,
    val globalTimeToShow: Long,
    val listOfFAdsBannerTimeToShowByNetworks: List<FAdsBannerTimeToShowByNetworksModel>?
)
