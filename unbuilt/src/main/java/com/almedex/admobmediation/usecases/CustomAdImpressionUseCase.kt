/*
 * Reports a custom_ad_impression event to the listener for an impression, but only while the
 * MEDIATION_CUSTOM_AD_IMPRESSION flag is on and the day count from the injected DayCounter is at
 * most seven. The impression data is mapped to a parameter map and given the mediation tag before
 * it is sent, and the whole step runs inside runSafely.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsLogLevel
import com.almedex.admobmediation.ImpressionData
import com.almedex.admobmediation.ImpressionDataMapper
import com.almedex.admobmediation.addMediationTag
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag
import com.almedex.admobmediation.featureprovider.FeatureProvider
import com.almedex.admobmediation.runSafely

private const val THRESHOLD_DAYS = 7L

internal class CustomAdImpressionUseCase(
    private val fAdsCountDaysFromInstallUseCase: DayCounter
) : ImpressionHandler {

    private fun getThresholdDays() = THRESHOLD_DAYS

    override fun handleImpression(
        impressionData: ImpressionData,
        listener: FAdsAdmobMediationListener?,
        featureFlagProvider: FeatureProvider
    ) {
        runSafely {
            if (featureFlagProvider.isEnabled(AdsFeatureFlag.MEDIATION_CUSTOM_AD_IMPRESSION)
                && isWithinThresholdDays(fAdsCountDaysFromInstallUseCase.days)
            ) {
                val params = ImpressionDataMapper.instance.toParamMap(impressionData)
                addMediationTag(params)
                listener?.FAdsEvent(
                    "custom_ad_impression",
                    params,
                    FAdsLogLevel.DEFAULT.level
                )
            }
        }
    }

    /**
     * The bound is inclusive: a count of 7 still reports, while 8 does not.
     */
    private fun isWithinThresholdDays(days: Int) = days <= getThresholdDays()
}
