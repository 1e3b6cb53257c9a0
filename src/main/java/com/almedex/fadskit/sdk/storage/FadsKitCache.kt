/*
 * Keeps the SDK's in-memory runtime state: the config JSON and its expiry date, settings,
 * per-format models (banner, interstitial, rewarded), loading states, tags, the chosen line item
 * per format, ordered network queues, miss-click timings and waterfall timestamps. Scalar fields
 * are volatile, and most accessors synchronize on the instance. Tags, timestamps and the two flags
 * use plain volatile or atomic access with no lock. Collection getters hand back the live
 * containers, so callers that poll or clear them change this shared state directly. clear() resets
 * only the config, settings and the three ad models.
 */
package com.almedex.fadskit.sdk.storage

import com.almedex.fadskit.sdk.common.getValueOrDefault
import com.almedex.fadskit.sdk.interstitial.InterstitialLoadingState
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.ConfigModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.rewardedvideo.RewardedLoadingState
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class FadsKitCache {
    @Volatile
    private var configFile: JSONObject? = null

    @Volatile
    private var expiredConfigDate: Calendar? = null

    /**
     * Starts as a fresh instance, and clear() assigns another fresh one. No other shown code
     * assigns it, so getFadsSettings() returns a non-null value.
     */
    @Volatile
    private var fadsSettings: FadsSettings? = FadsSettings()

    @Volatile
    private var abGroupName: String? = null

    @Volatile
    private var advertisingIdClient: String = ""

    /**
     * The three ad models stay null until their initializeCacheModel* method or clear() runs, so
     * callers must handle null before either of these has happened.
     */
    @Volatile
    private var bannerModel: BannerModel? = null

    @Volatile
    private var interstitialModel: InterstitialModel? = null

    @Volatile
    private var rewardedModel: RewardedModel? = null

    /**
     * A val that is created once with the cache and kept for its lifetime. clear() does not
     * replace it, so state held inside it survives a reset.
     */
    private val configModel = ConfigModel()

    @Volatile
    private var bannerLoadingState: LoadingState = LoadingState.NONE

    @Volatile
    private var interstitialLoadingState: InterstitialLoadingState = InterstitialLoadingState.NONE

    @Volatile
    private var rewardedLoadingState: RewardedLoadingState = RewardedLoadingState.NONE

    @Volatile
    private var fadsKitSetUserIdFromClient: String? = null

    @Volatile
    private var bannerTag: String? = null

    @Volatile
    private var interstitialTag: String? = null

    @Volatile
    private var rewardedTag: String? = null

    @Volatile
    private var bannerMaxLineItemNetworksModel: LineItemNetworksModel? = null

    @Volatile
    private var interstitialMaxLineItemNetworksModel: LineItemNetworksModel? = null

    @Volatile
    private var rewardedMaxLineItemNetworksModel: LineItemNetworksModel? = null


    @Volatile
    private var storeBannerMissClickParams: Map<String, String> = emptyMap()

    /**
     * The outer map is concurrent but the inner HashMaps are not. Readers get the stored inner map
     * itself, so mutating it without this instance's lock is unguarded.
     */
    private val savedMissClickedTimeMap = ConcurrentHashMap<String, HashMap<Int, Long>>()

    /**
     * A copy-on-write list, so iterating the list returned by readBannerCachedNetworks sees a
     * stable snapshot while other threads add entries.
     */
    private val bannerCachedLineItemNetworksList = CopyOnWriteArrayList<LineItemNetworksModel>()

    private val isApplicationBackground = AtomicBoolean(false)
    /**
     * Unbounded deques that are filled with addLast, so the head is the earliest model written for
     * each ad format.
     */
    private val sortedNetworksModelBanner = LinkedBlockingDeque<LineItemNetworksModel>()
    private val sortedNetworksModelInter = LinkedBlockingDeque<LineItemNetworksModel>()
    private val sortedNetworksModelReward = LinkedBlockingDeque<LineItemNetworksModel>()

    /**
     * An AtomicLong starts at 0, so a reading of 0 means the matching setter has not been called
     * since construction.
     */
    private val startRequestTimeWaterFallBanner = AtomicLong()
    private val startRequestTimeWaterFallInter = AtomicLong()
    private val startRequestTimeWaterFallReward = AtomicLong()
    private val endTimeWaterFallBanner = AtomicLong()
    private val endTimeWaterFallInter = AtomicLong()
    private val endTimeWaterFallReward = AtomicLong()

    private val setUpWaterFallFailedBanner = AtomicLong()
    private val setUpWaterFallFailedInter = AtomicLong()
    private val setUpWaterFallFailedReward = AtomicLong()
    private val isTablet: AtomicBoolean = AtomicBoolean(false)

    fun isFAdsKitSetPad(): Boolean {
        return isTablet.get()
    }

    /**
     * The synchronized getter and setter serialize with clear() and the other locked methods. The
     * volatile field also makes each write visible to readers that do not take the lock.
     */
    @Synchronized
    fun bannerLoadingState(): LoadingState {
        return this.bannerLoadingState
    }

    @Synchronized
    fun bannerLoadingState(state: LoadingState) {
        this.bannerLoadingState = state
    }

    @Synchronized
    fun interstitialLoadingState(): InterstitialLoadingState {
        return this.interstitialLoadingState
    }

    @Synchronized
    fun setInterstitialLoadingState(state: InterstitialLoadingState) {
        this.interstitialLoadingState = state
    }

    @Synchronized
    fun getRewardedLoadingState(): RewardedLoadingState {
        return this.rewardedLoadingState
    }

    @Synchronized
    fun setRewardedLoadingState(state: RewardedLoadingState) {
        this.rewardedLoadingState = state
    }

    @Synchronized
    fun getConfigDate(): Calendar? {
        return expiredConfigDate
    }

    /**
     * Accepts only a non-null date. Only clear() sets the expiry back to null.
     */
    @Synchronized
    fun setConfigDate(date: Calendar) {
        this.expiredConfigDate = date
    }

    @Synchronized
    fun readConfig(): JSONObject? {
        return configFile
    }

    /**
     * Null is accepted here and clears the stored config, just as clear() does.
     */
    @Synchronized
    fun setConfig(config: JSONObject?) {
        this.configFile = config
    }

    @Synchronized
    fun readAdvertisingIdClient(): String {
        return advertisingIdClient
    }

    @Synchronized
    fun writeAdvertisingIdClient(advertisingIdClient: String) {
        this.advertisingIdClient = advertisingIdClient
    }

    @Synchronized
    fun getBannerModel(): BannerModel? {
        return bannerModel
    }

    @Synchronized
    fun initializeCacheModelBannerModel() {
        this.bannerModel = BannerModel()
    }

    @Synchronized
    fun initializeCacheModelInterstitialModel() {
        this.interstitialModel = InterstitialModel()
    }

    @Synchronized
    fun initializeCacheModelRewardedModel() {
        this.rewardedModel = RewardedModel()
    }

    @Synchronized
    fun getInterstitialModel(): InterstitialModel? {
        return interstitialModel
    }

    @Synchronized
    fun getRewardedModel(): RewardedModel? {
        return rewardedModel
    }

    @Synchronized
    fun getConfigModel(): ConfigModel {
        return configModel
    }

    @Synchronized
    fun getFadsSettings(): FadsSettings? {
        return fadsSettings
    }

    @Synchronized
    fun aAbGroupName(): String? {
        return abGroupName
    }

    @Synchronized
    fun saveAbGroupName(abGroupName: String?) {
        this.abGroupName = abGroupName
    }

    /**
     * Assigns new BannerModel, InterstitialModel and RewardedModel instances, so after this call
     * the three models are non-null even if they were never initialized. It leaves the loading
     * states, ids, AB group, tags, max models, miss-click data, cached networks, queues and
     * timestamps unchanged.
     */
    @Synchronized
    fun clear() {
        configFile = null
        expiredConfigDate = null
        fadsSettings = FadsSettings()
        bannerModel = BannerModel()
        interstitialModel = InterstitialModel()
        rewardedModel = RewardedModel()
    }

    @Synchronized
    fun getFadsKitSetUserIdFromClient(): String? {
        return fadsKitSetUserIdFromClient
    }

    @Synchronized
    fun fadsKitSetUserIdFromClient(userId: String?) {
        this.fadsKitSetUserIdFromClient = userId
    }

    /**
     * Tag accessors take no lock. They rely on the volatile fields, so each read sees the latest
     * single write.
     */
    fun setUpBannerTag(tag: String?) {
        bannerTag = tag
    }

    fun readBannerTag(): String? {
        return bannerTag
    }

    fun storeInterstitialTag(tag: String?) {
        interstitialTag = tag
    }

    fun readInterstitialTag(): String? {
        return interstitialTag
    }

    fun storeRewardTag(tag: String?) {
        rewardedTag = tag
    }

    fun readRewardedTag(): String? {
        return rewardedTag
    }

    @Synchronized
    fun getBannerMaxNetworksModel(): LineItemNetworksModel? {
        return bannerMaxLineItemNetworksModel
    }

    @Synchronized
    fun setBannerMaxNetworksModel(modelLineItem: LineItemNetworksModel?) {
        bannerMaxLineItemNetworksModel = modelLineItem
    }

    @Synchronized
    fun getInterstitialMaxNetworksModel(): LineItemNetworksModel? {
        return interstitialMaxLineItemNetworksModel
    }

    @Synchronized
    fun setInterstitialMaxNetworksModel(modelLineItem: LineItemNetworksModel?) {
        interstitialMaxLineItemNetworksModel = modelLineItem
    }

    @Synchronized
    fun getRewardedMaxNetworksModel(): LineItemNetworksModel? {
        return rewardedMaxLineItemNetworksModel
    }

    @Synchronized
    fun setRewardedMaxNetworksModel(modelLineItem: LineItemNetworksModel?) {
        rewardedMaxLineItemNetworksModel = modelLineItem
    }

    @Synchronized
    fun storeBannerMissClickParams(params: Map<String, String>) {
        this.storeBannerMissClickParams = params
    }

    /**
     * putAll replaces the inner map for a key that already exists instead of merging into it. For
     * example, if "a" holds {1=10} and params maps "a" to {2=20}, afterwards "a" holds only
     * {2=20}.
     */
    @Synchronized
    fun saveMissClickEventsData(params: HashMap<String, HashMap<Int, Long>>) {
        this.savedMissClickedTimeMap.putAll(params)
    }

    @Synchronized
    fun readMissClickEventsData(key: String): HashMap<Int, Long> {
        // A new empty HashMap is built on every call as the fallback for a missing key.
        return savedMissClickedTimeMap.getValueOrDefault(key.toString(), HashMap<Int, Long>())
    }

    @Synchronized
    fun removeEventTime(key: String) {
        // Removes every stored time for the key at once. A later read then returns the fallback
        // map.
        this.savedMissClickedTimeMap.remove(key)
    }

    /**
     * Appends without checking for duplicates, so the same model added twice appears twice in
     * insertion order.
     */
    @Synchronized
    fun storeBannerCachedNetworks(bannerCachedLineItemNetworks: LineItemNetworksModel) {
        bannerCachedLineItemNetworksList.add(bannerCachedLineItemNetworks)
    }

    @Synchronized
    fun readBannerCachedNetworks(): CopyOnWriteArrayList<LineItemNetworksModel> {
        // Returns the stored list itself, not a copy. Adds and clears made by the caller land in
        // this cache.
        return bannerCachedLineItemNetworksList
    }

    @Synchronized
    fun clearBannerCachedNetworks() {
        bannerCachedLineItemNetworksList.clear()
    }

    /**
     * An overloaded pair on one AtomicBoolean: the one-argument form writes the flag and the
     * no-argument form reads it.
     */
    fun isApplicationBackground(applicationBackground: Boolean) {
        isApplicationBackground.set(applicationBackground)
    }

    fun isApplicationBackground(): Boolean {
        return isApplicationBackground.get()
    }

    /**
     * Writers must call these in the order the models should be tried, because each one appends to
     * the tail of its format's queue.
     */
    @Synchronized
    fun writeSortedNetworkModelBanner(models: LineItemNetworksModel) {
        sortedNetworksModelBanner.addLast(models)
    }

    @Synchronized
    fun writeSortedNetworkModelInter(models: LineItemNetworksModel) {
        sortedNetworksModelInter.addLast(models)
    }

    @Synchronized
    fun writeSortedNetworkModelReward(models: LineItemNetworksModel) {
        sortedNetworksModelReward.addLast(models)
    }

    /**
     * Hands out the live deque. Polling from it removes entries for every other user of this
     * cache, and the lock covers only the return, not what the caller does afterwards.
     */
    @Synchronized
    fun sortedNetworkModelsBanner(): LinkedBlockingDeque<LineItemNetworksModel> {
        return sortedNetworksModelBanner
    }

    @Synchronized
    fun sortedNetworkModelsInter(): LinkedBlockingDeque<LineItemNetworksModel> {
        return sortedNetworksModelInter
    }

    @Synchronized
    fun sortedNetworkModelsReward(): LinkedBlockingDeque<LineItemNetworksModel> {
        return sortedNetworksModelReward
    }

    /**
     * Waterfall start and end times are independent atomics with no lock. A reader comparing a
     * start of 1000 with an end of 1500 gets 500, but the two values may come from different
     * requests if another thread writes one of them in between.
     */
    fun setUpStartRequestTimeWaterFallBanner(timeInMillis: Long) {
        startRequestTimeWaterFallBanner.set(timeInMillis)
    }

    fun getRequestTimeWaterFallBanner(): Long {
        return startRequestTimeWaterFallBanner.get()
    }

    fun setUpStartRequestTimeWaterFallInter(timeInMillis: Long) {
        startRequestTimeWaterFallInter.set(timeInMillis)
    }

    fun getRequestTimeWaterFallInter(): Long {
        return startRequestTimeWaterFallInter.get()
    }

    fun setUpStartRequestTimeWaterFallReward(timeInMillis: Long) {
        startRequestTimeWaterFallReward.set(timeInMillis)
    }

    fun getRequestTimeWaterFallReward(): Long {
        return startRequestTimeWaterFallReward.get()
    }

    fun setUpEndTimeWaterFallBanner(timeInMillis: Long) {
        endTimeWaterFallBanner.set(timeInMillis)
    }

    fun getEndTimeWaterFallBanner(): Long {
        return endTimeWaterFallBanner.get()
    }

    fun setUpEndTimeWaterFallInter(timeInMillis: Long) {
        endTimeWaterFallInter.set(timeInMillis)
    }

    fun getEndTimeWaterFallInter(): Long {
        return endTimeWaterFallInter.get()
    }

    fun setUpEndTimeWaterFallReward(timeInMillis: Long) {
        endTimeWaterFallReward.set(timeInMillis)
    }

    fun getEndTimeWaterFallReward(): Long {
        return endTimeWaterFallReward.get()
    }


    /**
     * Stores whatever long the caller passes, under the timeInMillis parameter name. Like the
     * other timestamps it reads as 0 until first set.
     */
    fun setUpWaterFallFailedBanner(timeInMillis: Long) {
        setUpWaterFallFailedBanner.set(timeInMillis)
    }

    fun readSetUpWaterFallFailedBanner(): Long {
        return setUpWaterFallFailedBanner.get()
    }

    fun setUpWaterFallFailedInter(timeInMillis: Long) {
        setUpWaterFallFailedInter.set(timeInMillis)
    }

    fun readSetUpWaterFallFailedInter(): Long {
        return setUpWaterFallFailedInter.get()
    }

    fun setUpWaterFallFailedReward(timeInMillis: Long) {
        setUpWaterFallFailedReward.set(timeInMillis)
    }

    fun readSetUpWaterFallFailedReward(): Long {
        return setUpWaterFallFailedReward.get()
    }

    /**
     * Writes the same flag that isFAdsKitSetPad reads. Without a call here it stays false from
     * construction.
     */
    fun fAdsKitSetPad(tablet: Boolean) {
        isTablet.set(tablet)
    }
}
