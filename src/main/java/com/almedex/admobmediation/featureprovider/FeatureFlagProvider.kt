package com.almedex.admobmediation.featureprovider

/**
 * Both queries accept any Feature, not only FeatureFlags entries.
 */
interface FeatureFlagProvider {

    /**
     * Returns whether the given feature is enabled.
     * Unknown features are reported as disabled.
     */
    fun isFeatureEnabled(feature: Feature): Boolean

    /**
     * Returns whether the provider knows the given feature.
     */
    fun hasFeature(feature: Feature): Boolean
}
