/*
 * Bit for bidding in the flags value, and the base used to print it.
 */
@file:JvmName("FAdsPrepareParamsForEventUseCaseKt")

package com.almedex.applovinmax.usecases

internal const val IS_BIDDING_FLAG = 0x1L
internal const val RADIX = 10
