/*
 * Holds the JSON key names read by the reporting mapper and default numeric reporting values.
 */
@file:JvmName("FadsUserReportingMapperKt")

package com.almedex.applovinmax

internal const val PARAM_STEP = "step"
internal const val PARAM_THRESHOLD = "threshold"
internal const val DEFAULT_USER_REPORTING_VALUE = -1.0
internal const val DEFAULT_THRESHOLD_VALUE = 0.0
