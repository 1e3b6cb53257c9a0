/*
 * Holds the string constants for ad analytics: event names shaped as ad_<format>_<stage> for
 * rewarded, interstitial and banner ads, parallel rewardedExtra and interstitialExtra names, and
 * parameter keys, values and ad type labels. Every entry is a const val, so Kotlin copies the
 * literal into each reader at compile time. Changing a value changes the recorded string
 * everywhere after a rebuild. Most entries carry VisibleForTesting with PACKAGE_PRIVATE, which
 * lets lint flag non-test reads from outside this package while tests can still reach them.
 */
package com.almedex.applovinmax

import androidx.annotation.VisibleForTesting

/**
 * Ends in an underscore, so placing it before an event name such as ad_rewarded_request gives
 * immediately_ad_rewarded_request rather than running the words together.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_PREFIX_EVENT_IMMEDIATELY = "immediately_"
/**
 * Has no VisibleForTesting mark, so lint puts no package limit on it within the module. It also
 * ends in an underscore, so MAX_ before ad_banner_click gives MAX_ad_banner_click.
 */
internal const val AD_MAX_PREFIX = "MAX_"

//region internal shared ad event names
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_IMPRESSION = "ad_rewarded_impression"
/**
 * A separate string from ad_rewarded_impression, so anything matching on exact names treats the
 * two as different events.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_IMPRESSION_V2 = "ad_rewarded_impression_v2"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_REQUEST = "ad_rewarded_request"
/**
 * Extra names put the format in camelCase inside the snake_case pattern, matching
 * AD_TYPE_REWARDED_EXTRA. For example, ad_rewardedExtra_request is the extra counterpart of
 * ad_rewarded_request, and matching is case-sensitive.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_REQUEST = "ad_rewardedExtra_request"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_CACHED = "ad_rewarded_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_CACHED = "ad_rewardedExtra_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_SHOW = "ad_rewarded_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_SHOW = "ad_rewardedExtra_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_SHOULD_REWARD = "ad_rewarded_shouldreward"
/**
 * Appends _fallback to the shouldreward name, so the two strings share a prefix and a prefix match
 * on ad_rewarded_shouldreward catches both.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_SHOULD_REWARD_FALLBACK = "ad_rewarded_shouldreward_fallback"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_SHOULD_REWARD = "ad_rewardedExtra_shouldreward"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_SHOULD_REWARD_FALLBACK = "ad_rewardedExtra_shouldreward_fallback"
/**
 * The constant says CLICKED but the value ends in _click, as the interstitial and banner click
 * names do, so searches of recorded data must use the value.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_CLICKED = "ad_rewarded_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_CLICKED = "ad_rewardedExtra_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_CLOSE = "ad_rewarded_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_CLOSE = "ad_rewardedExtra_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_FAILTOPLAY = "ad_rewarded_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_FAILTOPLAY = "ad_rewardedExtra_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_FAILTOSHOW = "ad_rewarded_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_FAILTOSHOW = "ad_rewardedExtra_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_FAILED = "ad_rewardedExtra_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_FAILED = "ad_rewarded_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_ADUNIT_CHANGED = "ad_rewarded_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_REWARDED_EXTRA_ADUNIT_CHANGED = "ad_rewardedExtra_adunit_changed"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_REQUEST = "ad_interstitial_request"
/**
 * Has no VisibleForTesting mark, unlike its neighbours. Its value shares the dalvavel word with
 * AD_POST_BID_STATE and AD_POST_BID_STATE_ERROR.
 */
internal const val AD_INTERSTITIAL_DALVAVEL_REQUEST = "ad_interstitial_dalvavel_request"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_REQUEST = "ad_interstitialExtra_request"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_IMPRESSION = "ad_interstitial_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_IMPRESSION_V2 = "ad_interstitial_impression_v2"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_IMPRESSION = "ad_interstitialExtra_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_FAILED = "ad_interstitial_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_FAILED = "ad_interstitialExtra_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_SHOW = "ad_interstitialExtra_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_SHOW = "ad_interstitial_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_FAILTOSHOW = "ad_interstitial_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_FAILTOSHOW = "ad_interstitialExtra_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_FAILTOPLAY = "ad_interstitial_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_FAILTOPLAY = "ad_interstitialExtra_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_CACHED = "ad_interstitial_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_CACHED = "ad_interstitialExtra_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_CLOSE = "ad_interstitial_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_CLOSE = "ad_interstitialExtra_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_CLICKED = "ad_interstitial_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_CLICKED = "ad_interstitialExtra_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_ADUNIT_CHANGED = "ad_interstitial_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_ADUNIT_CHANGED = "ad_interstitialExtra_adunit_changed"

/**
 * Short lowercase state words with no ad_ start. failtoshow and failtoplay equal the suffixes of
 * the matching interstitial event names, so ad_interstitial_ plus failtoshow gives
 * ad_interstitial_failtoshow.
 */
