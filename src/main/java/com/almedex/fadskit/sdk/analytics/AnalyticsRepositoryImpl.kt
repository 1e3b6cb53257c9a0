/*
 * Serves the analytics layer by forwarding most calls to the cache, system storage, device
 * manager, database agent or network manager, adding a little logic on the way. Database records
 * pass through MappersDb in both directions between AnalyticsEntity and AnalyticsDataModel. When
 * records are read for sending, each sum is first formatted to two digits after the dot. A record
 * is inserted only when enough data-dir space is free. It is sent only when the cached config has
 * a statistics URL. Counting, inserting and sum/count updates lock on the repository instance.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.analytics.db.AnalyticsEntity
import com.almedex.fadskit.sdk.analytics.db.DataBaseAnalyticsAgent
import com.almedex.fadskit.sdk.analytics.db.MappersDb
import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.common.formatValueAfterDotDouble
import com.almedex.fadskit.sdk.common.system.DeviceManager
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.keys.KEY_STAT_LIMIT_COUNT_DEFAULT
import com.almedex.fadskit.sdk.keys.KEY_STAT_MIN_LIMIT_COUNT_DEFAULT
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.RewardedModel
import com.almedex.fadskit.sdk.network.NetworkManager
import com.almedex.fadskit.sdk.network.Result
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.SystemStorage
import org.json.JSONObject
import java.util.Date
import java.util.HashMap

/**
 * Construction takes every collaborator, except the SDK delegate, which fadsKitDelegate reads from
 * the global service locator at call time.
 */
