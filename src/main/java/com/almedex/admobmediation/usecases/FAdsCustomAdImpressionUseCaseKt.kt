/*
 * Last day after install on which custom impressions are still sent.
 */
package com.almedex.admobmediation.usecases

internal const val MAX_DAY_ALLOWED = 7L
