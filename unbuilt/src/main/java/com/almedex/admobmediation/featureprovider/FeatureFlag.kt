package com.almedex.admobmediation.featureprovider

/**
 * The id must be unique across flags; isDefaultEnabled is only a default, and a FeatureProvider
 * gives the live value.
 */
interface FeatureFlag {
    /**
     * Feature flag unique id
     */
    val id: Int

    /**
     * Should the feature be enabled by default
     */
    val isDefaultEnabled: Boolean
}