internal const val AD_INTERSTITIAL_TYPE_TIMEOUT = "timeout"
internal const val AD_INTERSTITIAL_TYPE_FAILED = "failed"
internal const val AD_INTERSTITIAL_TYPE_CACHED = "cached"
internal const val AD_INTERSTITIAL_TYPE_CLOSED = "closed"
internal const val AD_INTERSTITIAL_TYPE_EXPIRED = "expired"
internal const val AD_INTERSTITIAL_TYPE_FAILTOSHOW = "failtoshow"
internal const val AD_INTERSTITIAL_TYPE_FAILTOPLAY = "failtoplay"
/**
 * Holds type, the same text as KEY_EVENT_AD_ASSERT_ERROR_TYPE below. The two are equal in value,
 * but editing one does not change the other.
 */
internal const val AD_INTERSTITIAL_TYPE_TYPE = "type"

/**
 * The banner group has only impression, request, cached, click and failed names, with no show,
 * close or extra variants.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_BANNER_IMPRESSION = "ad_banner_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_BANNER_REQUEST = "ad_banner_request"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_BANNER_CACHED = "ad_banner_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_BANNER_CLICK = "ad_banner_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_BANNER_FAILED = "ad_banner_failed"

/**
 * This and ad_sdk_data below have no format part, so they follow ad_<stage> rather than
 * ad_<format>_<stage>.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_INITIALIZED = "ad_initialized"

internal const val AD_SDK_DATA = "ad_sdk_data"

/**
 * Ad type labels in camelCase. The rewardedExtra and interstitialExtra labels match the format
 * part of the extra event names, while interstitialFast and interstitialFloor have no event names
 * in this set.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_TYPE_REWARDED = "rewarded"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_TYPE_REWARDED_EXTRA = "rewardedExtra"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_TYPE_INTERSTITIAL = "interstitial"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_TYPE_INTERSTITIAL_FAST = "interstitialFast"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_TYPE_INTERSTITIAL_FLOOR = "interstitialFloor"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_TYPE_INTERSTITIAL_EXTRA = "interstitialExtra"
/**
 * Named as keys, identity and block_banner_touch_side go with the two VALUE constants below. Of
 * these four, only block_banner_touch carries the VisibleForTesting mark.
 */
internal const val AD_KEY_BANNER_BLOCKED_ZONE_CLICK_IDENTITY = "identity"
internal const val AD_KEY_BANNER_BLOCKED_ZONE_CLICK_SIDE = "block_banner_touch_side"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_VALUE_BANNER_BLOCKED_ZONE_CLICK = "block_banner_touch"
internal const val AD_VALUE_BANNER_BLOCKED_ZONE_CLICK_RECTS = "block_banner_touch_rects"
/**
 * The constant names say POST_BID while the strings say dalvavel, so code that reads recorded data
 * must use the strings.
 */
internal const val AD_POST_BID_STATE = "dalvavel_state"
internal const val AD_POST_BID_STATE_ERROR = "dalvavel_error"

/**
 * Unlike the snake_case names above, this group uses camelCase strings, so appExitReasonData,
 * reasonCode and reasonDescription must match with that exact casing.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_VALUE_APP_EXIT_REASON_DATA = "appExitReasonData"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_APP_EXIT_REASON_CODE = "reasonCode"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_APP_EXIT_REASON_DESCRIPTION = "reasonDescription"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_VALUE_APP_EXIT_REASON_DESCRIPTION_NONE = "none"

/**
 * These two are public rather than internal, so other modules can read them. Being const, each
 * reader keeps the copied literal until it is rebuilt. Their values are in PascalCase, unlike
 * every other string here.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val QA_TEST_MODE_FAIL_TO_PLAY = "TestFailToPlay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val QA_TEST_MODE_FAIL_TO_SHOW = "TestFailToShow"
/**
 * Holds only a single underscore. Joining AD_TYPE_REWARDED, this separator and show gives
 * rewarded_show, which lacks the ad_ start of the event names above.
 */
internal const val AD_CONCATINATION_PREFIX = "_"
//endregion

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val KEY_EVENT_AD_ASSERT = "ad_assert"
/**
 * ad_assert and app_assert differ by one word, and since both are plain String constants the
 * compiler cannot catch a swap between them.
 */
internal const val KEY_EVENT_AD_ASSERT_ERROR_TYPE = "type"
internal const val KEY_EVENT_APP_ASSERT = "app_assert"

/**
 * Fixed message text. Paired with the key error below, it gives the entry error = error parsing
 * revenue value.
 */
internal const val VALUE_CHILD_EVENT_ERROR = "error parsing revenue value"
internal const val KEY_CHILD_EVENT_ERROR = "error"

/**
 * Uses ads_ in the plural, unlike the ad_ start used elsewhere, and differs from the bare key
 * error above.
 */
internal const val KEY_EVENT_ADS_ERROR = "ads_error"
