/*
 * Declares the storage contract for the ad SDK's banner, interstitial and rewarded formats. It
 * covers on/off toggles and their listeners, loading states, per-format network line-item models,
 * placements and tags, and plain key-value persistence. Banner, interstitial and rewarded each get
 * a parallel set of members, though the sets are not fully symmetric. The contract also exposes
 * shared helpers such as the observable manager, the date-time manager and the activity holder, so
 * one implementation can serve as the single state source.
 */
package com.almedex.fadskit.sdk.storage

import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter
import com.almedex.fadskit.sdk.common.BannerEnabledStateListener
import com.almedex.fadskit.sdk.common.BannerLoadingStateListener
import com.almedex.fadskit.sdk.common.FullAdStateVisibility
import com.almedex.fadskit.sdk.common.InterstitialEnabledStateListener
import com.almedex.fadskit.sdk.common.InterstitialLoadingsStateListener
import com.almedex.fadskit.sdk.common.ObservableManager
import com.almedex.fadskit.sdk.common.RewardedEnabledStateListener
import com.almedex.fadskit.sdk.common.RewardedLoadingsStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.common.system.ObjectActivity
import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.ConfigModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.NetworksDataNames
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.rewardedvideo.RewardedLoadingState

import java.util.concurrent.LinkedBlockingDeque

/**
 * Only signatures are declared here, so nullability in the return types is the only behaviour
 * callers can rely on.
 */
interface FadsKitRepository {

    fun isLogEnabled(): Boolean

    /**
     * Each toggle takes the new state for one format. The enabled-state subscriptions below pair
     * with these toggles.
     */
    fun fAdsKitBannerEnable(enable: Boolean)
    fun fAdsKitInterstitialEnable(enable: Boolean)
    fun fAdsKitRewardedEnable(enable: Boolean)

    fun subscribeBannerEnabledState(listener: BannerEnabledStateListener)
    fun subscribeRewardedState(listener: RewardedEnabledStateListener)
    fun subscribeInterstitialState(listener: InterstitialEnabledStateListener)

    fun subscribeBannerLoadingState(listener: BannerLoadingStateListener)
    fun subscribeInterstitialLoadingState(listener: InterstitialLoadingsStateListener)
    fun subscribeRewardedLoadingState(listener: RewardedLoadingsStateListener)

    /**
     * Loading-state listeners can be removed for all three formats.
     */
    fun unsubscribeBannerLoadingState(listener: BannerLoadingStateListener)
    fun unsubscribeInterstitialLoadingState(listener: InterstitialLoadingsStateListener)
    fun unsubscribeRewardedLoadingState(listener: RewardedLoadingsStateListener)

    /**
     * Enabled-state listeners can be removed only for interstitial and rewarded, because no banner
     * counterpart is declared.
     */
    fun unsubscribeInterstitialState(listener: InterstitialEnabledStateListener)
    fun unsubscribeRewardedState(listener: RewardedEnabledStateListener)

    fun configModel(): ConfigModel

    fun clearBannerCachedNetworks()

    /**
     * Cached banner networks go in one model at a time through the store method below and come out
     * together as a list.
     */
    fun readBannerCachedNetworks(): List<LineItemNetworksModel>

    fun storeBannerCachedNetworks(lineItemNetworksModel: LineItemNetworksModel)

    /**
     * Banner loading uses the shared LoadingState type, while interstitial and rewarded use their
     * own state types.
     */
    fun setBannerLoadingState(state: LoadingState)
    fun getBannerLoadingState(): LoadingState
    fun getBannerModel(): BannerModel?

    fun getRewardedModel(): RewardedModel?

    fun getInterstitialModel(): InterstitialModel?

    fun getInterstitialLoadingState(): InterstitialLoadingState

    fun setInterstitialLoadingState(state: InterstitialLoadingState)

    fun getRewardedLoadingState(): RewardedLoadingState

    fun setRewardedLoadingState(state: RewardedLoadingState)

