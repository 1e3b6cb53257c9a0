/*
 * Carries the logging and ad-format switches plus the config and statistics URLs.
 */
package com.almedex.fadskit.sdk.models

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Atomic and volatile fields let threads update one shared instance in place; every switch starts
 * off.
 */
data class ConfigModel(
    val fAdsKitLogsEnable: AtomicBoolean = AtomicBoolean(false),
    val fAdsKitBannerEnable: AtomicBoolean = AtomicBoolean(false),
    val fAdsKitInterstitialEnable: AtomicBoolean = AtomicBoolean(false),
    val fAdsKitRewardedEnable: AtomicBoolean = AtomicBoolean(false),
    @Volatile
    var fadsUrlConfig: String = "",
    @Volatile
    var fadsUrlStatistics: String? = null,
)
