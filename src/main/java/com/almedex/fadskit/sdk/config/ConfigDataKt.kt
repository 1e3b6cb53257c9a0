/*
 * Defines names for configuration fields, mostly in pairs of a full name and a short alias with
 * the suffix SHORT. It also holds a server date pattern and two default request delays. Some short
 * aliases share a spelling: n, m, p, r and wb each appear under more than one constant.
 */
package com.almedex.fadskit.sdk.config

/**
 * Holds the literal success rather than a field name, despite the KEY prefix.
 */
const val KEY_STAT_RESPONSE_RESULT: String = "success"
const val KEY_SETTINGS: String = "settings"
const val KEY_SETTINGS_SHORT: String = "s"
const val KEY_SERVER_DATE: String = "server_date"
/**
 * Pattern with a four-digit year, a 24-hour clock and whole seconds, for server_date values.
 */
internal const val KEY_SERVER_DATE_FORMAT: String = "yyyy-MM-dd HH:mm:ss"
internal const val KEY_SERVER_DATE_SHORT: String = "sd"
const val KEY_ADS_PARAMS: String = "params"
const val KEY_ADS_PARAMS_SHORT: String = "p"
const val KEY_ADS_NETWORK: String = "network"
const val KEY_ADS_NETWORK_SHORT: String = "n"
const val KEY_ADS_NETWORKS: String = "networks"
const val KEY_ADS_NETWORKS_SHORT: String = "ns"
const val KEY_ADS_DELAY_EXPIRED: String = "delay_expired"
const val KEY_ADS_DELAY_EXPIRED_SHORT: String = "de"
/**
 * The full and short forms are the same string.
 */
const val KEY_ADS_LIID: String = "liid"
const val KEY_ADS_LIID_SHORT: String = "liid"
const val KEY_ADS_REVENUE: String = "revenue"
const val KEY_ADS_REVENUE_SHORT: String = "r"
const val KEY_ADS_ORDER_REVENUE: String = "order_revenue"
const val KEY_ADS_ORDER_REVENUE_SHORT: String = "or"
const val KEY_ADS_USE_BIDDING: String = "use_bidding"
const val KEY_ADS_USE_BIDDING_SHORT: String = "ub"
const val KEY_DELAY_NEXT_REQUEST = "delay_next_request"
const val KEY_DELAY_NEXT_REQUEST_SHORT = "dnr"
const val KEY_DELAY_FAILED = "delay_failed"
const val KEY_DELAY_FAILED_SHORT = "df"
const val KEY_MISSCLICK_MAX_WAIT = "missclick_maxwait"
const val KEY_MISSCLICK_MAX_WAIT_SHORT = "mmw"
const val KEY_STAT_LIMIT_COUNT = "stat_limit_count"
const val KEY_STAT_LIMIT_COUNT_SHORT = "slc"
const val KEY_STAT_MIN_LIMIT_COUNT = "stat_min_limit_count"
const val KEY_STAT_MIN_LIMIT_COUNT_SHORT = "smlc"
const val KEY_LOG_ENABLE = "log_enable"
const val KEY_LOG_ENABLE_SHORT = "le"
const val KEY_DELAY_INTER_INTER = "delay_interstitial_interstitial"
const val KEY_DELAY_INTER_INTER_SHORT = "dii"
const val KEY_DELAY_REWARDED_INTER = "delay_rewarded_interstitial"
const val KEY_DELAY_REWARDED_INTER_SHORT = "dri"
const val KEY_HW_ACCELERATION = "hw_acceleration"
const val KEY_HW_ACCELERATION_SHORT = "hw_ac"
const val KEY_WAIT_BIDS = "wait_bids"
const val KEY_WAIT_BIDS_SHORT = "wb"
const val KEY_SDK_INIT = "initialize_sdks"
const val KEY_SDK_INIT_SHORT = "is"
/**
 * Single-letter short keys for banner, interstitial and rewarded settings blocks; r is also the
 * spelling of KEY_ADS_REVENUE_SHORT.
 */
