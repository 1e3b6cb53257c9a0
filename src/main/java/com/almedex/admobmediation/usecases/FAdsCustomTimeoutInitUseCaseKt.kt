/*
 * Log prefix for messages from the custom init timeout use case.
 */
package com.almedex.admobmediation.usecases

internal const val KEY_TAG = "[FAdsCustomTimeoutInitUseCase]"
