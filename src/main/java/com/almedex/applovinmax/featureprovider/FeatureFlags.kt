/*
 * Enumerates boolean feature switches, each pairing an explicit integer key with a default value,
 * both exposed by overriding the Feature interface. Because keys are set by hand rather than taken
 * from ordinal, reordering or inserting entries changes each entry's ordinal but never its key.
 * Nothing here checks that keys are unique, so a new entry must choose a key that no other entry
 * already uses.
 */
package com.almedex.applovinmax.featureprovider

/**
 * The constructor's defaultValue falls back to true, but every entry below passes it explicitly. A
 * new entry that omits it would therefore default to true, not to the false most entries use.
 */
enum class FeatureFlags(override val key: Int, override val defaultValue: Boolean = true) : Feature {
    /**
     * Only eight entries default to true: keys 1, 2, 3, 4, 7, 26, 31 and 60. Every other entry
     * defaults to false.
     */
    SHOULD_INVOKE_REWARD_FALLBACK(key = 1, defaultValue = true),
    MEDIATION_SEQUENTIAL_CACHING_BANNER(key = 2, defaultValue = true),
    MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL(key = 3, defaultValue = true),
    MEDIATION_SEQUENTIAL_CACHING_REWARDED(key = 4, defaultValue = true),
    MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER(key = 5, defaultValue = false),
    MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG(key = 6, defaultValue = false),
    MEDIATION_CUSTOM_AD_IMPRESSION(key = 7, defaultValue = true),
    MEDIATION_POST_BID_BANNER(key = 8, defaultValue = false),
    MEDIATION_POST_BID_INTERSTITIAL(key = 9, defaultValue = false),
    MEDIATION_POST_BID_REWARDED(key = 10, defaultValue = false),
    SEGMENTATION_BY_ADUNIT_BANNER(key = 11, defaultValue = false),
    SEGMENTATION_BY_ADUNIT_INTERSTITIAL(key = 12, defaultValue = false),
    SEGMENTATION_BY_ADUNIT_REWARDED(key = 13, defaultValue = false),
    DELAY_START_AFTER_INITIALIZATION_BANNER(key = 14, defaultValue = false),
    DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL(key = 15, defaultValue = false),
    DELAY_START_AFTER_INITIALIZATION_REWARDED(key = 16, defaultValue = false),
    INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY(key = 17, defaultValue = false),
    INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW(key = 18, defaultValue = false),
    REWARDED_TEST_OPTION_FAIL_TO_PLAY(key = 19, defaultValue = false),
    REWARDED_TEST_OPTION_FAIL_TO_SHOW(key = 20, defaultValue = false),
    INTERSTITIAL_EXTRA_WF(key = 21, defaultValue = false),
    INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START(key = 22, defaultValue = false),
    REWARDED_EXTRA_WF(key = 23, defaultValue = false),
    REWARDED_EXTRA_WF_IS_LAUNCH_ON_START(key = 24, defaultValue = false),
    INTERSTITIAL_FAST_WF(key = 25, defaultValue = false),
    /**
     * Key 26 defaults to true, while the two later sequential caching entries, keys 27 and 28,
     * default to false.
     */
    MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST(key = 26, defaultValue = true),
    MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA(key = 27, defaultValue = false),
    MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA(key = 28, defaultValue = false),
    CHECK_CONNECTION_BEFORE_WF_START(key = 29, defaultValue = false),
    IS_IMMEDIATELY_EVENTS(key = 30, defaultValue = false),
    MAPPING_NETWORKS(key = 31, defaultValue = true),
    /**
     * Keys jump from 31 to 35 here, so no entry in this enum uses 32, 33 or 34. Keys then run
     * without gaps from 35 up to 72.
     */
    BLOCK_BANNER_TOUCH_RIGHT_SIZE(key = 35, defaultValue = false),
    BLOCK_BANNER_TOUCH_LEFT_SIZE(key = 36, defaultValue = false),
    BLOCK_BANNER_TOUCH_TOP_SIZE(key = 37, defaultValue = false),
    BLOCK_BANNER_TOUCH_BOTTOM_SIZE(key = 38, defaultValue = false),
    BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS(key = 39, defaultValue = false),
    BLOCK_BANNER_TOUCH_SIZE(key = 40, defaultValue = false),
    BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK(key = 41, defaultValue = false),
    BLOCK_BANNER_TOUCH_BY_ZONE(key = 42, defaultValue = false),
    BANNER_SINGLE_VIEW_AUTO_REFRESH(key = 43, defaultValue = false),
    BANNER_SINGLE_VIEW_TIMER_REFRESH(key = 44, defaultValue = false),
    BANNER_TWO_VIEWS_TIMER_REFRESH(key = 45, defaultValue = false),
    BANNER_IS_DISABLED_AUTO_RETRIES(key = 46, defaultValue = false),
    IS_CLICK_RESUME_TIME_HANDLER(key = 47, defaultValue = false),
    BANNER_EXTRA_WF(key = 48, defaultValue = false),
    IS_EVENT_REVENUE_PAID_BANNER(key = 49, defaultValue = false),
    IS_EVENT_REVENUE_PAID_INTERSTITIAL(key = 50, defaultValue = false),
    IS_EVENT_REVENUE_PAID_REWARDED(key = 51, defaultValue = false),
    IS_EVENT_BANNER_EXPANDED(key = 52, defaultValue = false),
    IS_MANUAL_EXPIRATION_INTERSTITIAL(key = 53, defaultValue = false),
    IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA(key = 54, defaultValue = false),
    IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST(key = 55, defaultValue = false),
    IS_MANUAL_EXPIRATION_REWARDED(key = 56, defaultValue = false),
    IS_MANUAL_EXPIRATION_REWARDED_EXTRA(key = 57, defaultValue = false),
    IS_EVENT_REQUEST_STARTED(key = 58, defaultValue = false),
    IS_INTERSTITIAL_REPORTING_THRESHOLD(key = 59, defaultValue = false),
    /**
     * Defaults to true, unlike IS_IMMEDIATELY_EVENTS at key 30, which defaults to false.
     */
    IS_IMMEDIATELY_ADJUST_EVENTS(key = 60, defaultValue = true),
    IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF(key = 61, defaultValue = false),
    IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF(key = 62, defaultValue = false),
    IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF(key = 63, defaultValue = false),
    IS_EVENT_EXPIRED_AD(key = 64, defaultValue = false),
    IS_INTERSTITIAL_FLOOR_OPTIMIZATION(key = 65, defaultValue = false),
    IS_EXPIRED_CHANGE_SHOW_EVENT(key = 66, defaultValue = false),
    IS_CLICK_TREATMENT_FOR_BANNER(key = 67, defaultValue = false),
    IS_APP_HARBR_BANNER(key = 68, defaultValue = false),
    IS_APP_HARBR_INTERSTITIAL(key = 69, defaultValue = false),
    IS_APP_HARBR_REWARDED(key = 70, defaultValue = false),
    IS_APP_HARBR(key = 71, defaultValue = false),
    /**
     * Key 72 is the highest in use, so the next unused key after the last entry is 73.
     */
    IS_SHOW_INTER_REWARDED_ON_FAIL(key = 72, defaultValue = false),
}
