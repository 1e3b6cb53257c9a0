/*
 * Analytics event type names for impressions, clicks, bids, requests and waterfall outcomes.
 * Receiving code sees the string values, not the constant names.
 */
package com.almedex.fadskit.sdk.analytics

internal const val KEY_ANALYTICS_IMPRESSION = "impression"
internal const val KEY_ANALYTICS_ANALYTICS_CLICK = "click"
internal const val KEY_ANALYTICS_BID_TIMEOUT = "bid_timeout"
internal const val KEY_ANALYTICS_BID_FAIL = "bid_fail"
internal const val KEY_ANALYTICS_BID_CACHE = "bid_cache"
internal const val KEY_ANALYTICS_REQUEST_CACHE = "request_cache"
internal const val KEY_ANALYTICS_REQUEST_FAIL = "request_fail"
internal const val KEY_ANALYTICS_REQUEST_TIMEOUT = "request_timeout"
internal const val KEY_ANALYTICS_WATERFALL_SUCCESS = "waterfall_success"
internal const val KEY_ANALYTICS_WATERFALL_FAILED = "waterfall_failed"
