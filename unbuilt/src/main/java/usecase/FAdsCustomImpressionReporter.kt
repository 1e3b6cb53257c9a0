/*
 * Declares one reporting call that gets the listener and the flag provider as arguments each time
 * instead of keeping them.
 */
package usecase

import com.almedex.applovinmax.FAdsApplovinMaxListener
import featureflag.FAdsFeatureFlagProvider

internal interface FAdsCustomImpressionReporter {
    fun reportCustomImpression(adUnitId: String?, format: String?, errorFormat: String?, errorCode: String?, network: String?, listener: FAdsApplovinMaxListener?, featureFlagProvider: FAdsFeatureFlagProvider)
}
