/*
 * Fixed string names for events and their parameters, plus integer bit masks, all as top-level
 * constants in the keys package. Event names mostly follow ad_, then the format (banner,
 * interstitial or rewarded), then the event. The parameter keys after them are short lower-case
 * names. At runtime only the string values exist, so renaming a constant changes nothing, while
 * editing a string changes every place that compares or emits it. The mask constants are powers of
 * two, so they can be combined with or and tested with and.
 */
package com.almedex.fadskit.sdk.keys

/**
 * The constant name spells TIME_OUT, while the interstitial and rewarded ones spell TIMEOUT; all
 * three string values end in _timeout.
 */
const val KEY_AD_BANNER_REQUEST_TIME_OUT = "ad_banner_request_timeout"
const val KEY_AD_BANNER_REQUEST = "ad_banner_request"
const val KEY_AD_BANNER_CACHED = "ad_banner_cached"
const val KEY_AD_BANNER_IMPRESSION = "ad_banner_impression"
const val KEY_AD_BANNER_VIEW_CLICK = "ad_banner_viewclick"
const val KEY_AD_BANNER_DUMMY_CLICK = "ad_banner_dummyclick"
const val KEY_AD_BANNER_CLICK = "ad_banner_click"
const val KEY_AD_BANNER_MISS_CLICK = "ad_banner_missclick"
const val KEY_AD_BANNER_FAILED = "ad_banner_failed"
const val KEY_AD_BANNER_SKIP_CACHED = "ad_banner_skip_cached"

const val KEY_AD_INTERSTITIAL_REQUEST_TIMEOUT = "ad_interstitial_request_timeout"
const val KEY_AD_INTERSTITIAL_REQUEST = "ad_interstitial_request"
const val KEY_AD_INTERSTITIAL_CACHED = "ad_interstitial_cached"
const val KEY_AD_INTERSTITIAL_IMPRESSION = "ad_interstitial_impression"
const val KEY_AD_INTERSTITIAL_DUMMY_CLICK = "ad_interstitial_dummyclick"
const val KEY_AD_INTERSTITIAL_CLICK = "ad_interstitial_click"
const val KEY_AD_INTERSTITIAL_MISS_CLICK = "ad_interstitial_missclick"
const val KEY_AD_INTERSTITIAL_FAILED = "ad_interstitial_failed"
const val KEY_AD_INTERSTITIAL_SKIP_CACHED = "ad_interstitial_skip_cached"
const val KEY_AD_REWARDED_REQUEST_TIMEOUT = "ad_rewarded_request_timeout"
const val KEY_AD_REWARDED_REQUEST = "ad_rewarded_request"
const val KEY_AD_REWARDED_CACHED = "ad_rewarded_cached"
const val KEY_AD_REWARDED_IMPRESSION = "ad_rewarded_impression"
const val KEY_AD_REWARDED_CLICK = "ad_rewarded_click"
const val KEY_AD_REWARDED_FAILED = "ad_rewarded_failed"
const val KEY_AD_REWARDED_SKIP_CACHED = "ad_rewarded_skip_cached"
const val KEY_AD_REWARDED_SHOULD_REWARDED = "ad_rewarded_shouldreward"

const val KEY_AD_REWARDED_SHOW = "ad_rewarded_show"
const val KEY_AD_REWARDED_FAIL_TO_SHOW = "ad_rewarded_failtoshow"
/**
 * The value ends in didexpire, not expired, so any search or filter on the string has to use that
 * form.
 */
const val KEY_AD_REWARDED_EXPIRED = "ad_rewarded_didexpire"
const val KEY_AD_INTERSTITIAL_EXPIRED = "ad_interstitial_didexpire"
const val KEY_AD_INTERSTITIAL_SHOW = "ad_interstitial_show"
const val KEY_AD_INTERSTITIAL_FAIL_TO_SHOW = "ad_interstitial_failtoshow"
const val KEY_AD_INTERSTITIAL_FIX_WAIMP = "ad_interstitial_fix_waimp"
const val KEY_AD_INTERSTITIAL_WRONG_IMPRESSION = "ad_interstitial_wrong_impression"
/**
 * Unlike the other interstitial keys, this value has no ad_ prefix, so matching on
 * ad_interstitial_ will not include it.
 */
