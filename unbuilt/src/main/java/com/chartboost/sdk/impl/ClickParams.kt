/*
 * Holds the values describing one ad click as an immutable data class.
 */
package com.chartboost.sdk.impl

internal data class ClickParams(
    val location: String,
    val adId: String,
    val to: String,
    val cgn: String,
    val creative: String,
    val videoPosition: Float?,
    val videoDuration: Float?,
    val impressionMediaType: MediaType,
    val retargetReinstall: Boolean?,
)
