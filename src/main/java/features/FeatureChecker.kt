package features

/**
 * Tells whether a feature is on for the loaded config (ConfigFeatureChecker).
 */
interface FeatureChecker {
    fun isEnabled(feature: Feature): Boolean
}
