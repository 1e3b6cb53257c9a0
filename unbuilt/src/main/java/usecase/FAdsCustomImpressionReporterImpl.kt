/*
 * Sends a custom_ad_impression event only when the MEDIATION_CUSTOM_AD_IMPRESSION flag is on and
 * the shared count is at most 7. The params are built from the ad and error fields, then given the
 * mediation tag. The whole body runs inside runSafely.
 */
package usecase

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsCustomImpressionParams
import com.almedex.applovinmax.FAdsEventPriority
import com.almedex.applovinmax.addMediationTag
import com.almedex.applovinmax.runSafely
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider

internal class FAdsCustomImpressionReporterImpl(private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase) : FAdsCustomImpressionReporter {

    override fun reportCustomImpression(adUnitId: String?, format: String?, errorFormat: String?, errorCode: String?, network: String?, listener: FAdsApplovinMaxListener?, featureFlagProvider: FAdsFeatureFlagProvider) {
        runSafely {
            when {
                featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_CUSTOM_AD_IMPRESSION) -> {
                    // Read at call time. With FAdsCountDaysFromInstallUseCaseImpl, a count that
                    // was never set stays at -1 and still passes the check.
                    val days = fAdsCountDaysFromInstallUseCase.count
                    when {
                        isWithinMaxDays(days) -> {
                            val params = FAdsCustomImpressionParams.create(adUnitId, format, errorFormat, errorCode, network)
                            params.addMediationTag()
                            // No event is sent when listener is null.
                            listener?.FAdsEvent("custom_ad_impression", params, FAdsEventPriority.DEFAULT.value)
                        }
                    }
                }
            }
        }
    }

    private fun maxDays(): Long = 7L

    /**
     * The limit includes 7: a count of 7 reports, 8 does not.
     */
    private fun isWithinMaxDays(days: Int): Boolean = days <= maxDays()
}
