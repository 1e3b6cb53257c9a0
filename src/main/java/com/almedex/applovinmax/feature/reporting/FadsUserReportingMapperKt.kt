/*
 * Key names and default values for the reporting step and threshold settings.
 */
package com.almedex.applovinmax.feature.reporting

private const val PARAM_STEP = "step"

private const val PARAM_THRESHOLD = "threshold"

internal const val DEFAULT_THRESHOLD_VALUE = 0.000000

internal const val DEFAULT_USER_REPORTING_VALUE = -1.000000
