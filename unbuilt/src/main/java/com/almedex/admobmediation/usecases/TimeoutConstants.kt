/*
 * File-private constants named for a no-timeout value and two limits.
 */
package com.almedex.admobmediation.usecases

private const val NO_TIMEOUT = -1L
private const val SMALL_LIMIT = 100
private const val LARGE_LIMIT = 10000
