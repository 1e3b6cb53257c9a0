/*
 * Carries the ad unit id for one CTV ad load request.
 */
package com.yandex.ads.ctv

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CtvAdRequestData(
    val adUnitId: String,
)