const val KEY_AD_INTERSTITIAL_DISMISSED = "interstitial_closed"
const val KEY_AD_REWARDED_FIX_WAIMP = "ad_rewarded_fix_waimp"
const val KEY_AD_REWARDED_WRONG_IMPRESSION = "ad_rewarded_wrong_impression"

const val KEY_WATERFALL_ID = "waterfall_id"
const val KEY_APP_ASSERT_ERROR = "error"
const val KEY_AD_ASSERT_SESSION = "ad_assert"
const val KEY_AD_SESSION = "ad_session"

const val KEY_CLIENT_USER_ID = "user_id"
/**
 * Bit 0, value 1.
 */
const val KEY_MASK_DEBUG = 1 shl 0
const val KEY_MASK_Default = 1 shl 1
/**
 * An alias of KEY_MASK_Default (value 2) rather than its own bit, so a mask cannot tell the two
 * apart.
 */
const val KEY_MASK_Firebase = KEY_MASK_Default
/**
 * 2 or 1 = 3, a mask with both the default and debug bits set.
 */
const val KEY_MASK_IMPORTANT = KEY_MASK_Firebase or KEY_MASK_DEBUG
/**
 * Bit 2, value 4, separate from the bits above.
 */
const val KEY_MASK_AdjustToken = 1 shl 2
const val KEY_AB_GROUP_NAME = "ab_group_name"
// Initialized
const val KEY_AD_INITIALIZED = "ad_initialized"
const val KEY_AD_INITIALIZED_STATE = "state"
const val KEY_AD_FADS_ERROR_ACTIVITY = "fads_error_activity_null"
// Init state
const val KEY_STATE_ERROR_CODE = "error_http_"
const val KEY_STATE_ERROR_INTERNET = "error_noconnection"
const val KEY_STATE_ERROR_PARSING = "error_json_parse"
const val KEY_STATE_INIT_OK_DOWNLOADED = "ok_downloaded"
const val KEY_STATE_INIT_OK_CACHE = "ok_cache"

/**
 * The string is numorder, which does not match the constant's name, so search for both when
 * tracing it.
 */
const val KEY_REQ_TIME_OUT_INDEX = "numorder"
const val KEY_AD_MEDIATION = "mediation"
const val KEY_AD_FADS_PLACEMENT = "placement"
/**
 * Same string, id, as KEY_PREBID_BID_ID in the keys package, so the two constants are equal at
 * runtime.
 */
const val KEY_AD_FADS_ID = "id"
const val KEY_AD_FADS_CREATIVE_ID = "creative_id"
const val KEY_AD_FADS_USER_REQUEST_ID = "user_request_id"
const val KEY_AD_FADS_LIID = "liid"
const val KEY_AD_FADS_NETWORK = "network"
const val KEY_AD_FADS_SUCCESS = "success"
const val KEY_AD_FADS_TIME = "time"
const val KEY_AD_FADS_TIME_1S = "time_1s"
const val KEY_AD_FADS_REASON = "reason"
const val KEY_AD_FADS_HEIGHT = "height"
const val KEY_AD_FADS_WIDTH = "width"
const val KEY_AD_FADS_MODE = "mode"
const val KEY_AD_FADS_REVENUE = "revenue"
const val KEY_AD_FADS_AD_UNIT = "adUnit"
const val KEY_AD_FADS_AD_LINE_ITEM = "lineitem"
const val KEY_AD_EVENT_TAG = "tag"
const val KEY_AD_EVENT_CONNECTION = "connection"
