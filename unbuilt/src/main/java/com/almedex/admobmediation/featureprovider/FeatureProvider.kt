package com.almedex.admobmediation.featureprovider

/**
 * A source of flag values; isOverridden reports whether this provider changes a flag.
 */
interface FeatureProvider {
    /**
     * Check feature flag is enabled
     */
    fun isEnabled(feature: FeatureFlag): Boolean

    /**
     * Does received flag overridden by some of feature provider implementation
     */
    fun isOverridden(feature: FeatureFlag) : Boolean
}
