/*
 * Log prefix and reason texts for the ad expiration timer.
 */
@file:JvmName("FAdsExpiredUseCaseKt")

package com.almedex.applovinmax.usecases.expired

internal const val TAG = "[ManualExpiration]"
internal const val REASON_SHOW_AD = "the display of the ad was invoked"
internal const val REASON_REQUEST_AD = "request for ads"
