@file:JvmName("FAdsDateTimeManagerImplKt")

package com.almedex.applovinmax.system

/**
 * Equal in value to MILLIS_IN_A_DAY.
 */
const val ONE_DAY_IN_MILLIS_AFTER_EPOCH: Long = 60 * 60 * 24 * 1000L // 1 Day = 24 hours = 86400000 ms
/**
 * Caps addDaysToDate; 10,000 days is about 27.4 years.
 */
const val OVERFLOW_PROTECTION_DAYS: Long = 10000L // 27 years in days
const val MILLIS_IN_A_DAY: Long = 60 * 60 * 24 * 1000
