/*
 * Declares one yes/no query that reports whether a given feature is turned on.
 */
package features

interface FAdsFeatureChecker {
    fun isEnabled(feature: FAdsFeature): Boolean
}
