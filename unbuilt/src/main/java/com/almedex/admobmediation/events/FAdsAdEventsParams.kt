/*
 * Defines the string constants for naming ad event fields, plus a few fixed values and separators.
 * Several constant names differ from their strings, so search by the string when tracing emitted
 * data.
 */
package com.almedex.admobmediation.events

import androidx.annotation.VisibleForTesting

/**
 * The name says hash, but events carry this field under config_id.
 */
const val AD_KEY_HASH = "config_id"
const val AD_KEY_AD_SOURCE_NAME = "ad_source_name"
const val AD_KEY_AD_SOURCE_ID = "ad_source_id"
const val AD_KEY_AD_SOURCE_INSTANCE_NAME = "ad_source_instance_name"
const val AD_KEY_AD_SOURCE_INSTANCE_ID = "ad_source_instance_id"
const val AD_KEY_TYPE = "type"
const val AD_KEY_PLACEMENT = "placement"
const val AD_KEY_NETWORK = "network"
const val AD_KEY_ERROR_CODE = "error_code"
const val AD_KEY_TAG = "tag"
const val AD_KEY_BANNER_HEIGHT = "height"
const val AD_KEY_BANNER_WIDTH = "width"
const val AD_KEY_BANNER_SIZE = "size"
const val AD_KEY_ERROR = "error"
const val AD_VALUE_DOWNLOADED = "ok_downloaded"
const val AD_VALUE_CACHE = "ok_cache"
const val AD_KEY_CREATIVE_ID = "creative_id"
const val AD_KEY_REVENUE = "revenue"
/**
 * Unlike the other keys this one is camelCase, and changing its case would give a different key.
 */
const val AD_KEY_ADUNIT = "adUnit"
const val AD_KEY_PRECISION = "precision"
const val AD_KEY_CONNECTION = "connection"
const val AD_KEY_ADAPTERS = "adapters"
const val AD_KEY_STATE = "state"
/**
 * The coordinate keys are lastx and lasty, not the words in the constant names.
 */
const val AD_KEY_COORDINATE_X = "lastx"
const val AD_KEY_COORDINATE_Y = "lasty"
const val AD_KEY_MS_FROM_BACKGROUND = "ms_from_background"
const val AD_KEY_LINE_ITEM_LATENCY = "lineitem_latency"
const val AD_KEY_LINE_WATERFALL_LATENCY = "waterfall_latency"
const val AD_KEY_UDGID = "udgid"
/**
 * Because string comparison is case-sensitive, user_id here and USER_ID below are separate keys.
 */
const val AD_KEY_USER_ID = "user_id"
const val AD_KEY_AMAZON_BID_LATENCY = "amazon_bid_latency"
const val AD_KEY_AB_GROUP_NAME = "ab_group_name"
const val AD_KEY_SDK_VERSION = "sdk_version"
/**
 * The two AD_SYMBOL_ constants are separators, not field names.
 */
const val AD_SYMBOL_X_DIVIDER = "x"
const val AD_SYMBOL_SLASH_DIVIDER = "/"
const val AD_KEY_AMAZON_RESPONSE_TYPE = "amazon_response_type"
const val AD_VALUE_ADJUST_TOKEN = "adjust_token"
const val AD_VALUE_ADJUST_INITIALIZED = "adjust_initialized"
const val AD_KEY_MS_FROM_COORDINATES = "ms_from_coordinates"
const val AD_KEY_WEBVIEW = "webview"
const val AD_KEY_BANNER_ID = "id"
const val AD_KEY_MEDIATION = "mediation"
const val AD_KEY_CONSENT_STATE = "consent_state"

/**
 * Key for the user id field of ad events.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_EVENT_USER_ID = "USER_ID"

/**
 * Key for the event id field of ad events.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val AD_KEY_EVENT_ID = "EVENT_ID"
