/*
 * Enumerates the ad-related feature flags as FeatureSpec values, each pairing a numeric id with
 * the on/off state it reports as its default.
 */
package com.almedex.admobmediation.featureprovider

/**
 * defaultEnabled falls back to true when omitted, but every entry below passes it explicitly, so
 * that default parameter never applies.
 */
enum class AdsFeature(override val id: Int, private val defaultEnabled: Boolean = true) : FeatureSpec {

    /**
     * Ids run from 1 to 22 in declaration order with no gaps or repeats; keep any new id distinct
     * from these.
     */
    SHOULD_INVOKE_REWARD_FALLBACK(1, true),
    SHOULD_DISABLE_CONSENT_INIT_SDK(2, false),
    MEDIATION_CUSTOM_AD_IMPRESSION(3, true),
    MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG(4, false),
    MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER(5, false),
    INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY(6, false),
    INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW(7, false),
    REWARDED_TEST_OPTION_FAIL_TO_PLAY(8, false),
    REWARDED_TEST_OPTION_FAIL_TO_SHOW(9, false),
    IS_IMMEDIATELY_EVENTS(10, false),
    MAPPING_NETWORKS(11, true),
    BLOCK_BANNER_TOUCH_BY_ZONE(12, false),
    IS_CLICK_RESUME_TIME_HANDLER(13, false),
    IS_INTERSTITIAL_REPORTING_THRESHOLD(14, false),
    IS_CUSTOM_TIMEOUT_INIT(15, true),
    IS_EVENT_TIMEOUT_INIT(16, true),
    IS_BID_MACHINE_ENABLE(17, false),
    IS_BID_MACHINE_BANNER_ENABLE(18, false),
    IS_BID_MACHINE_INTERSTITIAL_ENABLE(19, false),
    IS_BID_MACHINE_REWARDED_ENABLE(20, false),
    IS_IMMEDIATELY_ADJUST_EVENTS(21, false),
    IS_AD_INSPECTOR_ENABLED(22, false),;

    /**
     * Exposes the private constructor flag through FeatureSpec; AdsFeatureProvider does not read
     * it and instead computes each flag from FAdsParams.
     */
    override fun isDefaultEnabled(): Boolean {
        return defaultEnabled
    }
}
