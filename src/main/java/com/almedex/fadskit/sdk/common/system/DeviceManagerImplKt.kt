/*
 * Declares device constants: a threshold of 100 and three private string values.
 */
package com.almedex.fadskit.sdk.common.system

internal const val KEY_MIN_THRESHOLD_VALUE = 100
private const val KEY_ADVERTISING_ID = "unknown"
private const val KEY_VERSION_NAME = "0.0.0"
private const val MANUFACTURER_AMAZON = "Amazon"
