package com.almedex.fadskit.sdk.models

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Each field is atomic or volatile, so single reads and writes are seen across threads, but
 * updates that touch several fields are not atomic together. copy() shares the same atomic holders
 * and list, so changes through a copy also reach the original.
 */
data class FadsSettings(
    val canReuseConfig: AtomicBoolean = AtomicBoolean(true),
    val logEnable: AtomicBoolean = AtomicBoolean(false),
    val bannerDelayLoad: AtomicInteger = AtomicInteger(3),
    val bannerDelayShow: AtomicInteger = AtomicInteger(15),
    val bannerRequestTimeOut: AtomicInteger = AtomicInteger(10),
    @Volatile var interstitialRequestTimeOut: Double = 30.0,
    val interTimeOutForRequestToShowActivity: AtomicLong = AtomicLong(6),
    val rewardedTimeOutForRequestToShowActivity: AtomicLong = AtomicLong(6),
    @Volatile var rewardedRequestTimeOut: Double = 30.0,
    val statLimitCount: AtomicInteger = AtomicInteger(1000),
    val statMinLimitCount: AtomicInteger = AtomicInteger(100),
    @Volatile var serverDate: Date? = null,
    @Volatile var missclickMaxwait: Float = 5.0f,
    val delayNextRequest: AtomicLong = AtomicLong(14400),
    @Volatile var delayInterstitialInterstitial: Float = 30.0f,
    @Volatile var delayRewardedInterstitial: Float = 5.0f,
    val delayNextStartWaterFlow: AtomicLong = AtomicLong(15000),
    val initializeSDKs: MutableList<InitializeSdkModel> = arrayListOf(),
    @Volatile var bannerFads: BannerFads = BannerFads(),
    @Volatile var interstitialFads: InterstitialFads = InterstitialFads(),
    @Volatile var rewardedFads: RewardedFads = RewardedFads(),
    val isAccelerationEnabled: AtomicBoolean = AtomicBoolean(false),
)
