/*
 * Holds the string constants for ad analytics: event names, parameter keys and parameter values
 * covering request, cache, failure, impression, click, show and close steps for interstitial,
 * rewarded and banner ads, plus initialization, consent, assert, app-exit and config-version data.
 * Nothing here computes anything, so any edit changes only the text of a name, key or value. Most
 * constants carry the package-private VisibleForTesting marker, while a smaller group of keys and
 * values stays unmarked.
 */
package com.almedex.fadscontroler

import androidx.annotation.VisibleForTesting

/**
 * the constant events for analytics.
 */
const val AD_POST_BID_STATE = "dalvavel_state"
/**
 * Same stem as AD_POST_BID_STATE with _error appended.
 */
const val AD_POST_BID_STATE_ERROR = "dalvavel_error"

/**
 * This one is a parameter key, while the six constants after it are values that can sit under that
 * key.
 */
const val AD_INTERSTITIAL_TYPE_TYPE = "type"
const val AD_INTERSTITIAL_TYPE_CACHED = "cached"
const val AD_INTERSTITIAL_TYPE_FAILED = "failed"
const val AD_INTERSTITIAL_TYPE_CLOSED = "closed"
const val AD_INTERSTITIAL_TYPE_EXPIRED = "expired"
const val AD_INTERSTITIAL_TYPE_TIMEOUT = "timeout"
const val AD_INTERSTITIAL_TYPE_FAILTOPLAY = "failtoplay"
const val AD_INTERSTITIAL_TYPE_FAILTOSHOW = "failtoshow"

/**
 * A single underscore, not a word prefix.
 */
const val AD_CONCATINATION_PREFIX = "_"
/**
 * Shares the dalvavel stem with AD_POST_BID_STATE but lacks the camelCase Extra segment, so it is
 * not part of the interstitialExtra family below.
 */
const val AD_INTERSTITIAL_DALVAVEL_REQUEST = "ad_interstitial_dalvavel_request"
/**
 * Extends AD_VALUE_BANNER_BLOCKED_ZONE_CLICK with _rects, and the next constant extends it with
 * _side. Both extensions are unmarked even though the base value is package-private.
 */
const val AD_VALUE_BANNER_BLOCKED_ZONE_CLICK_RECTS = "block_banner_touch_rects"
const val AD_KEY_BANNER_BLOCKED_ZONE_CLICK_SIDE = "block_banner_touch_side"
/**
 * Plain lowercase word, unlike the snake_case prefixes of the keys around it.
 */
const val AD_KEY_BANNER_BLOCKED_ZONE_CLICK_IDENTITY = "identity"
/**
 * Lint's VisibleForTesting check flags any use of this constant, and of every constant marked the
 * same way, from production code outside com.almedex.fadscontroler. Tests may still use them. The
 * unmarked constants in this file are open to any caller.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_PREFIX_EVENT_IMMEDIATELY = "immediately_"
/**
 * Upper case and ending in an underscore, unlike the lowercase prefix above, and left unmarked.
 */
const val AD_MAX_PREFIX = "MAX_"

