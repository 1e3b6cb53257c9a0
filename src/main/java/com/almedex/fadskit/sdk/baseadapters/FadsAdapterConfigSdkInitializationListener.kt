/*
 * Callback that receives adapter configurations, keyed by name, after initialization.
 */
package com.almedex.fadskit.sdk.baseadapters

interface FadsAdapterConfigSdkInitializationListener {
    fun onInitializationFinished(
            adapterConfigurations: Map<String, FadsAdapterConfiguration>
    )
}
