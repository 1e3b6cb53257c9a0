/*
 * Config key for the flag to show an interstitial after a rewarded failure.
 */
@file:JvmName("FAdsRewardedMapperKt")

package com.almedex.applovinmax.mappers

internal const val KEY_REWARDED_ON_FAIL_SHOW_INTER = "isRewardedOnFailShow"
