/*
 * Numeric defaults, minimums and fallback values for timing, limits and sizes. No units are
 * encoded in the types, and the values are spread across Int, Long, Float and Double.
 */
package com.almedex.fadskit.sdk.keys

const val KEY_INTEGER_NEGATIVE_VALUE = -1
const val KEY_FAKE_PAUSE_REQUEST_TIME_OUT = 450L
const val KEY_FAKE_PAUSE_RESTART_WF = 70L
const val KEY_TIME_OUT_FOR_REQUEST_TO_SHOW_ACTIVITY = 6L
const val KEY_BANNER_DELAY_LOAD_DEFAULT = 3
const val KEY_BANNER_REQUEST_TIMEOUT_DEFAULT = 10
const val DELAY_IF_CLOSED_NOT_RECEIVED = 3000L
const val DELAY_IF_ERROR_TO_SHOW_BANNER = 800L
const val KEY_BANNER_DELAY_SHOW_DEFAULT = 15
const val KEY_BANNER_DELAY_LOAD_MIN_VALUE = 1
/**
 * 60 * 60 * 4 = 14400, which is four hours when read as seconds.
 */
const val KEY_DELAY_NEXT_DEFAULT_REQUEST = 60L * 60 * 4
/**
 * 60 * 30 = 1800, an eighth of the default above.
 */
const val KEY_DELAY_NEXT_MIN_REQUEST = 60L * 30
const val KEY_DELAY_NEXT_START_WATER_FLOW_DEFAULT = 15000L
const val KEY_TIME_DELAY_EXECUTE_AFTER_ON_RESUME = 1000L
const val KEY_STAT_LIMIT_COUNT_DEFAULT = 1000
const val KEY_STAT_MIN_LIMIT_COUNT_DEFAULT = 100
const val KEY_TIME_DELAY_WF_PAUSE = 20L
const val KEY_BANNER_DELAY_SHOW_MIN_VALUE = 5
const val KEY_BANNER_REQUEST_TIMEOUT_MIN_VALUE = 5
/**
 * A multiplier of 1000, used below to turn 10.0f into 10000.0f.
 */
const val KEY_SECONDS = 1000
const val FILE_CONFIG = "FAdsKitConfig"
const val KEY_ADS_LIID_DEFAULT = 0
/**
 * Negative zero: == on Double treats it as equal to 0.0, while equals() and compareTo() order it
 * below 0.0.
 */
const val KEY_DOUBLE_NEGATIVE_VALUE = -0.0
const val KEY_NEGATIVE_STUB_VALUE = -1L
const val KEY_ADS_REVENUE_DEFAULT = 0.0
const val KEY_ADS_BIDDING_PRICE_DEFAULT = 0.0
const val KEY_ADS_USE_BIDDING_DEFAULT = false
const val KEY_ADS_REVENUE_ORDER_DEFAULT = 0.0
const val KEY_NETWORK_DELAY_EXPIRED_DEFAULT = 0.0
const val KEY_REWARDED_REQUEST_TIMEOUT_MIN_VALUE = 5.0
const val KEY_INTERSTITIAL_REQUEST_TIMEOUT_MIN_VALUE = 5.0
/**
 * 10.0f * 1000 = 10000.0f, a Float because the left operand is a Float.
 */
const val KEY_DELAY_FAILED_ALL_NETWORKS_DEFAULT = 10.0f * KEY_SECONDS
const val KEY_DELAY_INTERSTITIAL_INTERSTITIAL = 30.0f
const val KEY_DELAY_REWARDED_INTERSTITIAL = 5.0f
const val KEY_MISSCLICK_MAX_WAIT_DEFAULT = 5.0f
/**
 * Together with KEY_BANNER_MAX_PHONE_HEIGHT this gives 320 by 50, and the tablet pair gives 728 by
 * 90.
 */
const val KEY_BANNER_MAX_PHONE_WIDTH = 320
const val KEY_BANNER_MAX_TABLET_WIDTH = 728
const val KEY_BANNER_MAX_PHONE_HEIGHT = 50
const val KEY_BANNER_MAX_TABLET_HEIGHT = 90
const val KEY_CONFIG_API_VERSION: String = "1.0.0"
const val KEY_WAIT_BIDS_DEFAULT = 5000.0f
const val KEY_NETWORK_DELAY_EXPIRED_MIN = 10.0
