/*
 * Integer codes for a row's sendStatus column, plus two numeric limits for selecting and deleting
 * rows.
 */
package com.almedex.fadskit.sdk.analytics.db

internal const val KEY_ANALYTICS_ACTIVE: Int = 1
internal const val KEY_ANALYTICS_SENT_IN_PROGRESS: Int = 2
internal const val KEY_ANALYTICS_READY: Int = 3

internal const val KEY_ANALYTICS_MAX_LIMIT_FOR_SELECT: Int = 15
internal const val KEY_ANALYTICS_MAX_LIMIT_FOR_DELETE: Int = 25
