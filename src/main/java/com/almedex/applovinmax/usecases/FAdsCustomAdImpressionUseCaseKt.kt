/*
 * Declares a module-internal Long constant whose value is seven.
 */
package com.almedex.applovinmax.usecases

internal const val MAX_DAY_ALLOWED = 7L
