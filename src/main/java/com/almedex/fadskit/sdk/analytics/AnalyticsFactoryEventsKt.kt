/*
 * Defines a file-private string constant, visible only inside this file.
 */
package com.almedex.fadskit.sdk.analytics

private const val KEY_ANALYTICS_EMPTY_NETWORK = "unknown"