/**
 * The Extra family puts a camelCase segment between underscores, so ad_interstitialExtra_request
 * and ad_interstitial_request stay distinct strings. Interstitial Extra has ten events.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_REQUEST = "ad_interstitialExtra_request"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_ADUNIT_CHANGED = "ad_interstitialExtra_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_CACHED = "ad_interstitialExtra_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_FAILED = "ad_interstitialExtra_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_IMPRESSION = "ad_interstitialExtra_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_CLICKED = "ad_interstitialExtra_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_FAILTOSHOW = "ad_interstitialExtra_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_SHOW = "ad_interstitialExtra_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_CLOSE = "ad_interstitialExtra_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_EXTRA_FAILTOPLAY = "ad_interstitialExtra_failtoplay"
/**
 * Rewarded Extra has twelve events: the ten interstitial suffixes plus shouldreward and
 * shouldreward_fallback.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_REQUEST = "ad_rewardedExtra_request"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_ADUNIT_CHANGED = "ad_rewardedExtra_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_CACHED = "ad_rewardedExtra_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_FAILED = "ad_rewardedExtra_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_IMPRESSION = "ad_rewardedExtra_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_CLICKED = "ad_rewardedExtra_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_FAILTOSHOW = "ad_rewardedExtra_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_SHOW = "ad_rewardedExtra_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_CLOSE = "ad_rewardedExtra_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_FAILTOPLAY = "ad_rewardedExtra_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_SHOULD_REWARD = "ad_rewardedExtra_shouldreward"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_EXTRA_SHOULD_REWARD_FALLBACK = "ad_rewardedExtra_shouldreward_fallback"
/**
 * The plain interstitial family has the same ten suffixes as its Extra counterpart, in a different
 * order: show comes before close, and both precede failtoshow.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_REQUEST = "ad_interstitial_request"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_ADUNIT_CHANGED = "ad_interstitial_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_CACHED = "ad_interstitial_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_FAILED = "ad_interstitial_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_IMPRESSION = "ad_interstitial_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_CLICKED = "ad_interstitial_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_SHOW = "ad_interstitial_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_CLOSE = "ad_interstitial_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_FAILTOSHOW = "ad_interstitial_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INTERSTITIAL_FAILTOPLAY = "ad_interstitial_failtoplay"
/**
 * Each plain rewarded name is "ad_" + AD_TYPE_REWARDED + "_" + suffix; for example, request gives
 * ad_rewarded_request.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_REQUEST = "ad_rewarded_request"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_ADUNIT_CHANGED = "ad_rewarded_adunit_changed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_CACHED = "ad_rewarded_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_FAILED = "ad_rewarded_failed"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_IMPRESSION = "ad_rewarded_impression"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_CLICKED = "ad_rewarded_click"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_FAILTOSHOW = "ad_rewarded_failtoshow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_SHOW = "ad_rewarded_show"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_CLOSE = "ad_rewarded_close"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_FAILTOPLAY = "ad_rewarded_failtoplay"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_SHOULD_REWARD = "ad_rewarded_shouldreward"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_REWARDED_SHOULD_REWARD_FALLBACK = "ad_rewarded_shouldreward_fallback"

/**
 * The key and the fixed message below form one error pair.
 */
const val KEY_CHILD_EVENT_ERROR = "error"
const val VALUE_CHILD_EVENT_ERROR = "error parsing revenue value"

/**
 * Unmarked, so code outside the package may use it.
 */
const val KEY_EVENT_ADS_ERROR = "ads_error"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_CONSENT_STATE = "consent_state"

const val KEY_EVENT_APP_ASSERT = "app_assert"

/**
 * Marked package-private, unlike the app_assert name above it.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_EVENT_AD_ASSERT = "ad_assert"

/**
 * Same text, type, as AD_INTERSTITIAL_TYPE_TYPE, so both keys are the same string.
 */
const val KEY_EVENT_AD_ASSERT_ERROR_TYPE = "type"

/**
 * Banner events stop at request, cached, failed, impression and click, with no show or close name.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_BANNER_REQUEST = "ad_banner_request"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_BANNER_CACHED = "ad_banner_cached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_BANNER_FAILED = "ad_banner_failed"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_BANNER_IMPRESSION = "ad_banner_impression"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_BANNER_CLICK = "ad_banner_click"
/**
 * The base text extended by the rects and side constants near the top.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_VALUE_BANNER_BLOCKED_ZONE_CLICK = "block_banner_touch"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_USER_VALUE_2 = "ad_user_value_2"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_VALUE_AD_INITIALIZING = "ad_initializing"

/**
 * Pairs with ad_initializing above, one value for the start of initialization and one for its end.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_INITIALIZED = "ad_initialized"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_AB_GROUP_NAME = "ab_group_name"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_MEDIATION = "mediation"
/**
 * Holds event, the same text as AD_KEY_EVENT below, so two names carry one key string.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_EVENT_DATA = "event"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_CONFIG_ID = "config_id"
/**
 * The app-exit keys and values use camelCase, unlike the snake_case of the rest of the file.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_APP_EXIT_REASON_DESCRIPTION = "reasonDescription"
/**
 * The description value given as none.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_VALUE_APP_EXIT_REASON_DESCRIPTION_NONE = "none"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_APP_EXIT_REASON_CODE = "reasonCode"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_VALUE_APP_EXIT_REASON_DATA = "appExitReasonData"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_EVENT = "event"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_SDK_DATA = "ad_sdk_data"

// Config versions
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_PREFIX_V_VERSION = "v"
/**
 * Equals AD_KEY_PREFIX_V_VERSION followed by 3, so it reads as a prefixed version.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_VALUE_DEFAULT_VERSION = "v3"
/**
 * Lowercase ad type that appears as the middle segment of the plain interstitial event names, as
 * in ad_interstitial_show.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_TYPE_INTERSTITIAL = "interstitial"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_TYPE_REWARDED = "rewarded"

/**
 * PascalCase test-mode names, unlike the snake_case analytics strings.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val QA_TEST_MODE_FAIL_TO_SHOW = "TestFailToShow"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val QA_TEST_MODE_FAIL_TO_PLAY = "TestFailToPlay"
