/*
 * Builds the AppLovin MAX settings wrapper for selective initialization. It falls back to a
 * wrapper holding null when there is no context, when there are no ad units, or when creating the
 * SDK settings throws.
 */
package com.almedex.fadscontroler

import android.content.Context

import com.applovin.sdk.AppLovinSdkSettings
import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings

object FadsV3FactoryParams {

    fun setUpSelectiveInit(
        context: Context?,
        isDebugMode: Boolean,
        adUnits: List<String>?
    ): FAdsApplovinMaxSettings {
        return try {
            if (context == null || adUnits.isNullOrEmpty()) {
                FAdsApplovinMaxSettings(null)
            } else {
                val settings = AppLovinSdkSettings(context)
                settings.isVerboseLogging = isDebugMode
                // The ids are copied into a new list, so the settings hold their own list,
                // separate from the caller's.
                val arrayList = mutableListOf<String>()
                adUnits.forEach { value: String ->
                    arrayList.add(value)
                }
                settings.initializationAdUnitIds = arrayList
                FAdsApplovinMaxSettings(settings)
            }
        } catch (ex: Exception) {
            FAdsApplovinMaxSettings(null)
        }
    }
}
