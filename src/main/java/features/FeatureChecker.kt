package features

/**
 * Answers, per feature, whether the config turns it on (ConfigFeatureChecker reads FAdsParams).
 */
interface FeatureChecker {
    fun isEnabled(feature: Feature): Boolean
}
