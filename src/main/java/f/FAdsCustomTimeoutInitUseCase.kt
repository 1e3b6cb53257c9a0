/*
 * Reports mediation adapters that failed to initialize and schedules a timeout action, both gated
 * by feature checks. onInitializationStatus keeps only the NOT_READY adapters from the status map
 * and maps their trimmed keys to network names. It then hands that list to reportNotReadyAdapters,
 * which builds one "notReadyAdapter" event for the listener. scheduleCustomTimeout posts the given
 * action to the task runner after params.requestTimeout when the custom-timeout check passes.
 */
package f

import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsUtils.logIfDebug
import com.lanbezo.admobmediation.VoidAction
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import c.AdapterNameMapper

class FAdsCustomTimeoutInitUseCase(
    private val listener: FAdsAdmobMediationListener?,
    private val featureFlagProvider: FeatureChecker,
    private val params: FAdsParams,
    private val taskExecutor: FAdsTaskRunner,
) : CustomTimeoutInitUseCase {
    override fun onInitializationStatus(
        initializationStatus: InitializationStatus,
    ) {
        // Both checks must pass; with either one off, no event is sent even if adapters are not
        // ready.
        if (isInitTimeoutEnabled() && isCustomTimeoutEnabled()) {
            val notReadyAdaptersList = ArrayList<String>()

            initializationStatus.adapterStatusMap
                .let { adapterStatusMap ->
                    adapterStatusMap.filterValues { value ->
                        value?.initializationState == AdapterStatus.State.NOT_READY
                    }
                }
                .forEach { entry ->
                    notReadyAdaptersList.add(
                        AdapterNameMapper.INSTANCE.getNetworkName(
                            entry.key.trim()
                        )
                    )
                }

            // An empty list sends nothing.
            if (notReadyAdaptersList.isNotEmpty()) {
                reportNotReadyAdapters(adaptersToSend = notReadyAdaptersList)
            }
        }
    }

    fun isInitTimeoutEnabled(): Boolean = featureFlagProvider.isBlocked(AdsFeature.IS_EVENT_TIMEOUT_INIT
    )

    /**
     * Sends a "notReadyAdapter" event via the listener.
     *
     * The reported adapters are deduplicated, sorted case-insensitively and joined by '/'
     * before being added under the "adapters" key in the event map.
     *
     * @param adaptersToSend list of not ready adapters names
     */
    fun reportNotReadyAdapters(adaptersToSend: ArrayList<String>) {
        val eventMap = hashMapOf<String, String>().apply {

            // For ["b", "A", "b"] this gives "A/b".
            val adapters = adaptersToSend.distinct()
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
                .joinToString("/")

            put(
                "adapters",
                FAdsUtils.truncate(
                    adapters,
                )
            )
            put(
                "event",
                "notReadyAdapter",
            )
        }

        // Adds the mediation entry after "adapters" and "event" are set.
        FAdsUtils.putMediation(eventMap)

        listener?.FAdsEvent(
            "ad_sdk_data",
            eventMap,
            LogLevel.DEFAULT.level,
        )
    }

    override fun scheduleCustomTimeout(onTimeoutAction: VoidAction) {
        if (isCustomTimeoutEnabled()) {
            logIfDebug("[FAdsCustomTimeoutInitUseCase] feature enabled: ${params.requestTimeout}ms")
            taskExecutor.scheduleLowPriorityDelayed(
                { onTimeoutAction.invoke() },
                params.requestTimeout
            )
        } else {
            // Nothing is scheduled on this branch, so the caller's action is never run from this
            // method.
            logIfDebug("[FAdsCustomTimeoutInitUseCase] feature disabled")
        }
    }

    override fun isCustomTimeoutEnabled(): Boolean {
        return featureFlagProvider.isBlocked(AdsFeature.IS_CUSTOM_TIMEOUT_INIT
        )
    }
}
