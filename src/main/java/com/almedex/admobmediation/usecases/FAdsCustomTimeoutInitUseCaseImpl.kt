/*
 * Adds a timeout fallback around SDK initialization and reports adapters that are still not ready.
 * When IS_CUSTOM_TIMEOUT_INIT is on, invoke hands the callback and customTimeoutInitTime to
 * fadsTaskExecutor.runOnUiThread. When both that flag and IS_EVENT_TIMEOUT_INIT are on,
 * adMobInitCallback collects adapters in NOT_READY state. It sends one "ad_sdk_data" event naming
 * them.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsTaskExecutor
import com.almedex.admobmediation.FunctionCallback
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.featureprovider.FeatureFlags
import com.almedex.admobmediation.mappers.NetworkParamValueMapper
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus

internal class FAdsCustomTimeoutInitUseCaseImpl(
    private val listener: FAdsAdmobMediationListener?,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams,
    private val fadsTaskExecutor: FadsTaskExecutor
) : FAdsCustomTimeoutInitUseCase {

    override fun featureTimeoutEnable(): Boolean =
        featureFlagProvider.isFeatureEnabled(
            FeatureFlags.IS_CUSTOM_TIMEOUT_INIT
        )

    override operator fun invoke(callback: FunctionCallback) {
        if (featureTimeoutEnable()) {
            FAdsUtils.writeLogs("$KEY_TAG feature enabled: ${fAdsParams.customTimeoutInitTime}ms")
            // No handle is kept, so this class cannot cancel the scheduled call.
            fadsTaskExecutor.runOnUiThread(
                { callback.invoke() },
                fAdsParams.customTimeoutInitTime
            )
        } else {
            FAdsUtils.writeLogs("$KEY_TAG feature disabled")
        }
    }

    private fun featureEventEnable(): Boolean = featureFlagProvider.isFeatureEnabled(
        FeatureFlags.IS_EVENT_TIMEOUT_INIT
    )

    private fun sendEvent(resultArray: ArrayList<String>) {
        val fAdsMap = hashMapOf<String, String>()
        // Names are deduplicated, sorted ignoring case, and joined with "/", e.g. [b, A, b]
        // becomes "A/b". The result is then passed through getMaxAllowedStringForFirebase.
        val resultString = resultArray
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .joinToString(separator = "/")
            .run {
                FAdsUtils.getMaxAllowedStringForFirebase(
                    this
                )
            }
        fAdsMap["adapters"] = resultString
        fAdsMap["event"] = "notReadyAdapter"
        FAdsUtils.setMediationVersionV4(fAdsMap)
        listener?.FAdsEvent(
            "ad_sdk_data",
            fAdsMap,
            EventLevel.DEFAULT.level()
        )
    }

    override fun adMobInitCallback(initializationStatus: InitializationStatus) {
        if (featureEventEnable() && featureTimeoutEnable()) {
            val notReadyList = arrayListOf<String>()
            // Adapters with a null status are skipped, because null never equals NOT_READY.
            initializationStatus.adapterStatusMap.filter {
                (it.value?.initializationState == AdapterStatus.State.NOT_READY)
            }.forEach {
                // Keys are trimmed and remapped, so different keys may end up with the same name;
                // distinct in sendEvent merges them.
                notReadyList.add(NetworkParamValueMapper.remapNetworkParamValue(it.key.trim()))
            }
            // No event is sent when every adapter is ready or the status map is empty.
            if (notReadyList.isNotEmpty()) {
                sendEvent(notReadyList)
            }
        }
    }
}
