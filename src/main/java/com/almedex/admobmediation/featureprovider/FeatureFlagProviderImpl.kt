/*
 * Answers feature-flag queries by reading the FAdsParams passed in at construction. Each call
 * reads the fields afresh and caches nothing. Most flags map to a single Boolean field. A few are
 * derived from nullable lists, numeric settings or several BidMachine fields together. hasFeature
 * does not use this mapping.
 */
package com.almedex.admobmediation.featureprovider

import android.annotation.SuppressLint
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.isNotBlankOrNotEmpty
import com.almedex.admobmediation.isPositiveValueOrZero

internal class FeatureFlagProviderImpl internal constructor(
    private val fAdsParams: FAdsParams
) : FeatureFlagProvider {

    @SuppressLint("VisibleForTests")
    @Synchronized
    override fun isFeatureEnabled(feature: Feature): Boolean {
        // The else branch returns false, not feature.defaultValue. So a Feature missing from this
        // list, including one outside FeatureFlags, reads as disabled whatever its default.
        return when (feature) {
            FeatureFlags.SHOULD_INVOKE_REWARD_FALLBACK -> fAdsParams.isShouldRewardFallback
            FeatureFlags.SHOULD_DISABLE_CONSENT_INIT_SDK -> fAdsParams.isShouldDisableConsentInitSDK
            FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> fAdsParams.isFAdsEnableAdaptiveBanner
            FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> fAdsParams.isFAdsEnableAdaptiveBannerByClient
            FeatureFlags.MEDIATION_CUSTOM_AD_IMPRESSION -> fAdsParams.isCustomAdImpressionEnabled
            FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> fAdsParams.isInterstitialTestOptionFailToPlayEnabled
            FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> fAdsParams.isInterstitialTestOptionFailToShowEnabled
            FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_PLAY -> fAdsParams.isRewardedTestOptionFailToPlayEnabled
            FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW -> fAdsParams.isRewardedTestOptionFailToShowEnabled
            FeatureFlags.IS_IMMEDIATELY_EVENTS -> fAdsParams.isImmediatelyEvents
            FeatureFlags.MAPPING_NETWORKS -> fAdsParams.isMappingNetworkNames
            // A null list and an empty list both give false; one holder or more gives true.
            FeatureFlags.BLOCK_BANNER_TOUCH_BY_ZONE -> fAdsParams.fAdsBannerBlockedZonesHolders?.isNotEmpty() ?: false
            FeatureFlags.IS_CLICK_RESUME_TIME_HANDLER -> fAdsParams.isClickResumeTimeHandler
            // These two flags come from numeric settings checked with isPositiveValueOrZero, not
            // from stored Booleans.
            FeatureFlags.IS_INTERSTITIAL_REPORTING_THRESHOLD -> fAdsParams.interstitialReportingThreshold.isPositiveValueOrZero()
            FeatureFlags.IS_CUSTOM_TIMEOUT_INIT -> fAdsParams.customTimeoutInitTime.isPositiveValueOrZero()
            FeatureFlags.IS_EVENT_TIMEOUT_INIT -> fAdsParams.isEventTimeoutInit
            // Needs at least one format enabled and a sourceId that passes isNotBlankOrNotEmpty.
            // Example: with isBannerEnable true and a failing sourceId, this returns false, yet
            // IS_BID_MACHINE_BANNER_ENABLE below still returns true, because the per-format flags
            // skip the sourceId check.
            FeatureFlags.IS_BID_MACHINE_ENABLE -> {
                (fAdsParams.fadsBidMachineParams.isBannerEnable
                        || fAdsParams.fadsBidMachineParams.isInterstitialEnable
                        || fAdsParams.fadsBidMachineParams.isRewardedEnable)
                        && isNotBlankOrNotEmpty(fAdsParams.fadsBidMachineParams.sourceId)
            }
            FeatureFlags.IS_BID_MACHINE_BANNER_ENABLE -> fAdsParams.fadsBidMachineParams.isBannerEnable
            FeatureFlags.IS_BID_MACHINE_INTERSTITIAL_ENABLE -> fAdsParams.fadsBidMachineParams.isInterstitialEnable
            FeatureFlags.IS_BID_MACHINE_REWARDED_ENABLE -> fAdsParams.fadsBidMachineParams.isRewardedEnable
            FeatureFlags.IS_IMMEDIATELY_ADJUST_EVENTS -> fAdsParams.isImmediatelyAdjustEvents
            FeatureFlags.IS_AD_INSPECTOR_ENABLED -> {
                fAdsParams.listTestDevicesIDs?.isNotEmpty() ?: false
            }
            else -> false
        }
    }

    override fun hasFeature(feature: Feature): Boolean {
        return false
    }
}
