/*
 * Defines the fixed set of ad feature flags, each pairing an integer key with a built-in on/off
 * default. Entries implement FeatureEntry, so callers can pass any of them to a FeatureChecker and
 * read getKey or isEnabled without knowing the concrete enum. DefaultFeatureProvider works out the
 * runtime answer for each entry from FAdsParams.
 */
package com.lanbezo.admobmediation.featureprovider

/**
 * defaultEnabled falls back to true when omitted, but every entry below passes it explicitly.
 * keyValue runs from 1 to 41 with 3 absent, and no key appears twice.
 */
internal enum class AdsFeature (private val keyValue : Int, private val defaultEnabled: Boolean = true) : FeatureEntry {
    SHOULD_INVOKE_REWARD_FALLBACK(1, true),
    SHOULD_DISABLE_CONSENT_INIT_SDK(2, false),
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
    BANNER_SINGLE_VIEW_AUTO_REFRESH(23, false),
    BANNER_SINGLE_VIEW_TIMER_REFRESH(24, false),
    BANNER_TWO_VIEWS_TIMER_REFRESH(25, false),
    INTERSTITIAL_ADMOB_PRELOADING(26, false),
    REWARDED_ADMOB_PRELOADING(27, false),
    ADS_EDGE_TO_EDGE_SUPPORT(28, true),
    IS_BANNER_DYN_SHOW_TIME(29, false),
    BANNER_CACHED_EVENT_SEND(30, true),
    BANNER_REQUEST_EVENT_SEND(31, true),
    AD_CONTENT_TARGET_URL(32, true),
    BLOCK_BANNER_TOUCH_RIGHT_SIZE(33, false),
    BLOCK_BANNER_TOUCH_LEFT_SIZE(34, false),
    BLOCK_BANNER_TOUCH_TOP_SIZE(35, false),
    BLOCK_BANNER_TOUCH_BOTTOM_SIZE(36, false),
    BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS(37, false),
    BLOCK_BANNER_TOUCH_SIZE(38, false),
    BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK(39, false),
    BANNER_IMPRESSION_EVENT_SKIP(40, true),
    BANNER_IGNORE_CLIENT_WIDTH(41, false);

    /**
     * Reports only the constant given at declaration, so it never reflects runtime configuration.
     */
    override fun isEnabled(): Boolean = defaultEnabled

    override fun getKey(): Int = keyValue
}
