/*
 * Stores ad analytics events in a local store, uploads them, and builds the parameter maps for ad
 * lifecycle events. Each map pairs a line item with per-format state read from
 * AnalyticsRepository. saveAnalyticsEvent passes the result of deepCopy to saveEventInDB, which
 * works on a background thread: it adds the waterfall time sum to an existing row or inserts a new
 * row. For waterfall outcomes it then selects pending rows, marks them with status 2 and hands
 * them to sentToServer. The server reply sets those rows to status 3, or to status 2 on any
 * failure, and sentAllRecordWithStatusInProgress resends rows that the repository reports as in
 * progress. The event builders look up the user request id, tag, waterfall id and connection name
 * for the format named by a string key ("rewarded", "interstitial" or "banner") and pass them to
 * AnalyticsFactoryEvents.
 */
package com.almedex.fadskit.sdk.analytics

import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.common.formatValueAfterDotDouble
import com.almedex.fadskit.sdk.common.getValueOrDefault
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.keys.KEY_MISSCLICK_MAX_WAIT_DEFAULT
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.network.Result
import java.util.Date

class IAnalyticsUseCaseImpl(
    private val taskExecutor: TaskExecutor,
    private val dateTimeManager: DateTimeManager,
    private val analyticsTimeCalculation: AnalyticsTimeCalculation,
    internal val analyticsRepository: AnalyticsRepository
) : IAnalyticsUseCase {

    /**
     * Waterfall outcome events are keyed by the waterfall id of the format named by waterfall. For
     * example, "waterfall_failed" with "banner" gives the banner model's waterFallId. Any other
     * event uses the line item's liid, or 0 when the line item is null.
     */
    private fun extractLineItemId(
        eventType: String,
        waterfall: String,
        modelLineItem: LineItemNetworksModel?
    ): Int {
        return if (eventType == "waterfall_success" || eventType == "waterfall_failed")
            getWaterFallId(waterfall)
        else modelLineItem?.liid?.toInt() ?: 0
    }

    /**
     * Follows extractLineItemId: waterfall outcome events and null line items are stored with
     * network "unknown", so rows for a whole waterfall never carry a network name.
     */
    private fun extractLineItemNetworkName(
        eventType: String,
        modelLineItem: LineItemNetworksModel?
    ): String {
        return if (eventType == "waterfall_success" || eventType == "waterfall_failed")
            "unknown"
        else modelLineItem?.network ?: "unknown"
    }

    /**
     * Unrecognized types and missing tags both yield an empty string, so callers never receive
     * null.
     */
    private fun getAdTagByType(type: String): String {
        return when (type) {
            "rewarded" -> analyticsRepository.readRewardedTag() ?: ""
            "interstitial" -> analyticsRepository.readInterstitialTag() ?: ""
            "banner" -> analyticsRepository.readBannerTag() ?: ""
            else -> ""
        }
    }

    /**
     * Returns the adjusted date used to stamp stored records. The server date is preferred, and
     * when the repository has none, the stored delta is used through
     * getTimeWithDeltaDifferenceFromStorage. getTimeWithDeltaDifference then returns a pair: the
     * adjusted date, and a second value that is logged as the delta in seconds.
     */
    private fun getFormatDate(): Date {
        var serverDate: Date? = analyticsRepository.getServerDate()
        if (serverDate == null) {
            serverDate = getTimeWithDeltaDifferenceFromStorage()
        }
        LogManager.log(AnalyticsMessages.ANALYTICS_TIME_FROM_SERVER.text, serverDate.toString())
        val currentTimeWithDelta =
            dateTimeManager.getTimeWithDeltaDifference(
                dateTimeManager.currentDate().time,
                serverDate
            )
        LogManager.log(
            AnalyticsMessages.ANALYTICS_TIME_WITH_DELTA.text,
            currentTimeWithDelta
        )
        LogManager.log(
            AnalyticsMessages.ANALYTICS_TIME_WITH_DELTA_IN_SECONDS.text,
            currentTimeWithDelta.second
        )
        // Each call overwrites the stored delta, and the next call without a server date reads it
        // back in getTimeWithDeltaDifferenceFromStorage.
        analyticsRepository.saveDeltaBetwenDate(currentTimeWithDelta.second.toLong())
        return currentTimeWithDelta.first
    }

    /**
     * Finds the line item whose liid equals idNetwork in the format's current model, taking the
     * first match if there are duplicates. Returns null when the type is unknown, when the model
     * or its list is missing, or when no liid matches.
     */
    private fun getNetworkModelByType(type: String, idNetwork: Int): LineItemNetworksModel? {
        return when (type) {
            "rewarded" -> analyticsRepository.getRewardedModel()?.networkModelLineItems?.firstOrNull { it.liid.get() == idNetwork }
            "interstitial" -> analyticsRepository.getInterstitialModel()?.networkModelLineItems?.firstOrNull { it.liid.get() == idNetwork }
            "banner" -> analyticsRepository.getBannerModel()?.networkModelLineItems?.firstOrNull { it.liid.get() == idNetwork }
            else -> null
        }
    }

    /**
     * Each format reads its own placement field. An unknown type or a missing model gives an empty
     * string.
     */
    private fun getPlacementAdByType(type: String): String {
        return when (type) {
            "rewarded" -> analyticsRepository.getRewardedModel()?.rewardPlacement ?: ""
            "interstitial" -> analyticsRepository.getInterstitialModel()?.interPlacement ?: ""
            "banner" -> analyticsRepository.getBannerModel()?.bannerPlacement ?: ""
            else -> ""
        }
    }

    /**
     * Only checked for being above zero, in selectRecordsInBaseForSent.
     */
    private fun getSizeAnalyticsEntitiesForSend(statLimitCount: Int, date: Date): Int {
        return analyticsRepository.getSizeAnalyticsEntitiesForSend(
            statLimitCount,
            date
        )
    }

    /**
     * Fallback for getFormatDate when no server date is stored. It combines the current time with
     * the delta saved by an earlier getFormatDate call.
     */
    private fun getTimeWithDeltaDifferenceFromStorage(): Date {
        return dateTimeManager.getTimeWithDeltaDifference(
            dateTimeManager.currentDate().time,
            analyticsRepository.getDeltaBetwenDate()
        )
    }

    /**
     * Unknown types get an empty request id, which is then passed into the event maps as is.
     */
    private fun getUserRequestId(type: String): String {
        return when (type) {
            "rewarded" -> analyticsRepository.getRewardedUserRequestId()
            "interstitial" -> analyticsRepository.getInterstitialUserRequestId()
            "banner" -> analyticsRepository.getBannerUserRequestId()
            else -> ""
        }
    }

    /**
     * The trailing ?: 0 covers three cases alike: an unknown type, a missing model and a missing
     * waterFallId. Callers cannot tell these apart from a real id of 0.
     */
    private fun getWaterFallId(type: String): Int {
        return when (type) {
            "rewarded" -> {
                analyticsRepository.getRewardedModel()?.waterFallId?.get()?.toInt()
            }
            "interstitial" -> {
                analyticsRepository.getInterstitialModel()?.waterFallId?.get()?.toInt()
            }
            "banner" -> {
                analyticsRepository.getBannerModel()?.waterFallId?.get()?.toInt()
            }
            else -> null
        } ?: 0
    }

    /**
     * Returns the saved miss click times for key, mapped from line item id to a millisecond
     * timestamp that createFadsEventMissClickParams compares with getTimeInMillis.
     */
    private fun readMissClickEventsData(key: String): HashMap<Int, Long> {
        return analyticsRepository.readMissClickEventsData(key)
    }

    private fun removeEventTime(key: String) {
        analyticsRepository.removeEventTime(key)
    }

    /**
     * Runs the whole save-and-send step on the background thread from taskExecutor. The steps are:
     * take the adjusted date, compute the time sum, try to add it to a matching row, insert when
     * nothing changed, then for waterfall outcomes send any pending rows.
     */
    private fun saveEventInDB(
        eventType: String,
        waterfall: String,
        modelLineItem: LineItemNetworksModel?
    ) {
        taskExecutor.runOnBackgroundThread {
            val date = getFormatDate()
            // formatValueAfterDotDouble(2) is applied before the comparison with 0.0, so the value
            // written is the formatted one.
            val waterfallSumResult =
                analyticsTimeCalculation.sumOfStartEndTime(waterfall, eventType, modelLineItem)
                    .formatValueAfterDotDouble(2)
            LogManager.log(
                AnalyticsMessages.ANALYTICS_FIELDS_SUM_RESULT.text,
                eventType,
                waterfallSumResult,
                modelLineItem?.getAnalytics()
            )
            LogManager.log(AnalyticsMessages.ANALYTICS_DATE_TO_SAVE_DB.text, date)
            // The same lineItemId goes into both the update lookup and any new row, so the
            // inserted row carries the key that the next update for this event uses.
            val lineItemId = extractLineItemId(eventType, waterfall, modelLineItem)
            val lineItemNetworkName = extractLineItemNetworkName(eventType, modelLineItem)
            // The call returns the number of rows changed. Negative sums are passed to the update
            // and the insert as 0.0.
            val lineItemRevenue: String =
                AnalyticsRevenueManager.getRealRevenue(modelLineItem)
            // true when no existing record was updated, so a new one has to be inserted
            val isUpdated: Boolean =
                checkIfNothingUpdated(
                    analyticsRepository.updateFieldsSumAndCount(
                        if (waterfallSumResult > 0.0) waterfallSumResult else 0.0,
                        date,
                        waterfall,
                        lineItemId,
                        eventType,
                        analyticsRepository.statLimitCount()
                    )
                )
            // A new row starts with count 1 and the clamped sum. Later events first go through
            // updateFieldsSumAndCount and only reach this insert when that call changes 0 rows.
            if (isUpdated) {
                analyticsRepository.insert(
                    waterfall,
                    eventType,
                    if (waterfallSumResult > 0.0) waterfallSumResult else 0.0,
                    date,
                    1,
                    lineItemId,
                    1,
                    lineItemNetworkName,
                    lineItemRevenue
                )
            }
            // Only waterfall outcomes can produce a non-empty list, so other events are stored but
            // never start an upload by themselves.
            val resultListRecordsForSend: List<AnalyticsDataModel> =
                selectRecordsInBaseForSent(eventType)
            LogManager.log(
                AnalyticsMessages.ANALYTICS_GET_ALL_RECORDS_WITH_SENT_STATUS.text,
                resultListRecordsForSend.size
            )
            if (resultListRecordsForSend.isNotEmpty()) {
                sentToServer(models = resultListRecordsForSend)
            }
        }
    }

    /**
     * Selects rows to upload, but only for "waterfall_success" and "waterfall_failed". The count
     * query uses statLimitCount, while the fetch uses statMinLimitCount, both against the same
     * adjusted date. Fetched rows get status 2 in the repository before they are returned.
     */
    private fun selectRecordsInBaseForSent(eventType: String): List<AnalyticsDataModel> {
        val isNeedSelectRecords =
            eventType == "waterfall_success" || eventType == "waterfall_failed"
        LogManager.log(
            AnalyticsMessages.ANALYTICS_CHECK_IS_NEED_SELECT_RECORDS.text,
            isNeedSelectRecords
        )
        val modelsListToSend: MutableList<AnalyticsDataModel> = mutableListOf()
        if (isNeedSelectRecords) {
            val limitMinRecords = analyticsRepository.statMinLimitCount()
            // getFormatDate runs a second time here, so one saveEventInDB pass saves the delta
            // twice.
            val formatDate = getFormatDate()
            //Check if app have saved data in db more than statLimitCount
            if (getSizeAnalyticsEntitiesForSend(
                    statLimitCount = analyticsRepository.statLimitCount(),
                    date = formatDate
                ) > 0
            ) {
                val analyticsEntitiesForSend = analyticsRepository.getAnalyticsEntitiesForSend(
                    limitMinRecords,
                    formatDate
                )
                // The repository is updated from new models built by updateSyncStatus. The models
                // added to the returned list keep their old status values.
                setUpBlockedStatusForRecords(models = analyticsEntitiesForSend)
                modelsListToSend.addAll(analyticsEntitiesForSend)
            }
        }
        return modelsListToSend
    }

    /**
     * Uploads models and sets the status of the whole batch from the reply. A response whose
     * "success" value is above 0 sets status 3. A missing key, a value of 0 or less, an error
     * result or a thrown exception sets status 2. For example, {"success": 4} marks every model 3,
     * and {"success": 0} marks them all 2.
     */
    @Synchronized
    private fun sentToServer(models: List<AnalyticsDataModel>) {
        try {
            analyticsRepository.sentToServer(models) {result ->
                when (result) {
                    is Result.Success -> {
                        if (result.data.has("success")) {
                            val recordResultRow =
                                result.data.optInt("success", -1)
                            if (recordResultRow > 0) {
                                // The only place status 3 is set, and only after a positive
                                // success count.
                                analyticsRepository.update(updateSyncStatus(models, 3))
                            } else {
                                setUpBlockedStatusForRecords(models = models)
                            }
                        } else {
                            setUpBlockedStatusForRecords(models = models)
                        }
                    }
                    is Result.Error -> {
                        setUpBlockedStatusForRecords(models = models)
                        LogManager.log(
                            AnalyticsMessages.ANALYTICS_UPDATED_RECORD_IN_DB.text,
                            result.exception,
                            models.size
                        )
                    }
                    is Result.ErrorMessage -> {
                        setUpBlockedStatusForRecords(models = models)
                        LogManager.log(
                            AnalyticsMessages.ANALYTICS_UPDATED_RECORD_IN_DB.text,
                            result.exception,
                            models.size
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown by the repository call itself get the same status 2 marking as
            // error results.
            setUpBlockedStatusForRecords(models = models)
            LogManager.log(
                AnalyticsMessages.ANALYTICS_UPDATED_RECORD_IN_DB.text,
                models.size,
                e.localizedMessage ?: ""
            )
        }
    }

    /**
     * Sets status 2 on every model. An empty list skips the update but is still logged with size
     * 0.
     */
    @Synchronized
    private fun setUpBlockedStatusForRecords(models: List<AnalyticsDataModel>) {
        trySafety {
            if (models.isNotEmpty()) {
                analyticsRepository.update(updateSyncStatus(models, 2))
            }
            LogManager.log(
                AnalyticsMessages.ANALYTICS_UPDATED_STATUS_FOR_BLOCKED.text,
                models.size
            )
        }
    }

    /**
     * Returns new models in the same order, with only the status replaced; the input models are
     * not changed. Fields are passed to the AnalyticsDataModel constructor by position, so any
     * change to that constructor's parameter order has to be mirrored here.
     */
    internal fun updateSyncStatus(
        models: List<AnalyticsDataModel>,
        status: Int
    ): List<AnalyticsDataModel> {
        val updateStatusModels = mutableListOf<AnalyticsDataModel>()
        models.forEach { model ->
            updateStatusModels.add(
                AnalyticsDataModel(
                    model.id,
                    model.count,
                    model.sum,
                    model.date,
                    model.recid,
                    model.network,
                    model.oid,
                    model.waterfall,
                    model.type,
                    status,
                    model.appVer,
                    model.revenue
                )
            )
        }
        return updateStatusModels
    }

    /**
     * Builds miss click parameters from stored click times. Only banner line items are checked,
     * whatever key is. For each line item whose liid has a saved time, the age is now minus that
     * time, converted by millisecondsToSeconds. An age at or below maxTime adds the miss click
     * parameters. For example, saved 10000 ms and now 13000 ms gives about 3 s, which is reported
     * when maxTime is 5.
     */
    override fun createFadsEventMissClickParams(key: String): HashMap<String, String> {
        val currentTime = dateTimeManager.getTimeInMillis()
        val advParams = hashMapOf<String, String>()
        // default max wait in seconds when no settings are available
        var maxTime = KEY_MISSCLICK_MAX_WAIT_DEFAULT
        // When settings exist they replace the default, even if missclickMaxwait is 0, in which
        // case only ages of 0 seconds or less are reported.
        analyticsRepository.getFadsSettings()?.let {
            maxTime = it.missclickMaxwait
        }
        val savedTimes = readMissClickEventsData(key)
        if (savedTimes.isNotEmpty()) {
            analyticsRepository.getBannerModel()?.networkModelLineItems?.forEach {
                // liid.get() is the map key, matching the Int keys written through
                // saveMissClickEventsData.
                if (savedTimes.containsKey(it.liid.get())) {
                    val sec =
                        dateTimeManager.millisecondsToSeconds(
                            currentTime - savedTimes.getValueOrDefault(
                                it.liid.get(), 0L
                            )
                        )
                    LogManager.log(
                        LogMessages.KEY_AD_BANNER_MISS_CLICK.text, sec, maxTime, it, savedTimes
                    )
                    if (sec <= maxTime) {
                        // Both branches clear the times stored under "ad_banner_missclick".
                        // savedTimes was read earlier into a local map, so the remaining line
                        // items in this loop are still checked against it.
                        removeEventTime("ad_banner_missclick")
                        // If several line items qualify, each putAll replaces entries with equal
                        // keys, so for those keys the last match in list order wins.
                        advParams.putAll(fadsEventBannerMissClickData(it, sec.toLong()))
                        LogManager.log(
                            LogMessages.KEY_AD_BANNER_MISS_CLICK.text, sec, maxTime, it, advParams
                        )
                    } else {
                        removeEventTime("ad_banner_missclick")
                    }
                }
                LogManager.log(
                    LogMessages.KEY_AD_BANNER_MISS_CLICK_PARAMS.text, maxTime, savedTimes
                )
            }
        }
        return advParams
    }

    /**
     * All four repository values are read again on every call; nothing is cached in this class.
     */
    override fun fadsAdInitializationParams(state: String): HashMap<String, String> {
        val abTestGroupName = analyticsRepository.getAbTestGroupName()
        val userId = analyticsRepository.getUniqueID()
        val fadsKitSetUserId = analyticsRepository.getFadsKitSetUserIdFromClient()
        val internetConnectionName = analyticsRepository.getInternetConnectionName()
        return AnalyticsFactoryEvents.fadsAdInitializationParams(
            abTestGroupName,
            state,
            userId,
            fadsKitSetUserId,
            internetConnectionName
        )
    }

    override fun fadsEventApAssertError(
        key: String,
        modelLineItem: LineItemNetworksModel?,
        error: String
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventApAssertError(key, modelLineItem, error)
    }

    /**
     * Banner builders read the banner request id, tag and connection name from the repository at
     * call time rather than keeping them.
     */
    override fun fadsEventBannerCachedData(modelLineItem: LineItemNetworksModel): HashMap<String, String> {
        val bannerUserRequestId: String = analyticsRepository.getBannerUserRequestId()
        val creativeId: String? = modelLineItem.creativeIdFromNetwork
        val internetConnectionName: String = analyticsRepository.getInternetConnectionName()
        return AnalyticsFactoryEvents.fadsEventBannerCachedData(
            modelLineItem,
            bannerUserRequestId,
            creativeId,
            internetConnectionName
        )
    }

    override fun fadsEventBannerClickData(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        val userRequestId: String = analyticsRepository.getBannerUserRequestId()
        val creativeId: String? = modelLineItem.creativeIdFromNetwork
        val tag: String? = analyticsRepository.readBannerTag()
        val internetConnectionName: String = analyticsRepository.getInternetConnectionName()
        return AnalyticsFactoryEvents.fadsEventBannerClickData(
            modelLineItem,
            placement,
            userRequestId,
            creativeId,
            tag,
            internetConnectionName
        )
    }

    fun fadsEventBannerDummyClick(modelLineItem: LineItemNetworksModel) {
        val sendParams = HashMap<String, String>()
        sendParams["mode"] = ""
        sendParams["network"] = modelLineItem.network
        sendParams["liid"] = modelLineItem.liid.toString()
        sendParams["revenue"] = modelLineItem.revenue.toString()
        sendParams["user_request_id"] = analyticsRepository.readAdvertisingIdClient()
    }

    /**
     * The waterfall id sent here is 0 when no banner model or id is stored.
     */
    override fun fadsEventBannerFailedData(): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventBannerFailedData(
            analyticsRepository.getBannerUserRequestId(),
            analyticsRepository.getInternetConnectionName(),
            getWaterFallId("banner")
        )
    }

    override fun fadsEventBannerImpressionData(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventBannerImpressionData(
            modelLineItem,
            placement,
            analyticsRepository.getBannerUserRequestId(),
            analyticsRepository.readBannerTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    fun fadsEventBannerMissClickData(
        modelLineItem: LineItemNetworksModel,
        time: Long
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventBannerMissClickData(
            modelLineItem,
            time,
            analyticsRepository.getBannerUserRequestId()
        )
    }

    override fun fadsEventBannerRequestData(): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventBannerRequestData(
            getWaterFallId("banner"),
            analyticsRepository.getBannerUserRequestId(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    /**
     * Uses the same fadsEventNetworkRequestTimeOut as the interstitial variant; the two differ
     * only in the request id passed.
     */
    override fun fadsEventBannerRequestTimeOut(
        modelLineItem: LineItemNetworksModel?,
        indexOfEventRequestTimeOut: Int
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventNetworkRequestTimeOut(
            modelLineItem,
            analyticsRepository.getBannerUserRequestId(),
            analyticsRepository.getInternetConnectionName(),
            indexOfEventRequestTimeOut
        )
    }

    fun fadsEventBannerViewClick(modelLineItem: LineItemNetworksModel) {
        val advParams = HashMap<String, String>()
        advParams["network"] = modelLineItem.network
        advParams["liid"] = modelLineItem.liid.toString()
        advParams["revenue"] = modelLineItem.revenue.toString()
        advParams["user_request_id"] = analyticsRepository.readAdvertisingIdClient()
    }

    /**
     * Only the rewarded and interstitial keys get a request id; "banner" or any other key sends an
     * empty one.
     */
    @Synchronized
    override fun fadsEventExpiredAdvertising(
        key: String,
        lineItemNetworksModel: LineItemNetworksModel,
        placement: String?
    ): HashMap<String, String> {
        var userRequestId = ""
        when (key) {
            "rewarded" -> {
                userRequestId = analyticsRepository.getRewardedUserRequestId()
            }
            "interstitial" -> {
                userRequestId = analyticsRepository.getInterstitialUserRequestId()
            }
        }
        return AnalyticsFactoryEvents.fadsEventExpiredAdvertising(
            lineItemNetworksModel,
            userRequestId,
            placement,
            "",
            lineItemNetworksModel.creativeIdFromNetwork
        )
    }

    /**
     * Interstitial builders take the creative id from the line item, and the request id and tag
     * from the interstitial state.
     */
    override fun fadsEventInterCachedData(modelLineItem: LineItemNetworksModel): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventInterCachedData(
            modelLineItem,
            analyticsRepository.getInterstitialUserRequestId(),
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventInterClickData(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventInterClickData(
            modelLineItem,
            placement,
            analyticsRepository.getInterstitialUserRequestId(),
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readInterstitialTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventInterFailedData(): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventInterFailedData(
            analyticsRepository.getInterstitialUserRequestId(),
            analyticsRepository.getInternetConnectionName(),
            getWaterFallId("interstitial")
        )
    }

    override fun fadsEventInterFailedToShow(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventInterFailedToShow(
            modelLineItem,
            analyticsRepository.getInterstitialUserRequestId(),
            placement,
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readInterstitialTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventInterImpressionData(
        modelLineItem: LineItemNetworksModel,
        placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventInterImpressionData(
            modelLineItem,
            placement,
            analyticsRepository.getInterstitialUserRequestId(),
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readInterstitialTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventInterRequestData(): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventInterRequestData(
            getWaterFallId("interstitial"),
            analyticsRepository.getInterstitialUserRequestId(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventInterRequestTimeOut(
        modelLineItem: LineItemNetworksModel?,
        indexOfEventRequestTimeOut: Int
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventNetworkRequestTimeOut(
            modelLineItem,
            analyticsRepository.getInterstitialUserRequestId(),
            analyticsRepository.getInternetConnectionName(),
            indexOfEventRequestTimeOut
        )
    }

    override fun fadsEventLoadedInterShowData(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventLoadedInterShowData(
            modelLineItem,
            analyticsRepository.getInterstitialUserRequestId(),
            placement,
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readInterstitialTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    /**
     * Rewarded builders follow the interstitial ones, using the rewarded request id and tag.
     */
    override fun fadsEventRewardRequestData(): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardRequestData(
            getWaterFallId("rewarded"),
            analyticsRepository.getRewardedUserRequestId(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventRewardedCachedData(modelLineItem: LineItemNetworksModel): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedCachedData(
            modelLineItem,
            analyticsRepository.getRewardedUserRequestId(),
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventRewardedClickedData(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedClickedData(
            modelLineItem,
            analyticsRepository.getRewardedUserRequestId(),
            placement,
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readRewardedTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventRewardedFailedData(): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedFailedData(
            analyticsRepository.getRewardedUserRequestId(),
            analyticsRepository.getInternetConnectionName(),
            getWaterFallId("rewarded")
        )
    }

    override fun fadsEventRewardedFailedToShow(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedFailedToShow(
            modelLineItem,
            analyticsRepository.getRewardedUserRequestId(),
            placement,
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readRewardedTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventRewardedImpressionData(
        modelLineItem: LineItemNetworksModel,
        placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedImpressionData(
            modelLineItem,
            placement,
            analyticsRepository.getRewardedUserRequestId(),
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readRewardedTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    override fun fadsEventRewardedRequestTimeOut(
        modelLineItem: LineItemNetworksModel?,
        indexOfEventRequestTimeOut: Int
    ): HashMap<String, String> {
        // Unlike the banner and interstitial variants, rewarded timeouts use their own factory
        // method, which takes the index before the connection name.
        return AnalyticsFactoryEvents.fadsEventRewardedRequestTimeOut(
            modelLineItem,
            analyticsRepository.getRewardedUserRequestId(),
            indexOfEventRequestTimeOut,
            analyticsRepository.getInternetConnectionName()
        )
    }

    /**
     * Built with the clicked data factory method, so for the same arguments the map equals that of
     * fadsEventRewardedClickedData.
     */
    override fun fadsEventRewardedShouldReward(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedClickedData(
            modelLineItem,
            analyticsRepository.getRewardedUserRequestId(),
            placement,
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readRewardedTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    /**
     * Built with the impression factory method, so for the same arguments the map equals that of
     * fadsEventRewardedImpressionData.
     */
    override fun fadsEventRewardedShowData(
        modelLineItem: LineItemNetworksModel, placement: String?
    ): HashMap<String, String> {
        return AnalyticsFactoryEvents.fadsEventRewardedImpressionData(
            modelLineItem,
            placement,
            analyticsRepository.getRewardedUserRequestId(),
            modelLineItem.creativeIdFromNetwork,
            analyticsRepository.readRewardedTag(),
            analyticsRepository.getInternetConnectionName()
        )
    }

    /**
     * Returns an empty map when the type is unknown or no line item has liid idNetwork, so callers
     * get no parameters rather than null.
     */
    override fun fadsEventSkipCachedAd(
        key: String, idNetwork: Int, creativeId: String?
    ): HashMap<String, String> {
        return (getNetworkModelByType(key, idNetwork))?.let {
            AnalyticsFactoryEvents.fadsEventSkipCachedAd(
                getUserRequestId(key),
                getPlacementAdByType(key),
                getAdTagByType(key),
                creativeId,
                it,
                analyticsRepository.getInternetConnectionName()
            )
        } ?: HashMap()
    }

    /**
     * Entry point for storing an event. saveEventInDB receives the result of deepCopy instead of
     * the caller's model, and a null line item is passed through as null. Exceptions raised here
     * are logged and not rethrown.
     */
    @Synchronized
    override fun saveAnalyticsEvent(
        waterfall: String,
        eventType: String,
        modelLineItem: LineItemNetworksModel?
    ) {
        try {
            modelLineItem?.deepCopy().apply {
                when (this) {
                    null -> saveEventInDB(eventType, waterfall, null)
                    else -> synchronized(this) {
                        saveEventInDB(eventType, waterfall, this)
                    }
                }
            }
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_SAVE_RECORD_IN_DB_ERROR.text,
                e.localizedMessage
            )
        }
    }

    /**
     * Outer keys name the event; each inner map goes from line item id to the click time in
     * milliseconds that createFadsEventMissClickParams reads.
     */
    override fun saveMissClickEventsData(params: HashMap<String, HashMap<Int, Long>>) {
        analyticsRepository.saveMissClickEventsData(params)
    }

    /**
     * Sending is delegated to FadsKitEventsManager, with service passed through unchanged.
     */
    override fun sendFadsEvent(event: String, values: HashMap<String, String>, service: Int) {
        FadsKitEventsManager.sendFadsEvent(event, values, service)
    }

    /**
     * On a background thread, first clears sent rows through deleteAllSendRecords. It then reads
     * the rows the repository reports as in progress and uploads them as one batch through
     * sentToServer, which marks them 3 or 2.
     */
    override fun sentAllRecordWithStatusInProgress() {
        try {
            taskExecutor.runOnBackgroundThread {
                analyticsRepository.deleteAllSendRecords()
                val allRecordWithStatusInProgress =
                    analyticsRepository.getAllRecordWithStatusInProgress()
                if (allRecordWithStatusInProgress.isNotEmpty()) {
                    sentToServer(allRecordWithStatusInProgress)
                }
                LogManager.log(
                    AnalyticsMessages.ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS_COUNT.text,
                    allRecordWithStatusInProgress.size
                )
            }
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS.text,
                e.localizedMessage
            )
        }
    }

    /**
     * The setUp methods forward start, end and failure times for each format to the repository
     * without any checks.
     */
    override fun setUpEndTimeWaterFallBanner(timeInMillis: Long) {
        analyticsRepository.setUpEndTimeWaterFallBanner(timeInMillis)
    }

    override fun setUpEndTimeWaterFallInter(timeInMillis: Long) {
        analyticsRepository.setUpEndTimeWaterFallInter(timeInMillis)
    }

    override fun setUpEndTimeWaterFallReward(timeInMillis: Long) {
        analyticsRepository.setUpEndTimeWaterFallReward(timeInMillis)
    }

    override fun setUpStartRequestTimeWaterFallBanner(timeInMillis: Long) {
        analyticsRepository.setUpStartRequestTimeWaterFallBanner(timeInMillis)
    }

    override fun setUpStartRequestTimeWaterFallInter(timeInMillis: Long) {
        analyticsRepository.setUpStartRequestTimeWaterFallInter(timeInMillis)
    }

    override fun setUpStartRequestTimeWaterFallReward(timeInMillis: Long) {
        analyticsRepository.setUpStartRequestTimeWaterFallReward(timeInMillis)
    }

    /**
     * Unknown keys are ignored, so no failure time is stored for them.
     */
    override fun setUpWaterFallFailed(key: String, timeInMillis: Long) {
        when (key) {
            "banner" -> {
                analyticsRepository.setUpWaterFallFailedBanner(timeInMillis)
            }
            "rewarded" -> {
                analyticsRepository.setUpWaterFallFailedReward(timeInMillis)
            }
            "interstitial" -> {
                analyticsRepository.setUpWaterFallFailedInter(timeInMillis)
            }
        }
    }

    /**
     * An update that changes 0 rows gives true and leads saveEventInDB to insert; a result of 1
     * gives false, and no insert happens.
     */
    private fun checkIfNothingUpdated(result: Int): Boolean {
        return result == 0
    }
}
