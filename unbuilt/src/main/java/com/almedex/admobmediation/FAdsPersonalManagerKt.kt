/*
 * String labels for the three consent states: granted, not granted and unknown.
 */
@file:JvmName("FAdsPersonalManagerKt")

package com.almedex.admobmediation

internal const val CONSENT_STATE_GRANTED = "granted"
internal const val CONSENT_STATE_NOT_GRANTED = "notGranted"
internal const val CONSENT_STATE_UNKNOWN = "unknown"