const val KEY_BANNER_SETTINGS_SHORT = "b"
const val KEY_INTERSTITIAL_SETTINGS_SHORT = "i"
const val KEY_REWARDED_SETTINGS_SHORT = "r"
const val KEY_ROOT_ADS = "ads"
const val KEY_BANNER = "banner"
/**
 * wb is also the spelling of KEY_WAIT_BIDS_SHORT.
 */
const val KEY_BANNER_SHORT = "wb"
const val KEY_BANNER_DELAY_LOAD = "banner_delay_load"
const val KEY_BANNER_DELAY_LOAD_SHORT = "bdl"
const val KEY_BANNER_REQUEST_TIMEOUT = "banner_request_timeout"
const val KEY_BANNER_REQUEST_TIMEOUT_SHORT = "brt"
const val KEY_BANNER_DELAY_SHOW = "banner_delay_show"
const val KEY_BANNER_DELAY_SHOW_SHORT = "bds"
const val KEY_INTERSTITIAL = "interstitial"
const val KEY_INTERSTITIAL_SHORT = "wi"
const val KEY_INTERSTITIAL_REQUEST_TIMEOUT = "interstitial_request_timeout"
const val KEY_INTERSTITIAL_REQUEST_TIMEOUT_SHORT = "irt"
const val KEY_REWARDED = "rewarded"
const val KEY_REWARDED_SHORT = "wr"
const val KEY_REWARDED_REQUEST_TIMEOUT = "rewarded_request_timeout"
const val KEY_REWARDED_REQUEST_TIMEOUT_SHORT = "rrt"
const val KEY_EVENTS_FILTER_INTERNAL = "events_filter_internal"
const val KEY_EVENTS_FILTER_INTERNAL_SHORT = "efi"
/**
 * Name and mask keys for events_filter_internal entries; they use the same spellings as the custom
 * event name and mask keys below.
 */
const val KEY_EVENTS_FILTER_INTERNAL_NAME = "name"
const val KEY_EVENTS_FILTER_INTERNAL_NAME_SHORT = "n"
const val KEY_EVENTS_FILTER_INTERNAL_MASK = "mask"
const val KEY_EVENTS_FILTER_INTERNAL_MASK_SHORT = "m"
const val KEY_WATER_FLOW_ID = "waterfallid"
const val KEY_WATER_FLOW_ID_SHORT = "wid"
const val KEY_CAN_REUSE = "can_reuse"
const val KEY_CAN_REUSE_SHORT = "cr"
//custom events
const val KEY_CUSTOM_EVENTS = "custom_events"
/**
 * Keys for custom event entries, which carry a name, a mask and parameters.
 */
const val KEY_CUSTOM_EVENTS_NAME = "name"
const val KEY_CUSTOM_EVENTS_NAME_SHORT = "n"
const val KEY_CUSTOM_EVENTS_MASK = "mask"
const val KEY_CUSTOM_EVENTS_MASK_SHORT = "m"
const val KEY_CUSTOM_EVENTS_PARAMS = "params"
const val KEY_CUSTOM_EVENTS_PARAMS_SHORT = "p"
/**
 * k and v are the short forms of KEY_CUSTOM_EVENTS_PARAMS_KEY and KEY_CUSTOM_EVENTS_PARAMS_VALUE.
 */
const val KEY_CUSTOM_EVENTS_PARAMS_KEY_SHORT = "k"
const val KEY_CUSTOM_EVENTS_PARAMS_VALUE_SHORT = "v"
/**
 * Unlike the other full names, these use a dotted form under params.
 */
const val KEY_CUSTOM_EVENTS_PARAMS_KEY = "params.key"
const val KEY_CUSTOM_EVENTS_PARAMS_VALUE = "params.value"

/**
 * Default request delays of 30.0 for interstitial and rewarded ads, typed Double unlike the Int
 * and String constants above.
 */
const val KEY_INTERSTITIAL_DELAY_REQUEST_DEFAULT: Double = 30.0
const val KEY_REWARDED_DELAY_REQUEST_DEFAULT: Double = 30.0
