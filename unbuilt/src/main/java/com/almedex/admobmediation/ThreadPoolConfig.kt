/*
 * Compile-time constants: retryCount 1, maxCount 3, and timeoutSeconds 5 as a Long.
 */
package com.almedex.admobmediation

internal object ThreadPoolConfig {
    const val retryCount = 1
    const val maxCount = 3
    const val timeoutSeconds: Long = 5
}
