/*
 * Defines the string constants this package uses as event parameter keys, fixed event values,
 * state labels and separators for ad events. They hold no logic, and as const vals their text is
 * inlined at each use. Most carry VisibleForTesting with package-private as the intended scope, so
 * lint flags their use from outside this package in non-test code; the unannotated ones get no
 * such check. Changing any string changes the key or value on every event built with it, so a
 * receiver that matches the old text will stop matching.
 */
package com.almedex.applovinmax

import androidx.annotation.VisibleForTesting

internal const val AD_EMPTY_STRING = ""

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_MEDIATION = "mediation"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WEBVIEW = "webview"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_CONNECTION = "connection"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_TYPE = "type"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ID = "id"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_AB_GROUP_NAME = "ab_group_name"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_USER_ID = "user_id"

/**
 * Differs from AD_KEY_USER_ID only in letter case; map and bundle lookups compare keys
 * case-sensitively, so the two are separate entries and neither can be read through the other.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_EVENT_USER_ID = "USER_ID"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_EVENT_ID = "EVENT_ID"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_NETWORK = "network"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_PLACEMENT = "placement"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ADUNIT = "adUnit"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ADUNIT_TARGET = "adUnit_target"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ERROR = "error"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ERROR_CODE_MEDIATION = "error_code_mediation"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ERROR_MEDIATION = "error_mediation"
internal const val AD_KEY_REWARDED_ON_FAIL_SHOW_INTER = "rewardedOnFailShow"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_SDK_VERSION = "sdk_version"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ERROR_CODE = "error_code"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_EVENT_DATA = "event"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_ORIGINAL_EVENT_DATA = "originalEvent"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_REVENUE = "revenue"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_PRECISION = "precision"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_DSP_NAME = "dsp_name"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_DSP_ID = "dsp_id"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_NETWORK_AD_UNIT = "networkAdUnit"
/**
 * AD_KEY_CREATIVE_ID_MAX maps to creative_id_ext, which is distinct from AD_KEY_CREATIVE_ID below,
 * so both ids can sit in one event without overwriting each other.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_CREATIVE_ID_MAX = "creative_id_ext"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_CREATIVE_ID = "creative_id"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TEST_NAME = "waterfallTestName"
/**
 * These two keys use the plural waterfalls, unlike waterfallTestName above; a receiver matching on
 * exact text must use the same spelling.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_REVENUES = "waterfallsRevenues"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_STATES = "waterfallsStates"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_BANNER_SIZE = "size"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_BANNER_ID = "id"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_BANNER_HEIGHT = "height"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_BANNER_WIDTH = "width"
/**
 * Waterfall state labels written with a leading capital; unlike most keys here they have no
 * VisibleForTesting annotation, so lint places no limit on where they are used.
 */
internal const val AD_KEY_BANNER_WATERFALL_STATES_WAITING_REQUEST = "WaitingRequest"
internal const val AD_KEY_BANNER_WATERFALL_STATES_WAITING_DISPLAY = "WaitingDisplay"
internal const val AD_KEY_BANNER_WATERFALL_STATES_WAITING_RESPONSE = "WaitingResponse"
internal const val AD_KEY_BANNER_WATERFALL_STATES_IDLE = "Idle"
internal const val AD_KEY_BANNER_WATERFALL_STATES_DISPLAYED = "Displayed"
internal const val AD_KEY_BANNER_WATERFALL_STATES_CACHING = "Caching"
internal const val AD_KEY_BANNER_WATERFALL_STATES_CACHED = "Cached"
internal const val AD_KEY_BANNER_WATERFALL_STATES_BIDDING = "Amazon"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL = "waterfall"
/**
 * Waterfall type values; the cached and not-cached variants add a suffix to main or fast, so code
 * comparing exact strings treats each as its own type.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TYPE_MAIN = "main"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TYPE_FAST = "fast"
internal const val AD_KEY_WATERFALL_TYPE_EXTRA = "extra"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TYPE_MAIN_CACHED = "mainCached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TYPE_FAST_CACHED = "fastCached"
/**
 * Skipped-placement values that tell a cold start from a hot start.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_PLACEMENT_COLD_START = "coldstart"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_PLACEMENT_HOT_START = "hotstart"
/**
 * Expired-and-reloaded values, one per ad format and waterfall type pair, each built as format,
 * type and ExpiredReloaded; none carries VisibleForTesting.
 */
