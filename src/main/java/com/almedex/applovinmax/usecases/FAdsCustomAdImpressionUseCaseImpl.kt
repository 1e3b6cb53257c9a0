/*
 * Sends a custom_ad_impression event for an ad's identifiers while the
 * MEDIATION_CUSTOM_AD_IMPRESSION flag is on and the stored day count is at most 7. The map from
 * FAdsImpressionManager is passed to FAdsUtils.setMediationVersionV3 before it reaches the
 * listener.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsImpressionManager
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.trySafety

internal class FAdsCustomAdImpressionUseCaseImpl(
    private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase
) : FAdsCustomAdImpressionUseCase {

    override fun invoke(
        adUnitId: String?,
        networkName: String?,
        networkAdUnitId: String?,
        creativeId: String?,
        adFormat: String?,
        listener: FAdsApplovinMaxListener?,
        featureFlagProvider: FeatureFlagProvider
    ) {
        trySafety {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_CUSTOM_AD_IMPRESSION)
                && checkNeedSendEvent(fAdsCountDaysFromInstallUseCase.days)
            ) {
                val params = FAdsImpressionManager.fetchMapFromImpressionData(
                    adUnitId,
                    networkName,
                    networkAdUnitId,
                    creativeId,
                    adFormat
                )
                FAdsUtils.setMediationVersionV3(params)
                listener?.FAdsEvent(
                    "custom_ad_impression",
                    params,
                    EventLevel.DEFAULT.level()
                )
            }
        }
    }

    /**
     * The Int is compared with the Long limit; 7 sends, 8 does not, and the unset count -1 also
     * sends.
     */
    internal fun checkNeedSendEvent(countDays: Int): Boolean {
        return countDays <= getMaxTimeAllowed()
    }

    private fun getMaxTimeAllowed(): Long {
        return 7
    }
}
