/*
 * Supplies rewarded ad objects in two ways: one overload loads a custom event class by name
 * through reflection, and the other builds an adapter from a class name, both extras maps and a
 * task executor.
 */
package com.almedex.fadskit.sdk.factories

import androidx.annotation.MainThread
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAd
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedAdapter

class FadsCustomEventRewardedAdapterFactory {
    companion object {
        @MainThread
        fun create(customEventClassName: String): FadsCustomEventRewardedAd {
            // Instantiates the custom event class reflectively by its name
            val customEventRewardedVideo: Any = FadsKitReflection.instantiateClassWithEmptyConstructor(
                customEventClassName,
                FadsCustomEventRewardedAd::class.java
            )
            // The `as` cast throws ClassCastException at runtime if the object is not a
            // FadsCustomEventRewardedAd.
            return customEventRewardedVideo as FadsCustomEventRewardedAd
        }

        @MainThread
        fun create(className: String, localExtras: Map<String, Any>,
                   serverExtras: Map<String, String>, taskExecutor: TaskExecutor): FadsCustomEventRewardedAdapter {
            // This overload uses no reflection and builds the adapter directly, passing local
            // extras before server extras.
            return FadsCustomEventRewardedAdapter(
                className,
                localExtras,
                serverExtras,
                taskExecutor
            )
        }


    }
}
