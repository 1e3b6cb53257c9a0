/*
 * Shared constants: -1 means unset, 10000 scales coordinates, and 100 ms is the minimum
 * click-to-return gap.
 */
package com.almedex.admobmediation.usecases

internal const val DEFAULT_VALUE: Long = -1L
internal const val COEFFICIENT_FOR_COORDINATE = 10000
internal const val PROTECTION_TIME = 100
