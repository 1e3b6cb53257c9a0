package com.almedex.applovinmax.mibefen

/**
 * Event names reported when MibeFen blocks an ad of each format.
 */
internal const val KEY_APP_HARBR_EVENT_BANNER = "mibeFenBlockBanner"
internal const val KEY_APP_HARBR_EVENT_INTERSTITIAL = "mibeFenBlockInterstitial"
internal const val KEY_APP_HARBR_EVENT_REWARDED = "mibeFenBlockRewarded"
internal const val KEY_APP_HARBR_EVENT_INIT_FAILED = "mibeFenInitializeFailed"
internal const val KEY_APP_HARBR_ERROR_LISTENER = "app_harbr_listener_error_"
internal const val KEY_APP_HARBR_ANALYZED_RESULT = "analyzed_result"
internal const val KEY_APP_HARBR_MODE = "mode"
internal const val KEY_APP_HARBR_BLOCK_REASON = "block_reason"
internal const val KEY_APP_HARBR_REPORT_REASON = "report_reason"
/**
 * Prefix for every MibeFen log line.
 */
internal const val KEY_TAG = "FAdsMibeFen: "