internal class AnalyticsRepositoryImpl(
    private val cache: FadsKitCache,
    private val systemStorage: SystemStorage,
    private val networkManager: NetworkManager,
    private val dBAnalyticsAgent: DataBaseAnalyticsAgent,
    private val deviceManager: DeviceManager
) : AnalyticsRepository {
    override fun deleteAllSendRecords() {
        dBAnalyticsAgent.deleteAllSendRecords()
    }

    override fun getAbTestGroupName(): String? {
        return cache.aAbGroupName()
    }

    /**
     * The database agent picks the matching records itself, and each entity is mapped to its
     * domain model in order; an empty query result yields an empty list.
     */
    override fun getAllRecordWithStatusInProgress(sendingStatus: Int): List<AnalyticsDataModel> {
        val responseDb: List<AnalyticsEntity> =
            dBAnalyticsAgent.getAllRecordWithStatusInProgress()
        val response: MutableList<AnalyticsDataModel> = mutableListOf()
        responseDb.forEach {
            response.add(
                MappersDb.entityToDomain(
                    it
                )
            )
        }
        return response
    }

    override fun getAnalyticsEntitiesForSend(
        statMinLimitCount: Int,
        date: Date
    ): List<AnalyticsDataModel> {
        val responseDb =
            dBAnalyticsAgent.getAnalyticsEntitiesForSend(statMinLimitCount, date)
        // copy leaves the fetched entity untouched and hands the mapper a version whose sum has
        // two digits after the dot.
        return responseDb.map {
            MappersDb.entityToDomain(
                it.copy(
                    sum = it.sum.formatValueAfterDotDouble(
                        2
                    )
                )
            )
        }
    }

    /**
     * Locking on the instance keeps this count from running at the same time as insert or
     * updateFieldsSumAndCount on the same repository.
     */
    @Synchronized
    override fun getSizeAnalyticsEntitiesForSend(statLimitCount: Int, date: Date): Int {
        return dBAnalyticsAgent.getSizeAnalyticsEntitiesForSend(
            statLimitCount,
            date
        )
    }

    override fun getUniqueID() = systemStorage.getUniqueID()

    override fun getBannerModel(): BannerModel? {
        return cache.getBannerModel()
    }

    override fun getInterstitialModel(): InterstitialModel? {
        return cache.getInterstitialModel()
    }

    override fun getRewardedModel(): RewardedModel? {
        return cache.getRewardedModel()
    }

    override fun getFadsSettings(): FadsSettings? {
        return cache.getFadsSettings()
    }

    /**
     * Returns null when no settings are cached, the same as getFadsSettings.
     */
    override fun getServerDate(): Date? {
        return cache.getFadsSettings()?.serverDate
    }

    override fun readMissClickEventsData(key: String): HashMap<Int, Long> {
        return cache.readMissClickEventsData(key)
    }

    override fun getEndTimeWaterFallBanner(): Long {
        return cache.getEndTimeWaterFallBanner()
    }

    override fun getEndTimeWaterFallInter(): Long {
        return cache.getEndTimeWaterFallInter()
    }

    override fun getEndTimeWaterFallReward(): Long {
        return cache.getEndTimeWaterFallReward()
    }

    override fun getRequestTimeWaterFallBanner(): Long {
        return cache.getRequestTimeWaterFallBanner()
    }

    override fun getRequestTimeWaterFallInter(): Long {
        return cache.getRequestTimeWaterFallInter()
    }

    override fun getRequestTimeWaterFallReward(): Long {
        return cache.getRequestTimeWaterFallReward()
    }

    override fun readSetUpWaterFallFailedBanner(): Long {
        return cache.readSetUpWaterFallFailedBanner()
    }

    override fun readSetUpWaterFallFailedInter(): Long {
        return cache.readSetUpWaterFallFailedInter()
    }

    override fun readSetUpWaterFallFailedReward(): Long {
        return cache.readSetUpWaterFallFailedReward()
    }

    override fun setUpEndTimeWaterFallBanner(timeInMillis: Long) {
        cache.setUpEndTimeWaterFallBanner(timeInMillis)
    }

    override fun setUpEndTimeWaterFallInter(timeInMillis: Long) {
        cache.setUpEndTimeWaterFallInter(timeInMillis)
    }

    override fun setUpEndTimeWaterFallReward(timeInMillis: Long) {
        cache.setUpEndTimeWaterFallReward(timeInMillis)
    }

    override fun setUpStartRequestTimeWaterFallBanner(timeInMillis: Long) {
        cache.setUpStartRequestTimeWaterFallBanner(timeInMillis)
    }

    override fun setUpStartRequestTimeWaterFallInter(timeInMillis: Long) {
        cache.setUpStartRequestTimeWaterFallInter(timeInMillis)

    }

    override fun setUpStartRequestTimeWaterFallReward(timeInMillis: Long) {
        cache.setUpStartRequestTimeWaterFallReward(timeInMillis)
    }

    override fun setUpWaterFallFailedBanner(timeInMillis: Long) {
        cache.setUpWaterFallFailedBanner(timeInMillis)
    }

    override fun setUpWaterFallFailedInter(timeInMillis: Long) {
        cache.setUpWaterFallFailedInter(timeInMillis)
    }

    override fun setUpWaterFallFailedReward(timeInMillis: Long) {
        cache.setUpWaterFallFailedReward(timeInMillis)
    }

    override fun saveMissClickEventsData(params: HashMap<String, HashMap<Int, Long>>) {
        cache.saveMissClickEventsData(params)
    }

    /**
     * The default is used when no settings are cached, when the limit field is null, or when its
     * get() yields null.
     */
    override fun statLimitCount(): Int {
        return cache.getFadsSettings()?.statLimitCount?.get() ?: KEY_STAT_LIMIT_COUNT_DEFAULT
    }

    /**
     * The same fallback rule as statLimitCount applies, with the minimum-limit default.
     */
    override fun statMinLimitCount(): Int {
        return cache.getFadsSettings()?.statMinLimitCount?.get() ?: KEY_STAT_MIN_LIMIT_COUNT_DEFAULT
    }

    /**
     * Returns whatever the database agent's insert returns, or -1 when the space check fails. The
     * check is strict, so exactly 100 MB free still gives -1. The current app client version is
     * taken from the device manager rather than from the caller.
     */
    @Synchronized
    override fun insert(
        waterfall: String,
        eventType: String,
        sum: Double,
        date: Date,
        sendStatus: Int,
        oid: Int,
        count: Int,
        network: String,
        revenue: String
    ): Long {
        // records are only stored while more than 100 MB of data dir space is free
        return if (deviceManager.getAvailableDataDirSpaceInMB() > 100L) {
            val model = MappersDb.creteAnalyticsDataModel(
                waterfall,
                eventType,
                sum,
                date,
                sendStatus,
                oid,
                count,
                network,
                deviceManager.getAppClientVersion(),
                revenue
            )
            dBAnalyticsAgent.insert(
                model
            )
        } else {
            // Free space is queried a second time for the log message, so the logged figure can
            // differ from the one that failed the check.
            LogManager.log(
                AnalyticsMessages.ANALYTICS_INSERT_RECORD_ERROR.text,
                deviceManager.getAvailableDataDirSpaceInMB()
            )
            -1L
        }
    }

    /**
     * Returns null when the service locator has not been set up or returns no delegate.
     */
    override fun fadsKitDelegate(): FAdsKitListener? {
        return FadsKitServiceLocator.serviceLocator?.fAdsKitSetDelegate()

    }

    override fun readRewardedTag(): String? {
        return cache.readRewardedTag()
    }

    override fun readAdvertisingIdClient(): String {
        return cache.readAdvertisingIdClient()
    }

    override fun getBannerMaxNetworksModel(): LineItemNetworksModel? {
        return cache.getBannerMaxNetworksModel()
    }

    override fun readBannerTag(): String? {
        return cache.readBannerTag()
    }

    override fun getInternetConnectionName(): String {
        return deviceManager.getInternetConnectionName()

    }

    override fun getInterstitialMaxNetworksModel(): LineItemNetworksModel? {
        return cache.getInterstitialMaxNetworksModel()
    }

    override fun readInterstitialTag(): String? {
        return cache.readInterstitialTag()
    }

    override fun getRewardedMaxNetworksModel(): LineItemNetworksModel? {
        return cache.getRewardedMaxNetworksModel()
    }

    override fun getFadsKitSetUserIdFromClient(): String? {
        return cache.getFadsKitSetUserIdFromClient()
    }

    override fun removeEventTime(key: String) {
        cache.removeEventTime(key)
    }

    /**
     * The read and the write here must use the identical key string, including its leading space,
     * or the stored delta is not found.
     */
    override fun getDeltaBetwenDate(): Long {
        return systemStorage.getLong(" delta_time")
    }

    override fun saveDeltaBetwenDate(second: Long) {
        systemStorage.saveLong(" delta_time", second)
    }

    /**
     * The counter is stored as an Int and returned as its decimal string; the rewarded and
     * interstitial getters follow the same pattern with their own keys.
     */
    override fun getBannerUserRequestId(): String {
        return systemStorage.getInt("banner_user_request_id").toString()
    }

    override fun getInterstitialUserRequestId(): String {
        return systemStorage.getInt("inter_user_request_id").toString()
    }

    override fun getRewardedUserRequestId(): String {
        return systemStorage.getInt("rewarded_user_request_id").toString()
    }

    /**
     * The callback is invoked on both paths: with the request's outcome, or through
     * createErrorReason when the cached config holds no statistics URL. The request carries the
     * unique id, the A/B group (which may be null), the app version and the stored "isSetPad" flag
     * alongside the models.
     */
    override fun sentToServer(
        models: List<AnalyticsDataModel>,
        lambda: (Result<JSONObject>) -> Unit
    ) {
        val fadsUrlStatistics = cache.getConfigModel().fadsUrlStatistics
        if (fadsUrlStatistics != null) {
            networkManager.makeNewRequest(
                networkManager.createRequestAnalyticsBuilder(
                    getUniqueID(),
                    getAbTestGroupName(),
                    systemStorage.appVersion(),
                    systemStorage.getBoolean("isSetPad"),
                    fadsUrlStatistics,
                    models
                ), lambda
            )
        } else {
            networkManager.createErrorReason(lambda)
        }
    }

    override fun update(models: List<AnalyticsDataModel>) {
        synchronized(models) {
            val result: MutableList<AnalyticsEntity> = mutableListOf()
            models.forEach {
                result.add(MappersDb.domainToEntity(it))
            }
            dBAnalyticsAgent.update(result)
        }
    }

    @Synchronized
    override fun updateFieldsSumAndCount(
        sum: Double,
        date: Date,
        waterfall: String,
        oid: Int,
        type: String,
        statLimitCount: Int
    ): Int {
        // Passes the current app client version and the caller's statLimitCount straight through,
        // and returns the agent's Int result unchanged.
        return dBAnalyticsAgent.updateFieldsSumAndCount(
            sum, date, waterfall, oid, type, deviceManager.getAppClientVersion(), statLimitCount
        )
    }
}
