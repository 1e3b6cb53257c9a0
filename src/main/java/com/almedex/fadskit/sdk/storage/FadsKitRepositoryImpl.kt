/*
 * Acts as one repository facade over four backends and holds no state of its own. The in-memory
 * FadsKitCache keeps ad configs, tags, loading states and network queues. SystemStorage keeps
 * persisted key-value flags and counters. ObservableManager keeps listener subscriptions and
 * broadcast state. Static helpers provide the service locator, network config parser, adapter
 * factory and expired-delay defaults. The enable toggles write both the cached config and the
 * observable state, so the stored flag and what subscribers observe agree. The remaining methods
 * mostly forward one-to-one to a single backend.
 */
package com.almedex.fadskit.sdk.storage

import com.almedex.fadskit.sdk.ads.BaseFadsNetworksConfigParser
import com.almedex.fadskit.sdk.ads.DefaultConfigForExpiredAdNetworks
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
import com.almedex.fadskit.sdk.factories.FadsCustomEventBannerAdapterFactory
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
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
 * Every collaborator is injected, so two instances built over the same cache, storage and
 * observable manager see and change the same state.
 */
internal class FadsKitRepositoryImpl(
    private val dateTimeManager: DateTimeManager,
    private val systemStorage: SystemStorage,
    private val fadsKitCache: FadsKitCache,
    private val observableManager: ObservableManager
) : FadsKitRepository {

    /**
     * The config flag is written before the observable value is assigned, so anything that reads
     * configModel() after the observable update already sees the new flag.
     */
    override fun fAdsKitBannerEnable(enable: Boolean) {
        fadsKitCache.getConfigModel().fAdsKitBannerEnable.set(enable)
        observableManager.bannerEnabledState = enable
    }


    /**
     * Same two-step order as the banner toggle: cached config first, then the observable
     * interstitial state.
     */
    override fun fAdsKitInterstitialEnable(enable: Boolean) {
        fadsKitCache.getConfigModel().fAdsKitInterstitialEnable.set(enable)
        observableManager.interstitialEnableState = enable
    }

    /**
     * Same two-step order as the banner toggle, applied to the rewarded config flag and observable
     * state.
     */
    override fun fAdsKitRewardedEnable(enable: Boolean) {
        fadsKitCache.getConfigModel().fAdsKitRewardedEnable.set(enable)
        observableManager.rewardedEnableState = enable
    }

    override fun fadsKitSetUserIdFromClient(userId: String?) {
        fadsKitCache.fadsKitSetUserIdFromClient(userId)
    }

    override fun dateTimeManager(): DateTimeManager = dateTimeManager

    /**
     * Looked up from the global service locator on every call rather than cached, so it returns
     * null whenever the locator or its delegate is absent.
     */
    override fun fadsKitDelegate(): FAdsKitListener? {
        return FadsKitServiceLocator.serviceLocator?.fAdsKitSetDelegate()
    }

    override fun saveAbGroupName(abGroupName: String?) {
        fadsKitCache.saveAbGroupName(abGroupName)
    }

    /**
     * The delay comes from the static defaults table keyed by network name, not from the cached
     * ConfigModel.
     */
    override fun getExpiredDelayByNetworkType(network: String): Double =
        DefaultConfigForExpiredAdNetworks.getDelay(network)

    /**
     * The tag is stored even when null, and is then logged with the banner set-up message, so a
     * null tag also appears in the log.
     */
    override fun setUpBannerTag(tag: String?) {
        fadsKitCache.setUpBannerTag(tag)
        LogManager.log(LogMessages.BANNER_SET_UP_TAG.text, tag)
    }

    override fun readBannerTag(): String? = fadsKitCache.readBannerTag()

    /**
     * Only the cache is updated here; banner loading subscribers are registered separately through
     * subscribeBannerLoadingState.
     */
    override fun setBannerLoadingState(state: LoadingState) {
        fadsKitCache.bannerLoadingState(state)
    }

    override fun getBannerLoadingState(): LoadingState = fadsKitCache.bannerLoadingState()

    override fun subscribeBannerLoadingState(listener: BannerLoadingStateListener) {
        observableManager.subscribeBannerState(listener)
    }

    override fun unsubscribeBannerLoadingState(listener: BannerLoadingStateListener) {
        observableManager.unsubscribeBannerState(listener)
    }


    override fun subscribeInterstitialLoadingState(listener: InterstitialLoadingsStateListener) {
        observableManager.subscribeInterstitialLoadingState(listener)
    }

    override fun unsubscribeInterstitialLoadingState(listener: InterstitialLoadingsStateListener) {
        observableManager.unsubscribeInterstitialLoadingState(listener)
    }

    override fun setInterstitialLoadingState(state: InterstitialLoadingState) {
        fadsKitCache.setInterstitialLoadingState(state)
    }

    override fun getInterstitialLoadingState(): InterstitialLoadingState {
        return fadsKitCache.interstitialLoadingState()
    }

    override fun subscribeInterstitialState(listener: InterstitialEnabledStateListener) {
        observableManager.subscribeInterstitialState(listener)
    }

    override fun unsubscribeInterstitialState(listener: InterstitialEnabledStateListener) {
        observableManager.unsubscribeInterstitialState(listener)
    }

    /**
     * Stores the tag in the cache, then logs it, matching setUpBannerTag.
     */
    override fun storeInterstitialTag(tag: String?) {
        fadsKitCache.storeInterstitialTag(tag)
        LogManager.log(LogMessages.INTERSTITIAL_SET_UP_TAG.text, tag)
    }

    /**
     * Adds one line item at a time to the cache's sorted banner queue; sortedNetworkModelsBanner
     * hands that queue back as a LinkedBlockingDeque.
     */
    override fun writeSortedNetworkModelBanner(models: LineItemNetworksModel) {
        fadsKitCache.writeSortedNetworkModelBanner(models)
    }

    override fun sortedNetworkModelsBanner(): LinkedBlockingDeque<LineItemNetworksModel> {
        return fadsKitCache.sortedNetworkModelsBanner()
    }

    override fun writeSortedNetworkModelInter(models: LineItemNetworksModel) {
        fadsKitCache.writeSortedNetworkModelInter(models)
    }

    override fun sortedNetworkModelsInter(): LinkedBlockingDeque<LineItemNetworksModel> {
        return fadsKitCache.sortedNetworkModelsInter()
    }

    /**
     * Null is accepted and passed through to the cache, which is how the max interstitial model
     * can be cleared.
     */
    override fun setInterstitialMaxNetworksModel(modelLineItem: LineItemNetworksModel?) {
        fadsKitCache.setInterstitialMaxNetworksModel(modelLineItem)
    }

    override fun getInterstitialMaxNetworksModel(): LineItemNetworksModel? {
        return fadsKitCache.getInterstitialMaxNetworksModel()
    }

    override fun subscribeRewardedLoadingState(listener: RewardedLoadingsStateListener) {
        observableManager.subscribeRewardedLoadingState(listener)
    }

    override fun unsubscribeRewardedLoadingState(listener: RewardedLoadingsStateListener) {
        observableManager.unsubscribeRewardedLoadingState(listener)
    }

    override fun setRewardedLoadingState(state: RewardedLoadingState) {
        fadsKitCache.setRewardedLoadingState(state)
    }

    override fun getRewardedLoadingState(): RewardedLoadingState {
        return fadsKitCache.getRewardedLoadingState()
    }

    /**
     * Stores the tag in the cache, then logs it, matching the banner and interstitial tag setters.
     */
    override fun storeRewardTag(tag: String?) {
        fadsKitCache.storeRewardTag(tag)
        LogManager.log(LogMessages.REWARDED_SET_UP_TAG.text, tag)
    }

    override fun writeSortedNetworkModelReward(models: LineItemNetworksModel) {
        fadsKitCache.writeSortedNetworkModelReward(models)
    }

    override fun sortedNetworkModelsReward(): LinkedBlockingDeque<LineItemNetworksModel> {
        return fadsKitCache.sortedNetworkModelsReward()
    }

    override fun setRewardedMaxNetworksModel(modelLineItem: LineItemNetworksModel?) {
        fadsKitCache.setRewardedMaxNetworksModel(modelLineItem)
    }

    override fun getRewardedMaxNetworksModel(): LineItemNetworksModel? {
        return fadsKitCache.getRewardedMaxNetworksModel()
    }

    override fun subscribeRewardedState(listener: RewardedEnabledStateListener) {
        observableManager.subscribeRewardedState(listener)
    }

    override fun unsubscribeRewardedState(listener: RewardedEnabledStateListener) {
        observableManager.unsubscribeRewardedState(listener)
    }

    override fun configModel(): ConfigModel {
        return fadsKitCache.getConfigModel()
    }

    override fun subscribeBannerEnabledState(listener: BannerEnabledStateListener) {
        observableManager.subscribeBannerEnabledState(listener)
    }

    /**
     * The safe call drops the placement without error when no banner model is cached yet, so the
     * model must exist before the placement is stored.
     */
    override fun storeBannerPlacement(placement: String?) {
        getBannerModel()?.bannerPlacement = placement
    }

    override fun getBannerModel(): BannerModel? {
        return fadsKitCache.getBannerModel()
    }

    override fun storeBannerMissClickParams(params: Map<String, String>) {
        fadsKitCache.storeBannerMissClickParams(params)
    }

    override fun readBannerCachedNetworks(): List<LineItemNetworksModel> {
        return fadsKitCache.readBannerCachedNetworks()
    }

    /**
     * Cached banner networks accumulate one line item per call until clearBannerCachedNetworks
     * empties them.
     */
    override fun storeBannerCachedNetworks(lineItemNetworksModel: LineItemNetworksModel) {
        fadsKitCache.storeBannerCachedNetworks(lineItemNetworksModel)
    }

    override fun clearBannerCachedNetworks() {
        fadsKitCache.clearBannerCachedNetworks()
    }

    /**
     * The storage method for strings is named putString, unlike the save-prefixed methods used for
     * booleans and ints.
     */
    override fun saveString(key: String, value: String) {
        systemStorage.putString(key, value)
    }

    override fun saveBoolean(key: String, value: Boolean) {
        systemStorage.saveBoolean(key, value)
    }

    override fun saveInt(key: String, value: Int) {
        systemStorage.saveInt(key, value)
    }

    override fun getBoolean(key: String): Boolean {
        return systemStorage.getBoolean(key)
    }

    override fun getInt(key: String): Int {
        return systemStorage.getInt(key)
    }

    override fun setBannerMaxNetworksModel(modelLineItem: LineItemNetworksModel?) {
        fadsKitCache.setBannerMaxNetworksModel(modelLineItem)
    }

    override fun getBannerMaxNetworksModel(): LineItemNetworksModel? {
        return fadsKitCache.getBannerMaxNetworksModel()
    }

    override fun getFadsSettings(): FadsSettings? {
        return fadsKitCache.getFadsSettings()
    }

    /**
     * Either source is enough. For example, a persisted "isSetPad" of false together with a cache
     * pad flag of true still returns true.
     */
    override fun isTablet(): Boolean {
        val isTablet = systemStorage.getBoolean("isSetPad")
        return isTablet || (fadsKitCache.isFAdsKitSetPad())
    }

    /**
     * A missing FadsSettings or a null logEnable counts as false, so the persisted "isLogEnabled"
     * key alone can still turn logging on.
     */
    override fun isLogEnabled(): Boolean {
        val isLogEnabled = fadsKitCache.getFadsSettings()?.logEnable?.get() ?: false
        return isLogEnabled || systemStorage.getBoolean("isLogEnabled")
    }

    override fun getUniqueID(): String {
        return systemStorage.getUniqueID()
    }

    /**
     * A new wrapper is built on each call; it holds a null activity when the service locator is
     * not set up.
     */
    override fun getObjectActivity(): ObjectActivity {
        return ObjectActivity(FadsKitServiceLocator.serviceLocator?.getActivity())
    }

    /**
     * The banner, interstitial and rewarded lookups all call the same parser method, so the ad
     * type does not change the result for a given class name.
     */
    override fun getBannerClassNameByNetworkType(className: String): NetworksDataNames? {
        return BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(className)
    }

    override fun getInterstitialClassNameByNetworkType(className: String): NetworksDataNames? {
        return BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(className)
    }

    override fun getRewardedClassNameByNetworkType(className: String): NetworksDataNames? {
        return BaseFadsNetworksConfigParser.getAdapterConfigClassNameByNetworkType(className)
    }

    /**
     * Reads the stored counter and writes it back plus one. For example, a stored 4 becomes 5
     * under "inter_user_request_id".
     */
    override fun incrementInterstitialUserRequestId() {
        systemStorage.saveInt("inter_user_request_id", systemStorage.getInt("inter_user_request_id")+1)
    }

    /**
     * Same read-plus-one-write pattern as the interstitial counter, under the key
     * "banner_user_request_id".
     */
    override fun incrementBannerUserRequestId() {
        systemStorage.saveInt("banner_user_request_id", systemStorage.getInt("banner_user_request_id")+1)
    }

    /**
     * Same read-plus-one-write pattern as the interstitial counter, under the key
     * "rewarded_user_request_id".
     */
    override fun incrementRewardedUserRequestId() {
        systemStorage.saveInt("rewarded_user_request_id", systemStorage.getInt("rewarded_user_request_id")+1)
    }

    override fun getInterstitialModel(): InterstitialModel? {
        return fadsKitCache.getInterstitialModel()
    }

    /**
     * As with banners, the placement is dropped when no interstitial model is cached.
     */
    override fun storeInterPlacement(placement: String?) {
        getInterstitialModel()?.interPlacement = placement
    }

    /**
     * As with banners, the placement is dropped when no rewarded model is cached.
     */
    override fun storeRewardPlacement(placement: String?) {
        getRewardedModel()?.rewardPlacement = placement
    }

    override fun getRewardedModel(): RewardedModel? {
        return fadsKitCache.getRewardedModel()
    }

    /**
     * Adapter construction is delegated entirely to the static factory; this repository keeps no
     * reference to the adapter it returns.
     */
    override fun createBannerAdapter(className: String, localExtras: Map<String, Any>, serverExtras: Map<String, String>, taskExecutor: TaskExecutor): FadsCustomEventBannerAdapter {
        return FadsCustomEventBannerAdapterFactory.create(className, localExtras, serverExtras, taskExecutor)
    }

    @Synchronized
    override fun subscribeFullAdVisibilityStateListener(listener: FullAdStateVisibility) {
        observableManager.subscribeFullAdVisibilityStateListener(listener)
    }

    /**
     * The boolean parameter is assigned directly as the observable full-ad visibility state under
     * the same instance lock as the subscription.
     */
    @Synchronized
    override fun fullAdVisibilityStateChanged(clicked: Boolean) {
        observableManager.fullAdVisibilityState = clicked
    }

    /**
     * Setter overload; the no-argument overload below reads back the same cached flag.
     */
    override fun isApplicationBackground(isApplicationBackground: Boolean) {
        fadsKitCache.isApplicationBackground(isApplicationBackground)
    }

    override fun isApplicationBackground(): Boolean = fadsKitCache.isApplicationBackground()

    /**
     * Returns the shared manager itself, so callers can subscribe or set state directly without
     * going through the wrapper methods above.
     */
    override fun observableManager(): ObservableManager {
        return observableManager
    }

    /**
     * Returns the user id stored by fadsKitSetUserIdFromClient, which may be null.
     */
    override fun getFadsKitSetUserIdFromClient(): String? {
         return fadsKitCache.getFadsKitSetUserIdFromClient()
    }
}
