/*
 * Log prefix for messages about the days-from-install feature.
 */
package com.almedex.admobmediation.usecases

internal const val PRE_MESSAGE_TAG = "[Time-dependent feature]"
