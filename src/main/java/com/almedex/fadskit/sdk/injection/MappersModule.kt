/*
 * Wires the network response mappers lazily. NetworkAdParamsMapper is the shared base,
 * NetworksModelMapper wraps it, and the banner, interstitial and rewarded mappers all reuse that
 * one NetworksModelMapper. Each mapper is created once per module, on its first read.
 */
package com.almedex.fadskit.sdk.injection

import com.almedex.fadskit.sdk.network.mappers.BannerMapper
import com.almedex.fadskit.sdk.network.mappers.FadsSettingsMapper
import com.almedex.fadskit.sdk.network.mappers.InterstitialMapper
import com.almedex.fadskit.sdk.network.mappers.NetworkAdParamsMapper
import com.almedex.fadskit.sdk.network.mappers.NetworksModelMapper
import com.almedex.fadskit.sdk.network.mappers.RewardedMapper

/**
 * All necessary data mappers for whole sdk part, all created lazily.
 */
class MappersModule internal constructor() {

    val networkAdParamsMapper: NetworkAdParamsMapper by lazy { NetworkAdParamsMapper() }

    val networksModelMapper: NetworksModelMapper by lazy { NetworksModelMapper(networkAdParamsMapper) }

    val bannerMapper: BannerMapper by lazy { BannerMapper(networksModelMapper) }

    val interstitialMapper: InterstitialMapper by lazy { InterstitialMapper(networksModelMapper) }

    val rewardedMapper: RewardedMapper by lazy { RewardedMapper(networksModelMapper) }

    /**
     * Unlike the ad-format mappers, this one takes networkAdParamsMapper directly and does not go
     * through NetworksModelMapper.
     */
    val fadsMainParamsMapper: FadsSettingsMapper by lazy { FadsSettingsMapper(networkAdParamsMapper) }

}
