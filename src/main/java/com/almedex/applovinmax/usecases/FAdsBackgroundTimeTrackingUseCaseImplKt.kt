/*
 * Shared constants: the -1 unset marker, coordinate scale and 100 ms minimum delay.
 */
@file:JvmName("FAdsBackgroundTimeTrackingUseCaseImplKt")

package com.almedex.applovinmax.usecases

internal const val DEFAULT_VALUE: Long = -1
internal const val COEFFICIENT_FOR_COORDINATE: Int = 10_000
internal const val PROTECTION_TIME: Int = 100
