/*
 * Lists the feature flags the provider recognises, each with a fixed integer key and a default
 * state.
 */
package com.almedex.admobmediation.featureprovider

/**
 * defaultValue falls back to true when an entry omits it, but every entry here gives one. Keys run
 * from 1 to 22 with no repeats. The provider's when matches on the enum constant, so keys and
 * defaults do not affect its answers.
 */
internal enum class FeatureFlags(
    override val key: Int,
    override val defaultValue: Boolean = true
) : Feature {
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
    IS_IMMEDIATELY_ADJUST_EVENTS(21, true),
    IS_AD_INSPECTOR_ENABLED(22, false),
}
