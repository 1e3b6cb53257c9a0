/*
 * Builds an interstitial adapter for a custom event class name, handing both extras maps and the
 * task executor to its constructor.
 */
package com.almedex.fadskit.sdk.factories

import androidx.annotation.MainThread
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitialAdapter

class FadsCustomEventInterstitialAdapterFactory {
    companion object {
        @MainThread
        fun create(className: String, serverExtras: MutableMap<String, String>,
                   localExtras: Map<String, Any>, taskExecutor: TaskExecutor): FadsCustomEventInterstitialAdapter {
            // The parameters take server extras before local extras, but the constructor takes
            // local extras first, so the two maps are swapped here.
            return FadsCustomEventInterstitialAdapter(
                className,
                localExtras,
                serverExtras,
                taskExecutor
            )
        }
    }
}
