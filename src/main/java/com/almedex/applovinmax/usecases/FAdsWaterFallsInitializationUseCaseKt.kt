/*
 * Zero used as the clamped wait, and the log tag for delayed waterfall starts.
 */
@file:JvmName("FAdsWaterFallsInitializationUseCaseKt")

package com.almedex.applovinmax.usecases

const val DEFAULT_DISABLED_VALUE = 0L
internal const val TAG = "[WF delay after initialization] "
