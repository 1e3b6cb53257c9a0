/*
 * Lets callers check whether a feature exists and whether it is enabled.
 */
package com.almedex.applovinmax.featureprovider

interface FeatureFlagProvider {
    fun hasFeature(feature: Feature): Boolean

    fun isFeatureEnabled(feature: Feature): Boolean
}
