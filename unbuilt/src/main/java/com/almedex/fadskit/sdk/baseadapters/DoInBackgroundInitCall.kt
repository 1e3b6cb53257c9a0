/*
 * Starts network initialization for an adapter configuration, passing the merged parameters and
 * the manager's initialization listener.
 */
package com.almedex.fadskit.sdk.baseadapters

import android.content.Context
import kotlin.jvm.internal.Ref

internal class DoInBackgroundInitCall(
    private val adapterConfiguration: Ref.ObjectRef<FadsAdapterConfiguration>,
    private val context: Context,
    private val mergedParameters: Map<String, String>,
    private val manager: AdapterConfigInitializationManager
) : () -> Unit {
    override fun invoke() {
        // The reference must be filled before invoke runs; a null element throws here.
        adapterConfiguration.element!!
            .initializeNetwork(
                context,
                mergedParameters,
                manager.adapterConfigurationsInitializationListener
            )
    }
}
