/*
 * Defines the event names and parameter keys for ad analytics: banner, interstitial and rewarded
 * loading, showing, clicks, failures and impressions, plus Extra variants, app exit reasons, QA
 * test modes and error reports. Each one is a compile-time constant, so its value is inlined
 * wherever it is used, and changing a string changes what analytics receives. Most carry
 * VisibleForTesting(otherwise = PRIVATE), which lets lint flag any non-test use outside this file;
 * the unmarked ones can be used anywhere in the module.
 */
package com.almedex.admobmediation.events

import androidx.annotation.VisibleForTesting

/**
 * Banner names are split: request and cached are here, while failed, impression and click come
 * further down.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_BANNER_REQUEST = "ad_banner_request"

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_BANNER_CACHED = "ad_banner_cached"

/**
 * Rewarded names follow ad_rewarded_<stage>, but names and values do not always match:
 * AD_REWARDED_CLICKED sends ad_rewarded_click, and AD_REWARDED_SHOULD_REWARD sends
 * ad_rewarded_shouldreward with no underscore.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_ADUNIT_CHANGED = "ad_rewarded_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_REQUEST = "ad_rewarded_request"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_SHOULD_REWARD = "ad_rewarded_shouldreward"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_SHOULD_REWARD_FALLBACK = "ad_rewarded_shouldreward_fallback"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_CACHED = "ad_rewarded_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_SHOW = "ad_rewarded_show"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_CLICKED = "ad_rewarded_click"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_CLOSE = "ad_rewarded_close"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_FAILED = "ad_rewarded_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_FAILTOSHOW = "ad_rewarded_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_FAILTOPLAY = "ad_rewarded_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_IMPRESSION = "ad_rewarded_impression"
/**
 * A second impression name sits beside AD_REWARDED_IMPRESSION; the rewarded Extra group below has
 * no _v2 counterpart.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_IMPRESSION_V2 = "ad_rewarded_impression_v2"

/**
 * Extra variants put Extra in camel case inside the value, as in ad_rewardedExtra_request, so they
 * never collide with the plain rewarded names.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_ADUNIT_CHANGED = "ad_rewardedExtra_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_REQUEST = "ad_rewardedExtra_request"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_SHOULD_REWARD = "ad_rewardedExtra_shouldreward"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_SHOULD_REWARD_FALLBACK = "ad_rewardedExtra_shouldreward_fallback"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_CACHED = "ad_rewardedExtra_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_SHOW = "ad_rewardedExtra_show"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_CLICKED = "ad_rewardedExtra_click"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_CLOSE = "ad_rewardedExtra_close"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_FAILED = "ad_rewardedExtra_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_FAILTOSHOW = "ad_rewardedExtra_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_FAILTOPLAY = "ad_rewardedExtra_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_REWARDED_EXTRA_IMPRESSION = "ad_rewardedExtra_impression"

/**
 * Interstitial names mirror the rewarded set without the should-reward pair, and again CLICKED
 * maps to the value ad_interstitial_click.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_ADUNIT_CHANGED = "ad_interstitial_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_REQUEST = "ad_interstitial_request"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_CACHED = "ad_interstitial_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_SHOW = "ad_interstitial_show"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_CLICKED = "ad_interstitial_click"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_CLOSE = "ad_interstitial_close"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_FAILED = "ad_interstitial_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_FAILTOSHOW = "ad_interstitial_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_FAILTOPLAY = "ad_interstitial_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_IMPRESSION = "ad_interstitial_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_IMPRESSION_V2 = "ad_interstitial_impression_v2"

/**
 * The interstitialExtra set mirrors the interstitial set without the _v2 impression.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_ADUNIT_CHANGED = "ad_interstitialExtra_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_REQUEST = "ad_interstitialExtra_request"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_CACHED = "ad_interstitialExtra_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_SHOW = "ad_interstitialExtra_show"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_CLICKED = "ad_interstitialExtra_click"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_CLOSE = "ad_interstitialExtra_close"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_FAILED = "ad_interstitialExtra_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_FAILTOSHOW = "ad_interstitialExtra_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_FAILTOPLAY = "ad_interstitialExtra_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INTERSTITIAL_EXTRA_IMPRESSION = "ad_interstitialExtra_impression"

/**
 * Unlike the rewarded and interstitial groups, the banner click constant's name and value agree.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_BANNER_FAILED = "ad_banner_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_BANNER_IMPRESSION = "ad_banner_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_BANNER_CLICK = "ad_banner_click"

/**
 * Has no VisibleForTesting marker, so code outside this file can reference it without a lint
 * warning.
 */
internal const val AD_SDK_DATA = "ad_sdk_data"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_INITIALIZED = "ad_initialized"
/**
 * QA test-mode values use PascalCase, not the snake_case of the event names, so any string matched
 * against them needs that exact casing.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val QA_TEST_MODE_FAIL_TO_PLAY = "TestFailToPlay"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val QA_TEST_MODE_FAIL_TO_SHOW = "TestFailToShow"

/**
 * These are lowercase ad type labels, and banner has no label among them.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_TYPE_INTERSTITIAL = "interstitial"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_TYPE_REWARDED = "rewarded"

/**
 * These are keys, not event names; both are unmarked and so usable outside this file.
 */
internal const val AD_KEY_EVENT = "event"
internal const val AD_KEY_BANNER_BLOCKED_ZONE_CLICK_IDENTITY = "identity"

// App
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_KEY_APP_EXIT_REASON_CODE = "reasonCode"
/**
 * The exit-reason keys use camelCase (reasonCode, reasonDescription), unlike the snake_case event
 * names.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_KEY_APP_EXIT_REASON_DESCRIPTION = "reasonDescription"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_VALUE_APP_EXIT_REASON_DESCRIPTION_NONE = "none"
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_VALUE_APP_EXIT_REASON_DATA = "appExitReasonData"
internal const val AD_VALUE_NOT_READY_ADAPTER = "notReadyAdapter"

/**
 * This value is snake_case while the neighbouring values are camelCase, so each literal must be
 * copied exactly rather than built from a pattern.
 */
internal const val AD_VALUE_BANNER_BLOCKED_ZONE_CLICK_RECTS = "block_banner_touch_rects"

// time and immediately prefix events
internal const val AD_PREFIX_EVENT_TIME = "time_"
/**
 * Both prefixes end in an underscore, so joined to AD_BANNER_REQUEST this gives
 * immediately_ad_banner_request; only this prefix is restricted by VisibleForTesting.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val AD_PREFIX_EVENT_IMMEDIATELY = "immediately_"

/**
 * ad_assert is restricted to this file, while app_assert and ads_error below are not.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal const val KEY_EVENT_AD_ASSERT = "ad_assert"
internal const val KEY_EVENT_AD_ASSERT_ERROR_TYPE = "type"
internal const val KEY_EVENT_APP_ASSERT = "app_assert"
internal const val KEY_EVENT_ADS_ERROR = "ads_error"
/**
 * error is a child key whose paired value is a fixed message, so every revenue-parsing report
 * carries identical text.
 */
internal const val KEY_CHILD_EVENT_ERROR = "error"
internal const val VALUE_CHILD_EVENT_ERROR = "error parsing revenue value"
