/*
 * Answers feature-flag queries for the AdsFeature entries by reading live values from FAdsParams
 * and its staticParams, so each call reflects the current configuration rather than the enum
 * defaults. Most flags map one-to-one to a params getter. A few are derived from whether a list is
 * present, from threshold or timeout checks, or from a mix of BidMachine settings. Overrides are
 * never reported.
 */
package com.almedex.admobmediation.featureprovider

import android.annotation.SuppressLint
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsValueChecks
import com.almedex.admobmediation.isNotBlankString

class AdsFeatureProvider(private val params: FAdsParams) : FeatureFlagProvider {
    /**
     * Synchronized on the provider instance, so concurrent lookups run one at a time while they
     * read params.
     */
    @Synchronized
    @SuppressLint("VisibleForTests")
    override fun isFeatureEnabled(feature: FeatureSpec): Boolean {
        // Starts false, so any FeatureSpec that is not one of these AdsFeature entries falls
        // through the when and reports disabled.
        var value = false
        when (feature) {
            AdsFeature.SHOULD_INVOKE_REWARD_FALLBACK -> value = params.shouldInvokeRewardFallback()
            AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK -> value = params.shouldDisableConsentInitSdk()
            AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> value = params.isAdaptiveBannerFromConfig()
            AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> value = params.isAdaptiveBannerFromUser()
            AdsFeature.MEDIATION_CUSTOM_AD_IMPRESSION -> value = params.isCustomAdImpression()
            AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> value = params.interstitialTestFailToPlay()
            AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> value = params.interstitialTestFailToShow()
            AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY -> value = params.rewardedTestFailToPlay()
            AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW -> value = params.rewardedTestFailToShow()
            AdsFeature.IS_IMMEDIATELY_EVENTS -> value = params.isImmediatelyEvents()
            AdsFeature.MAPPING_NETWORKS -> value = params.isMappingNetworks()
            AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE -> {
                // Enabled only when a zone list exists and has at least one element; null and
                // empty both give false.
                value = !params.bannerTouchBlockZones().isNullOrEmpty()
            }
            AdsFeature.IS_CLICK_RESUME_TIME_HANDLER -> {
                value = params.isClickResumeTimeHandler()
            }
            // Whether the raw threshold or timeout value counts as enabled is decided by
            // FAdsValueChecks, not here.
            AdsFeature.IS_INTERSTITIAL_REPORTING_THRESHOLD -> value =
                    FAdsValueChecks.isThresholdEnabled(params.interstitialReportingThreshold())
            AdsFeature.IS_CUSTOM_TIMEOUT_INIT -> value =
                    FAdsValueChecks.isTimeoutEnabled(params.customInitTimeout())
            AdsFeature.IS_EVENT_TIMEOUT_INIT -> {
                value = params.isEventTimeoutInit()
            }
            AdsFeature.IS_BID_MACHINE_ENABLE -> {
                // True when at least one ad format is switched on and the source id is not blank.
                // For example, banner on with an id set gives true, and all three formats on with
                // a blank id gives false.
                value = ((params.staticParams.isBidMachineBannerEnabled()
                        || params.staticParams.isBidMachineInterstitialEnabled()
                        || params.staticParams.isBidMachineRewardedEnabled())
                        && params.staticParams.bidMachineSourceId().isNotBlankString())
            }
            AdsFeature.IS_BID_MACHINE_BANNER_ENABLE -> {
                value = params.staticParams.isBidMachineBannerEnabled()
            }
            AdsFeature.IS_BID_MACHINE_INTERSTITIAL_ENABLE -> {
                value = params.staticParams.isBidMachineInterstitialEnabled()
            }
            AdsFeature.IS_BID_MACHINE_REWARDED_ENABLE -> {
                value = params.staticParams.isBidMachineRewardedEnabled()
            }
            AdsFeature.IS_IMMEDIATELY_ADJUST_EVENTS -> value =
                    params.isImmediatelyAdjustEvents()
            AdsFeature.IS_AD_INSPECTOR_ENABLED -> {
                // Same presence rule as the banner zones: a null or empty id list leaves the
                // inspector disabled.
                val zones = params.adInspectorIds()
                value = zones != null && zones.isNotEmpty()
            }
        }
        return value
    }

    /**
     * Always false, so callers treat every flag as coming from params rather than from an
     * override.
     */
    override fun isFeatureOverridden(feature: FeatureSpec): Boolean {
        return false
    }
}