    /**
     * Each format keeps one nullable network model with a setter that accepts null.
     */
    fun getBannerMaxNetworksModel(): LineItemNetworksModel?

    fun setBannerMaxNetworksModel(modelLineItem: LineItemNetworksModel?)

    fun getInterstitialMaxNetworksModel(): LineItemNetworksModel?

    fun setInterstitialMaxNetworksModel(modelLineItem: LineItemNetworksModel?)

    fun getRewardedMaxNetworksModel(): LineItemNetworksModel?

    fun setRewardedMaxNetworksModel(modelLineItem: LineItemNetworksModel?)

    /**
     * Settings may be absent, so callers must handle null.
     */
    fun getFadsSettings(): FadsSettings?

    fun storeBannerMissClickParams(params: Map<String, String>)
    /**
     * Placements and tags accept null. Of the tags, only the banner tag has a read method in this
     * contract.
     */
    fun storeBannerPlacement(placement: String?)

    fun storeInterPlacement(placement: String?)
    fun storeRewardPlacement(placement: String?)
    fun storeRewardTag(tag: String?)

    fun setUpBannerTag(tag: String?)
    fun storeInterstitialTag(tag: String?)
    fun readBannerTag(): String?

    fun getUniqueID(): String

    fun getObjectActivity(): ObjectActivity

    fun fadsKitSetUserIdFromClient(userId: String?)

    /**
     * The adapter is created from a class name plus local and server extras. Callers must handle a
     * null result.
     */
    fun createBannerAdapter(
        className: String,
        localExtras: Map<String, Any>,
        serverExtras: Map<String, String>,
        taskExecutor: TaskExecutor
    ): FadsCustomEventBannerAdapter?

    fun getFadsKitSetUserIdFromClient(): String?

    fun fadsKitDelegate(): FAdsKitListener?

    fun incrementBannerUserRequestId()
    fun incrementInterstitialUserRequestId()
    fun incrementRewardedUserRequestId()

    /**
     * The delay is looked up by a network string and returned as a Double, and no unit is stated
     * in the signature.
     */
    fun getExpiredDelayByNetworkType(network: String): Double

    fun observableManager(): ObservableManager
    fun dateTimeManager(): DateTimeManager

    /**
     * The int, boolean and string values are stored under caller-chosen keys. No string getter is
     * declared.
     */
    fun saveInt(key: String, value: Int)
    fun getInt(key: String): Int

    fun saveBoolean(key: String, value: Boolean)
    fun getBoolean(key: String): Boolean

    fun isTablet(): Boolean

    /**
     * Both overloads share one name: the overload with a parameter records the state, and the one
     * without reads it back.
     */
    fun isApplicationBackground(isApplicationBackground: Boolean)
    fun isApplicationBackground(): Boolean

    fun fullAdVisibilityStateChanged(clicked: Boolean)

    /**
     * The three lookups map a class name to network names per format and may return null when
     * nothing matches.
     */
    fun getBannerClassNameByNetworkType(className: String): NetworksDataNames?

    fun getInterstitialClassNameByNetworkType(className: String): NetworksDataNames?

    fun getRewardedClassNameByNetworkType(className: String): NetworksDataNames?

    fun saveString(key: String, value: String)

    fun saveAbGroupName(abGroupName: String?)

    /**
     * The queues use java.util.concurrent's LinkedBlockingDeque, so they can be shared across
     * threads. The write methods below add a single model to each format's queue.
     */
    fun sortedNetworkModelsBanner(): LinkedBlockingDeque<LineItemNetworksModel>

    fun sortedNetworkModelsInter(): LinkedBlockingDeque<LineItemNetworksModel>

    fun sortedNetworkModelsReward(): LinkedBlockingDeque<LineItemNetworksModel>

    fun writeSortedNetworkModelBanner(models: LineItemNetworksModel)

    fun writeSortedNetworkModelInter(models: LineItemNetworksModel)

    fun writeSortedNetworkModelReward(models: LineItemNetworksModel)

    fun subscribeFullAdVisibilityStateListener(listener: FullAdStateVisibility)
}
