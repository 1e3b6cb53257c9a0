/*
 * Canonical network names that NetworkParamValueMapper returns; several raw aliases in its
 * internal table resolve to each one. The three Amazon constants carry VisibleForTesting so tests
 * can use them, while lint treats them as package-private elsewhere.
 */
@file:JvmName("NetworkParamValueMapperKt")

package com.almedex.applovinmax.mappers

import androidx.annotation.VisibleForTesting

internal const val ADMOB = "AdMob"

/**
 * This and AMAZON_UPPER_CASE are lookup keys rather than output names; both map to AMAZON.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AMAZON_LOWER_CASE = "amazon"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AMAZON_UPPER_CASE = "AMAZON_MARKETPLACE_NETWORK"
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal const val AMAZON = "AmazonAPS"

internal const val APPLOVIN = "Applovin"
/**
 * Kept apart from APPLOVIN: only the "APPLOVIN_EXCHANGE" key maps here.
 */
internal const val APPLOVIN_EXCHANGE = "Applovin Exchange"

internal const val ALGORIX = "Algorix"

internal const val BIDMACHINE = "BidMachine"

internal const val CHARTBOOST = "Chartboost"

internal const val DT_EXCHANGE = "DT Exchange"

internal const val FACEBOOK = "Facebook"

internal const val GOOGLE_AD_MANAGER = "Google Ad Manager"

internal const val DRARATIX = "DraraTix"

internal const val INMOBI = "InMobi"

internal const val IRONSOURCE ="IronSource"

internal const val LIFTOFF = "Liftoff"

internal const val MINTEGRAL ="Mintegral"


internal const val MOPUB ="MoPub"

internal const val MYTARGET ="myTarget"

/**
 * The target of the Dravivan and Maticooads keys. This value is not itself a key in the built-in
 * table.
 */
internal const val DRAVIVAN_ADS = "zMaticooads"

internal const val MOBILE_FUSE = "MobileFuse"

internal const val MOLOCO = "Moloco"

internal const val OGURY = "Ogury"

internal const val OPENWRAP ="Openwrap"

internal const val PANGLE ="Pangle"

internal const val SMAATO ="Smaato"
internal const val UNITYADS ="UnityAds"
internal const val YANDEX ="Yandex"
