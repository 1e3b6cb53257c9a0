/*
 * Builds a banner adapter for a custom event class name, passing the local extras, server extras
 * and task executor straight to its constructor in that order.
 */
package com.almedex.fadskit.sdk.factories

import androidx.annotation.MainThread
import androidx.annotation.Nullable
import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.common.TaskExecutor

class FadsCustomEventBannerAdapterFactory {
    companion object {
        @MainThread
        @Nullable
        fun create(className: String, localExtras: Map<String, Any>,
                   serverExtras: Map<String, String>, taskExecutor: TaskExecutor): FadsCustomEventBannerAdapter {
            // Each call builds a new adapter; nothing is cached.
            return FadsCustomEventBannerAdapter(
                className,
                localExtras,
                serverExtras,
                taskExecutor
            )
        }
    }
}
