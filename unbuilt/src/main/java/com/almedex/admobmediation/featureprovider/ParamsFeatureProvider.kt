/*
 * Answers feature-flag queries by reading values from the one FAdsParams instance given at
 * construction. isEnabled maps each AdsFeatureFlag to a single field or derived check on those
 * params, and isOverridden reports no overrides.
 */
package com.almedex.admobmediation.featureprovider

import android.annotation.SuppressLint
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.isNonNegative
import com.almedex.admobmediation.isValidTimeout

class ParamsFeatureProvider(params: FAdsParams) : FeatureProvider {
    private val params: FAdsParams = params

    /**
     * Synchronized on this provider, so concurrent isEnabled calls on one instance run one at a
     * time. The flag's own isDefaultEnabled is not read here: all sixteen AdsFeatureFlag entries
     * are answered from params, and any other FeatureFlag implementation falls to the else branch
     * and gets false.
     */
    @SuppressLint("VisibleForTests")
    @Synchronized
    override fun isEnabled(feature: FeatureFlag): Boolean {
        return when (feature) {
            AdsFeatureFlag.SHOULD_INVOKE_REWARD_FALLBACK -> params.shouldInvokeRewardFallback
            AdsFeatureFlag.SHOULD_DISABLE_CONSENT_INIT_SDK -> params.shouldDisableConsentInitSdk
            AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> params.mediationIsAdaptiveBannerFromConfig
            AdsFeatureFlag.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> params.mediationIsAdaptiveBannerFromUser
            AdsFeatureFlag.MEDIATION_CUSTOM_AD_IMPRESSION -> params.mediationCustomAdImpression
            AdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> params.interstitialTestOptionFailToPlay
            AdsFeatureFlag.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> params.interstitialTestOptionFailToShow
            AdsFeatureFlag.REWARDED_TEST_OPTION_FAIL_TO_PLAY -> params.rewardedTestOptionFailToPlay
            AdsFeatureFlag.REWARDED_TEST_OPTION_FAIL_TO_SHOW -> params.rewardedTestOptionFailToShow
            AdsFeatureFlag.IS_IMMEDIATELY_EVENTS -> params.isImmediatelyEvents
            AdsFeatureFlag.MAPPING_NETWORKS -> params.mappingNetworks
            // Enabled only when block zones are configured. A null list and an empty list both
            // give false.
            AdsFeatureFlag.BLOCK_BANNER_TOUCH_BY_ZONE -> {
                params.fAdsBannerBlockedZonesHolders?.isNotEmpty() ?: false
            }
            AdsFeatureFlag.IS_CLICK_RESUME_TIME_HANDLER -> params.isClickResumeTimeHandler
            // These two flags come from numeric params passed through isNonNegative and
            // isValidTimeout rather than from stored booleans, so they change with the number
            // itself.
            AdsFeatureFlag.IS_INTERSTITIAL_REPORTING_THRESHOLD -> params.interstitialReportingThreshold.isNonNegative()
            AdsFeatureFlag.IS_CUSTOM_TIMEOUT_INIT -> params.customTimeoutInit.isValidTimeout()
            AdsFeatureFlag.IS_EVENT_TIMEOUT_INIT -> params.isEventTimeoutInit
            else -> false
        }
    }

    /**
     * Returns false for every flag.
     */
    override fun isOverridden(feature: FeatureFlag): Boolean = false
}
