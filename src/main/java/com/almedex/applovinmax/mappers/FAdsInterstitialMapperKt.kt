/*
 * Config key, computed lazily on first access, that both the interstitial and rewarded mappers
 * read.
 */
@file:JvmName("FAdsInterstitialMapperKt")

package com.almedex.applovinmax.mappers

internal val FADS_CONFIG_FEATURE_SKIP_DIRECT_SOLD by lazy {
    "isSkipDirectSoldRevenue"
}
