/*
 * Groups the package's numeric defaults ZERO and NO_VALUE (-1.0) with private key names.
 */
package com.almedex.admobmediation.reporting

internal object ReportingDefaults {
    internal const val ZERO = 0.0
    internal const val NO_VALUE = -1.0
    private const val THRESHOLD_KEY = "threshold"
    private const val STEP_KEY = "step"
}
