/*
 * Contract for reporting a custom ad impression from impression data, with the listener and
 * feature flag source passed in each call.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.ImpressionDataAdmob
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider

interface FAdsCustomAdImpressionUseCase {
    operator fun invoke(
        impressionData: ImpressionDataAdmob,
        listener: FAdsAdmobMediationListener?,
        featureFlagProvider: FeatureFlagProvider
    )
}
