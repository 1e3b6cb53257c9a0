/*
 * Holds the SDK's tunable settings, such as banner delays, request timeouts, stat limits, the
 * missclick wait and the per-format ad configs, each starting from a default constant or literal.
 * Every field is either an atomic wrapper held in a val or a @Volatile var, so a single read or
 * write made on one thread is seen by other threads without a lock, though read-then-write
 * sequences get no such guarantee.
 */
package com.almedex.fadskit.sdk.models

import com.almedex.fadskit.sdk.keys.KEY_BANNER_DELAY_LOAD_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_BANNER_DELAY_SHOW_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_BANNER_REQUEST_TIMEOUT_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_DELAY_INTERSTITIAL_INTERSTITIAL
import com.almedex.fadskit.sdk.keys.KEY_DELAY_NEXT_DEFAULT_REQUEST
import com.almedex.fadskit.sdk.keys.KEY_DELAY_NEXT_START_WATER_FLOW_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_DELAY_REWARDED_INTERSTITIAL
import com.almedex.fadskit.sdk.keys.KEY_MISSCLICK_MAX_WAIT_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_STAT_LIMIT_COUNT_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_STAT_MIN_LIMIT_COUNT_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_TIME_OUT_FOR_REQUEST_TO_SHOW_ACTIVITY
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

data class FadsSettings(
    val canReuseConfig: AtomicBoolean = AtomicBoolean(true),
    val logEnable: AtomicBoolean = AtomicBoolean(false),
    val bannerDelayLoad: AtomicInteger = AtomicInteger(KEY_BANNER_DELAY_LOAD_DEFAULT),
    val bannerDelayShow: AtomicInteger = AtomicInteger(KEY_BANNER_DELAY_SHOW_DEFAULT),
    val bannerRequestTimeOut: AtomicInteger = AtomicInteger(KEY_BANNER_REQUEST_TIMEOUT_DEFAULT),
    @Volatile var interstitialRequestTimeOut: Double = 30.0,
    val interTimeOutForRequestToShowActivity: AtomicLong = AtomicLong(KEY_TIME_OUT_FOR_REQUEST_TO_SHOW_ACTIVITY),
    val rewardedTimeOutForRequestToShowActivity: AtomicLong = AtomicLong(KEY_TIME_OUT_FOR_REQUEST_TO_SHOW_ACTIVITY),
    @Volatile var rewardedRequestTimeOut: Double = 30.0,
    val statLimitCount: AtomicInteger = AtomicInteger(KEY_STAT_LIMIT_COUNT_DEFAULT),
    val statMinLimitCount: AtomicInteger = AtomicInteger(KEY_STAT_MIN_LIMIT_COUNT_DEFAULT),
    @Volatile var serverDate: Date? = null,
    @Volatile var missclickMaxwait: Float = KEY_MISSCLICK_MAX_WAIT_DEFAULT,
    val delayNextRequest: AtomicLong = AtomicLong(KEY_DELAY_NEXT_DEFAULT_REQUEST),
    @Volatile var delayInterstitialInterstitial: Float = KEY_DELAY_INTERSTITIAL_INTERSTITIAL,
    @Volatile var delayRewardedInterstitial: Float = KEY_DELAY_REWARDED_INTERSTITIAL,
    val delayNextStartWaterFlow: AtomicLong = AtomicLong(KEY_DELAY_NEXT_START_WATER_FLOW_DEFAULT),
    val initializeSDKs: MutableList<InitializeSdkModel> = arrayListOf(),
    @Volatile var bannerFads: BannerFads = BannerFads(),
    @Volatile var interstitialFads: InterstitialFads = InterstitialFads(),
    @Volatile var rewardedFads: RewardedFads = RewardedFads(),
    val isAccelerationEnabled: AtomicBoolean = AtomicBoolean(false),
)
