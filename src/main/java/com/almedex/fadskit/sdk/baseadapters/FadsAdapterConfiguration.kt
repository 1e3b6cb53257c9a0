/*
 * Contract for a network adapter: initialize with optional settings and a listener, report its SDK
 * version, and return a nullable bidding string.
 */
package com.almedex.fadskit.sdk.baseadapters

import android.content.Context

interface FadsAdapterConfiguration {
    fun initializeNetwork(
        context: Context,
        configuration: Map<String, String>?,
        listenerFads: FadsOnNetworkInitializationFinishedListener
    )

    fun getNetworkSdkVersion(): String

    fun getBidding(
            context: Context
    ): String?
}