internal const val AD_KEY_WF_REWARDED_EXTRA_EXPIRED = "rewardedExtraExpiredReloaded"
internal const val AD_KEY_WF_REWARDED_MAIN_EXPIRED = "rewardedMainExpiredReloaded"
internal const val AD_KEY_WF_INTERSTITIAL_EXTRA_EXPIRED = "interstitialExtraExpiredReloaded"
internal const val AD_KEY_WF_INTERSTITIAL_FAST_EXPIRED = "interstitialFastExpiredReloaded"
internal const val AD_KEY_WF_INTERSTITIAL_MAIN_EXPIRED = "interstitialMainExpiredReloaded"
/**
 * Skipped values in the same format-plus-type form, plus one banner entry; the constant names
 * mention no connection but the strings do not, so a receiver sees only format, type and Skipped.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_NO_CONNECTION_INTERSTITIAL_EXTRA = "interstitialExtraSkipped"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_NO_CONNECTION_INTERSTITIAL_FAST = "interstitialFastSkipped"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_NO_CONNECTION_INTERSTITIAL_MAIN = "interstitialMainSkipped"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_NO_CONNECTION_REWARDED_EXTRA = "rewardedExtraSkipped"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_NO_CONNECTION_REWARDED_MAIN = "rewardedMainSkipped"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WF_SKIPPED_NO_CONNECTION_BANNER = "bannerSkipped"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TYPE_MAIN_NOT_CACHED = "mainNotCached"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_WATERFALL_TYPE_FAST_NOT_CACHED = "fastNotCached"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_STATE = "state"
/**
 * Single-character separators; if a value being joined already contains the same character,
 * splitting the joined text later cuts that value apart.
 */
internal const val AD_SYMBOL_DIVIDER_SPLIT = "|"
internal const val AD_SYMBOL_DIVIDER_COLON = ":"
internal const val AD_SYMBOL_DIVIDER_EQUAL = "="
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_LINE_ITEM_LATENCY = "lineitem_latency"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_LINE_WATERFALL_LATENCY = "waterfall_latency"

/**
 * The two coordinate keys are separate entries, so one point takes two writes and two reads.
 */
internal const val AD_KEY_COORDINATE_X = "lastx"
internal const val AD_KEY_COORDINATE_Y = "lasty"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_TAG = "tag"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_HASH = "config_id"
/**
 * Duration keys whose ms_ prefix puts the unit in the key itself, so values stored under them are
 * in milliseconds.
 */
internal const val AD_KEY_MS_FROM_COORDINATES = "ms_from_coordinates"
internal const val AD_KEY_MS_AFTER_EXPANDED = "ms_after_expanded"
internal const val AD_KEY_MS_FROM_BACKGROUND = "ms_from_background"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_CONSENT_STATE = "consent_state"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_FLOOR_FROM = "floor_from"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_FLOOR_FROM_TARGET = "floor_from_target"

/**
 * A lowercase letter used as a separator; an uppercase X is a different character and would not
 * match in a case-sensitive split or join.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_SYMBOL_X_DIVIDER = "x"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_FLAGS = "flags"

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_KEY_UDGID = "udgid"

/**
 * Paid-revenue event names, one per ad format; these are values rather than keys, unlike the
 * AD_KEY_ constants.
 */
internal const val AD_VALUE_REVENUE_PAID_INTERSTITIAL = "revenue_paid_interstitial"
internal const val AD_VALUE_REVENUE_PAID_REWARDED = "revenue_paid_rewarded"
internal const val AD_VALUE_REVENUE_PAID_BANNER = "revenue_paid_banner"

/**
 * ok_downloaded and ok_cache share the ok_ prefix while part_downloaded does not, so a prefix test
 * on ok_ matches the first and third of these only.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_VALUE_DOWNLOADED = "ok_downloaded"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_VALUE_PART_DOWNLOADED = "part_downloaded"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AD_VALUE_CACHE = "ok_cache"

/**
 * Values for setup steps; none carries VisibleForTesting, so lint does not limit their use.
 */
internal const val AD_VALUE_ADJUST_TOKEN = "adjust_token"
internal const val AD_VALUE_MAX_REQUEST_STARTED = "max_request_started"
internal const val AD_VALUE_ADJUST_INITIALIZED = "adjust_initialized"

/**
 * Banner expand and collapse values; both start with banner_ followed by a camel-case word.
 */
internal const val AD_VALUE_BANNER_AD_COLLAPSED = "banner_adCollapsed"
internal const val AD_VALUE_BANNER_AD_EXPANDED = "banner_adExpanded"

/**
 * A prefix rather than a full key; a key exists only once text is appended to it.
 */
internal const val AD_PREFIX_EVENT_TIME = "time_"
