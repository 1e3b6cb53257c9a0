/*
 * Picks which ad-network adapter SDKs to start and hands them to the adapters manager for
 * initialization. Adapter configuration class names are gathered into a set, and each name's
 * server line-item params go into a map under the same name; initSDK passes both on, registering
 * the names before calling initialize. Startup from config uses the explicit initializeSDKs list,
 * or, when that list is empty, does the work in a task given to
 * taskExecutor.runOnBackgroundThread. Both paths add the bidding line items of the banner,
 * interstitial and rewarded models. If no name is collected, the listeners get an empty result at
 * once. Four of the five overrides are synchronized on the instance.
 */
package com.almedex.fadskit.sdk.initialization

import android.content.Context

import com.almedex.fadskit.sdk.ads.BaseFadsNetworksConfigParser
import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfigSdkInitializationListener
import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfiguration
import com.almedex.fadskit.sdk.baseadapters.FadsAdaptersConfigurationManager
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.system.ObjectActivity
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.RewardedModel

import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * This is use case which work with SDK initialization process
 *
 */
class FadsInitializationSDKUseCase(
    private val adaptersManager: FadsAdaptersConfigurationManager,
    private val taskExecutor: TaskExecutor
) : IFadsInitializationSDKUseCase {

    /**
     * Builds a one-entry map from adapter name to params; for example, key "X" with params P gives
     * {X=P}. It is used when only a single adapter is started from one line item.
     */
    @Synchronized
    private fun createNetworkMediationConfigurations(
        key: String,
        value: Map<String, String>
    ): HashMap<String, Map<String, String>> {
        return hashMapOf<String, Map<String, String>>().apply {
            put(key, value)
        }
    }

    /**
     * Keeps the names whose adapter the manager does not report as already invoked for init,
     * because filterNotTo drops every name where the predicate is true. For example, {A, B} with
     * only A invoked gives {B}, and an empty input gives an empty set.
     */
    internal fun getNotInitializedSDK(adapterConfigurationClasses: Set<String>): Set<String> {
        return mutableSetOf<String>().apply {
            adapterConfigurationClasses.filterNotTo(this) { isAdapterWasInvokedForInit(it) }
        }
    }

    /**
     * The taskExecutor parameter shadows the constructor field, and both callers in this class
     * pass that field. The manager receives the full name set through adaptersConfigurationNameSDK
     * before initialize is called with the same set and configurations.
     */
    internal fun initSDK(
        context: Context,
        taskExecutor: TaskExecutor,
        namesOfSdk: Set<String>,
        networkMediationConfigurations: Map<String, Map<String, String>>,
        listenerAdapterConfig: FadsAdapterConfigSdkInitializationListener,
        networkFinishedListener: FadsOnNetworkInitializationFinishedListener
    ) {
        adaptersManager.adaptersConfigurationNameSDK(namesOfSdk)
        adaptersManager.initialize(
            context, taskExecutor, namesOfSdk,
            networkMediationConfigurations, listenerAdapterConfig, networkFinishedListener
        )
    }

    /**
     * Fills the caller's set and map in place instead of returning new ones. A line item counts
     * only when useBidding is set and its network resolves to an adapter; otherwise it is skipped.
     * The set drops duplicate names, but the map assignment overwrites. If a banner item and a
     * rewarded item both resolve to adapter A, the rewarded item's params are the ones kept,
     * because the models are scanned in the order banner, interstitial, rewarded.
     */
    private fun setUpSDKThatSupportBidding(
        bannerModel: BannerModel?,
        interstitialModel: InterstitialModel?,
        rewardedModel: RewardedModel?,
        namesOfSdk: MutableSet<String>,
        configurations: MutableMap<String, Map<String, String>>,
        finishSetup: () -> Unit
    ) {
        bannerModel?.networkModelLineItems?.iterator()?.forEach { item ->
            if (item.useBidding.get()) {
                BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(item.network)
                    ?.let {
                        namesOfSdk.add(it.adapterConfigurationName)
                        configurations[it.adapterConfigurationName] = item.readServerLineItemParams()
                    }
            }
        }
        interstitialModel?.networkModelLineItems?.iterator()?.forEach { item ->
            if (item.useBidding.get()) {
                BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(item.network)
                    ?.let {
                        namesOfSdk.add(it.adapterConfigurationName)
                        configurations[it.adapterConfigurationName] = item.readServerLineItemParams()
                    }
            }
        }
        rewardedModel?.networkModelLineItems?.iterator()?.forEach { item ->
            if (item.useBidding.get()) {
                BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(item.network)
                    ?.let {
                        namesOfSdk.add(it.adapterConfigurationName)
                        configurations[it.adapterConfigurationName] = item.readServerLineItemParams()
                    }
            }
        }
        // Runs once on the calling thread after all three scans, even when all three models are
        // null, so the callback always sees the final set and map.
        finishSetup()
    }

    /**
     * A null ObjectActivity, or one whose activity is null, reaches refreshToken as a null
     * activity.
     */
    @Synchronized
    override fun getBidTokenFromAdapter(context: ObjectActivity?, name: String): String? =
        adaptersManager.refreshToken(context?.activity, name)

    @Synchronized
    override fun initializeSDKbyNetworksType(
        activity: ObjectActivity,
        modelLineItem: LineItemNetworksModel?,
        adapterConfigSdkInitializationListener: FadsAdapterConfigSdkInitializationListener,
        networkFinishedListener: FadsOnNetworkInitializationFinishedListener
    ) {
        // When the wrapped activity is null, nothing is started and neither listener is called.
        activity.activity?.let { act ->
            val networkName = modelLineItem?.network.orEmpty()
            BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(networkName)
                ?.let { names ->
                    initSDK(
                        act,
                        taskExecutor,
                        setOf(names.adapterConfigurationName),
                        createNetworkMediationConfigurations(
                            names.adapterConfigurationName,
                            modelLineItem?.readServerLineItemParams() ?: mapOf()
                        ),
                        adapterConfigSdkInitializationListener,
                        networkFinishedListener
                    )
                }
        }
    }

    @Synchronized
    override fun initializeSDKsByNetworkTypeFromConfig(
        context: Context,
        fadsSettings: FadsSettings?,
        bannerModel: BannerModel?,
        interstitialModel: InterstitialModel?,
        rewardedModel: RewardedModel?,
        listenerAdapterConfig: FadsAdapterConfigSdkInitializationListener,
        networkFinishedListener: FadsOnNetworkInitializationFinishedListener
    ) {
        LogManager.log(LogMessages.INITIALIZED_SDK_FROM_CONFIG.text)
        // A null fadsSettings only produces the log line above; no SDK is started and neither
        // listener hears back.
        fadsSettings?.let { settings ->
            val namesOfSdk: MutableSet<String> = Collections.synchronizedSet(HashSet())
            val networkMediationConfigurations: MutableMap<String, Map<String, String>> =
                Collections.synchronizedMap(hashMapOf())
            if (settings.initializeSDKs.isEmpty()) {
                taskExecutor.runOnBackgroundThread {
                    setUpSDKThatSupportBidding(
                        bannerModel,
                        interstitialModel,
                        rewardedModel,
                        namesOfSdk,
                        networkMediationConfigurations
                    ) {
                        // When no adapter name was collected, both listeners are told right away,
                        // with an empty LinkedHashMap and the EMPTY_CONFIGURATION text. In this
                        // branch the call comes from within the background task.
                        if (namesOfSdk.isEmpty()) {
                            listenerAdapterConfig.onInitializationFinished(LinkedHashMap())
                            networkFinishedListener.onNetworkInitializationFinished(
                                FadsAdapterConfiguration::class.java,
                                LogMessages.EMPTY_CONFIGURATION.text
                            )
                        } else {
                            // The check only decides whether to call initSDK; once called, it
                            // still passes the whole namesOfSdk set, not just the uninitialized
                            // subset. If every adapter was already invoked, nothing runs and the
                            // listeners are not called.
                            val sdkNotInitialized = getNotInitializedSDK(namesOfSdk)
                            if (sdkNotInitialized.isNotEmpty()) {
                                initSDK(
                                    context,
                                    taskExecutor,
                                    namesOfSdk,
                                    networkMediationConfigurations,
                                    listenerAdapterConfig,
                                    networkFinishedListener
                                )
                            }
                        }
                    }
                }
            } else {
                // Entries whose network has no adapter are skipped. A later entry for the same
                // adapter overwrites the params of an earlier one, and the bidding scan below can
                // overwrite them again.
                settings.initializeSDKs.forEach { sdk ->
                    val names = BaseFadsNetworksConfigParser
                        .getAdapterConfigClassNameByNetworkType(sdk.lineItemNetworksModel.network)
                    if (names != null) {
                        namesOfSdk.add(names.adapterConfigurationName)
                        networkMediationConfigurations[names.adapterConfigurationName] =
                            sdk.lineItemNetworksModel.readServerLineItemParams()
                    }
                }
                // Unlike the empty-list branch, this scan and the initSDK call run on the caller's
                // thread while this method's lock is still held.
                setUpSDKThatSupportBidding(
                    bannerModel,
                    interstitialModel,
                    rewardedModel,
                    namesOfSdk,
                    networkMediationConfigurations
                ) {
                    if (namesOfSdk.isEmpty()) {
                        listenerAdapterConfig.onInitializationFinished(LinkedHashMap())
                        networkFinishedListener.onNetworkInitializationFinished(
                            FadsAdapterConfiguration::class.java,
                            LogMessages.EMPTY_CONFIGURATION.text
                        )
                    } else {
                        val sdkNotInitialized = getNotInitializedSDK(namesOfSdk)
                        if (sdkNotInitialized.isNotEmpty()) {
                            initSDK(
                                context,
                                taskExecutor,
                                namesOfSdk,
                                networkMediationConfigurations,
                                listenerAdapterConfig,
                                networkFinishedListener
                            )
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    override fun isAdapterWasInvokedForInit(key: String): Boolean =
        adaptersManager.isAdapterCalledForInit(key)

    /**
     * A null fadsSettings is treated as having no SDKs to initialize, so the result is true.
     * Unlike the other overrides, this one is not synchronized.
     */
    override fun isInitializeSDKsEmpty(fadsSettings: FadsSettings?): Boolean =
        fadsSettings?.initializeSDKs?.isEmpty() ?: true
}
