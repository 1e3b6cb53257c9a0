/*
 * Enumerates the ad SDK feature flags, each carrying a numeric id and a default-enabled value that
 * it exposes through the FeatureFlag interface.
 */
package com.almedex.admobmediation.featureprovider

enum class AdsFeatureFlag(
    private val featureId: Int,
    private val defaultEnabled: Boolean = true
) : FeatureFlag {
    /**
     * Ids run 1 to 16 with no repeats. Every entry passes its default explicitly, so the
     * constructor's default of true is never used, and only five entries default to enabled.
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
    IS_EVENT_TIMEOUT_INIT(16, true)
    ;

    override val id: Int
        get() = featureId

    override val isDefaultEnabled: Boolean
        get() = defaultEnabled
}
