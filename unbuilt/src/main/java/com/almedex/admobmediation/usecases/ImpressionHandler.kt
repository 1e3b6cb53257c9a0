/*
 * Contract for reacting to one ad impression, given its data, an optional listener and the feature
 * flag provider.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.ImpressionData
import com.almedex.admobmediation.featureprovider.FeatureProvider

interface ImpressionHandler {
    fun handleImpression(
        impressionData: ImpressionData,
        listener: FAdsAdmobMediationListener?,
        featureFlagProvider: FeatureProvider
    )
}
