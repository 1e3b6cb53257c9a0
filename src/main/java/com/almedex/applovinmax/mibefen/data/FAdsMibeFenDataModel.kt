/*
 * Holds the parsed MibeFen settings. The wrapper reads the three mode types, where 1 blocks all, 2
 * observes all, and null means unset or unsupported.
 */
package com.almedex.applovinmax.mibefen.data

/**
 * Default for both time limits when their keys are missing. Unlike the -1 used for modes, it goes
 * straight into the model.
 */
internal const val KEY_APP_HARBR_FALLBACK_VALUE = 0

data class FAdsMibeFenDataModel(val isOn: Boolean,
                                          val key: String,
                                          val isDebugMode: Boolean,
                                          val bannerModeType: Int?,
                                          val interstitialModeType: Int?,
                                          val rewardedModeType: Int?,
                                          val blockByNetwork: List<String>,
                                          val interstitialTimeLimit: Int,
                                          val rewardedTimeLimit: Int,
                                          val mute: Boolean,
                                          val creativeIds: Set<String>,
                                          val isBlockAll: Boolean,
                                          val retry: Int)
