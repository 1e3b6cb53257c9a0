/*
 * Marks an iframe as a Resource with an optional URL.
 */
package com.chartboost.sdk.impl

internal data class IFrameResource(
    val url: String?
) : Resource
