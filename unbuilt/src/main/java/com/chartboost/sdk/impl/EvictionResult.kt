/*
 * Result type for an eviction; Evicted pairs its reason with the evicted URL.
 */
package com.chartboost.sdk.impl

import java.net.URL

sealed class EvictionResult {
    data class Evicted(val reason: EvictionReason, val url: URL) : EvictionResult()
}
