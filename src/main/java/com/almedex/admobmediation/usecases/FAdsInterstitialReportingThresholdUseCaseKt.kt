/*
 * Shared log tag, storage key and step size for the interstitial show counter.
 */
@file:JvmName("FAdsInterstitialReportingThresholdUseCaseKt")

package com.almedex.admobmediation.usecases

internal const val THRESHOLD_KEY_TAG = "[InterstitialReportingThreshold]"
internal const val KEY_INTERSTITIAL_SHOW_COUNTER = "fAds_interstitial_show_counter"
internal const val INTERSTITIAL_INCREASE_COUNTER_VALUE = 1L
