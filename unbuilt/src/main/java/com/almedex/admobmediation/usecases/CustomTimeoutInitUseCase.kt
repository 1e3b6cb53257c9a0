/*
 * Puts a delayed init callback and a not-ready adapter report behind feature flags. When
 * IS_CUSTOM_TIMEOUT_INIT is on, scheduleInit posts the callback to the main thread after
 * fAdsParams.rewardedLongWaterfall milliseconds. When it is off, scheduleInit only logs, and this
 * class never runs the callback. onInitStatus reads the SDK's InitializationStatus and collects
 * the adapters in the NOT_READY state. It maps their names through NetworkMapper and sends one
 * ad_sdk_data event, but only when both IS_EVENT_TIMEOUT_INIT and IS_CUSTOM_TIMEOUT_INIT are on.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsCallback
import com.almedex.admobmediation.FAdsLogLevel
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsTaskExecutor
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag
import com.almedex.admobmediation.featureprovider.FeatureProvider
import com.almedex.admobmediation.logDebug
import com.almedex.admobmediation.mappers.NetworkMapper
import com.almedex.admobmediation.truncateString
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus

internal class CustomTimeoutInitUseCase(
    private val listener: FAdsAdmobMediationListener?,
    private val featureFlagProvider: FeatureProvider,
    private val fAdsParams: FAdsParams,
    private val fadsTaskExecutor: FAdsTaskExecutor
) : InitUseCase {

    private fun reportNotReadyAdapters(notReadyAdapters: ArrayList<String>) {
        val eventReport = HashMap<String, String>()
        // Mapped names can repeat, so duplicates are dropped and the rest sorted ignoring case
        // before truncation; for example, [b, A, b] becomes "A/b".
        val notReadyAdaptersReport = notReadyAdapters
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .joinToString("/")
            .let { truncateString(it) }
        eventReport["adapters"] = notReadyAdaptersReport
        eventReport["event"] = "notReadyAdapter"
        listener?.FAdsEvent(
            "ad_sdk_data",
            eventReport,
            FAdsLogLevel.DEFAULT.level
        )
    }

    private fun isTimeoutInitEnabled() = featureFlagProvider.isEnabled(AdsFeatureFlag.IS_EVENT_TIMEOUT_INIT)

    override fun scheduleInit(callback: FAdsCallback) {
        if (isEnabled()) {
            logDebug("[FAdsCustomTimeoutInitUseCase] feature enabled: ${fAdsParams.rewardedLongWaterfall}ms")
            fadsTaskExecutor.runOnMainThreadDelayed({
                callback.invoke()
            }, fAdsParams.rewardedLongWaterfall)
        } else {
            logDebug("[FAdsCustomTimeoutInitUseCase] feature disabled")
        }
    }

    override fun onInitStatus(initializationStatus: InitializationStatus) {
        if (isTimeoutInitEnabled() && isEnabled()) {
            val notReadyAdaptersMapped = ArrayList<String>()
            val notReadyAdapters = initializationStatus.adapterStatusMap
                .filter { it.value?.initializationState == AdapterStatus.State.NOT_READY }
            notReadyAdapters.forEach {
                notReadyAdaptersMapped.add(
                    NetworkMapper.instance.mapAdapterName(it.key)
                )
            }
            // No event is sent when every adapter is ready or the status map is empty.
            if (notReadyAdaptersMapped.isNotEmpty()) {
                reportNotReadyAdapters(notReadyAdaptersMapped)
            }
        }
    }

    override fun isEnabled() = featureFlagProvider.isEnabled(AdsFeatureFlag.IS_CUSTOM_TIMEOUT_INIT)
}
