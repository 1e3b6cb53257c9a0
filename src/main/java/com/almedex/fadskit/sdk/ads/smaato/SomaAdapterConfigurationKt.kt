/*
 * Defines one string constant, reachable from Java through the named file class.
 */
@file:JvmName("SomaAdapterConfigurationKt")

package com.almedex.fadskit.sdk.ads.smaato

const val KEY_IABUSPrivacy_String = "IABUSPrivacy_String"
