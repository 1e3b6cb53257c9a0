/*
 * Turns an ad impression into a "custom_ad_impression" event. It does so only while
 * MEDIATION_CUSTOM_AD_IMPRESSION is on and the days-since-install count is at most
 * MAX_DAY_ALLOWED. The impression data is converted to a map, stamped with the mediation version,
 * and handed to the listener. The whole body runs inside trySafety.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsImpressionManager
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.ImpressionDataAdmob
import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.featureprovider.FeatureFlags
import com.almedex.admobmediation.trySafety

internal class FAdsCustomAdImpressionUseCaseImpl(private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase) :
    FAdsCustomAdImpressionUseCase {
    override fun invoke(
        impressionData: ImpressionDataAdmob,
        listener: FAdsAdmobMediationListener?,
        featureFlagProvider: FeatureFlagProvider
    ) {
        trySafety {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_CUSTOM_AD_IMPRESSION)) {
                // An unset count of -1 also passes, so events are sent before setDays is ever
                // called.
                if (checkNeedSendEvent(fAdsCountDaysFromInstallUseCase.getDays())) {
                    FAdsImpressionManager.fetchMapFromImpressionData(impressionData).let {
                        FAdsUtils.setMediationVersionV4(it)
                        listener?.FAdsEvent(
                            "custom_ad_impression",
                            it,
                            EventLevel.DEFAULT.level()
                        )
                    }
                }
            }
        }
    }

    /**
     * The limit is inclusive: day 7 passes and day 8 does not. The Int days value is compared
     * against a Long limit.
     */
    internal fun checkNeedSendEvent(days: Int): Boolean {
        return days <= getMaxTimeAllowed()
    }

    private fun getMaxTimeAllowed(): Long {
        return MAX_DAY_ALLOWED
    }
}
