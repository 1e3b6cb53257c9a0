/*
 * Contract for emitting a custom ad impression event from ad identifiers, with the listener and
 * flag provider passed in on each call.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider

interface FAdsCustomAdImpressionUseCase {
    fun invoke(
        adUnitId: String?,
        networkName: String?,
        networkAdUnitId: String?,
        creativeId: String?,
        adFormat: String?,
        listener: FAdsApplovinMaxListener?,
        featureFlagProvider: FeatureFlagProvider
    )
}
