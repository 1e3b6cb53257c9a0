/*
 * Wraps DoInBackgroundInitCall in trySafety with the same configuration reference, context,
 * parameters and manager, so the initialization runs through that helper.
 */
package com.almedex.fadskit.sdk.baseadapters

import android.content.Context
import com.almedex.fadskit.sdk.common.trySafety
import kotlin.jvm.internal.Ref

internal class DoInBackgroundSafeCall(
    private val adapterConfiguration: Ref.ObjectRef<FadsAdapterConfiguration>,
    private val context: Context,
    private val mergedParameters: Map<String, String>,
    private val manager: AdapterConfigInitializationManager
) : () -> Unit {
    override fun invoke() {
        // The init call is handed over as a function object.
        trySafety(
            DoInBackgroundInitCall(
                adapterConfiguration,
                context,
                mergedParameters,
                manager
            )
        )
    }
}
