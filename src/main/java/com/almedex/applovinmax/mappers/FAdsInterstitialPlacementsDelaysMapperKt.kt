/*
 * JSON keys for placement display-delay rules: the array name, and the from, to and delay fields
 * of each rule.
 */
@file:JvmName("FAdsInterstitialPlacementsDelaysMapperKt")

package com.almedex.applovinmax.mappers

internal const val KEY_INTERSTITIAL_PLACEMENT_ARRAY = "interstitialPlacementsDisplayDelays"

internal const val KEY_INTERSTITIAL_PLACEMENT_FROM = "from"

internal const val KEY_INTERSTITIAL_PLACEMENT_TO = "to"

internal const val KEY_INTERSTITIAL_PLACEMENT_DELAY = "delay"

internal const val KEY_INTERSTITIAL_PLACEMENT_ANY = "any"
