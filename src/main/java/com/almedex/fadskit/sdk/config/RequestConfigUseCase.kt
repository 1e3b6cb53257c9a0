/*
 * Runs the config lifecycle: requestNewConfig first checks that a GDPR consent key was stored. On
 * a background thread it then tries a cached or stored config, uses the saved expiry time to
 * decide whether to download, and asks the repository for a fresh config. Configs from either
 * source go through configReceived, which hands them to initParams and reports the outcome through
 * the caller's Boolean callback and an "ad_initialized" event. The isConfigProceed flag is set
 * before the background work and cleared on download outcomes, so repeated requests are skipped
 * while one runs.
 */
package com.almedex.fadskit.sdk.config

import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.getErrorForAnalyticsEvent
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.common.toJsonString
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.network.Result
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class RequestConfigUseCase(
    private val fadsKitConfigRepository: IFadsKitConfigRepository,
    private val taskExecutor: TaskExecutor,
    private val dateTimeManager: DateTimeManager,
    private val analyticsUseCase: IAnalyticsUseCase,
) : IRequestConfigUseCase {

    /**
     * Becomes true when requestNewConfig schedules work. It is cleared once a download response is
     * handled or no download is needed, and checkIsConfigProceed reports it.
     */
    private val isConfigProceed = AtomicBoolean(false)

    /**
     * Writes the config to file and to the repository cache before signalling success, so
     * readConfig already sees it when the callback runs. The event label shows whether the config
     * came from storage (ok_cache) or from the network (ok_downloaded).
     */
    @Synchronized
    private fun configParsed(lambda: (Boolean) -> Unit, config: JSONObject, configFromCache: Boolean) {
        fadsKitConfigRepository.writeToFile(config)
        fadsKitConfigRepository.saveConfigInCache(config)
        if (configFromCache) {
            analyticsUseCase.sendFadsEvent(
                "ad_initialized",
                analyticsUseCase.fadsAdInitializationParams("ok_cache"),
                2
            )
        } else {
            analyticsUseCase.sendFadsEvent(
                "ad_initialized",
                analyticsUseCase.fadsAdInitializationParams("ok_downloaded"),
                2
            )
        }
        lambda(true)
    }

    /**
     * Logs the rejected config and reports false; the error analytics event has already been sent
     * by the caller.
     */
    @Synchronized
    private fun configParsedWithError(isConfigUpdated: (Boolean) -> Unit, config: JSONObject) {
        LogManager.log(LogMessages.CONFIG_PARSED_WITH_ERROR.text, config)
        isConfigUpdated(false)
    }

    /**
     * Passes the config to initParams together with the repository's current settings and banner,
     * interstitial and rewarded models. Success leads to configParsed. Error and ErrorMessage each
     * send an error_json_parse event with the exception detail appended and report false. Any
     * other result type invokes no callback.
     */
    @Synchronized
    private fun configReceived(
        config: JSONObject,
        configFromCache: Boolean,
        isConfigUpdated: (Boolean) -> Unit
    ) {
        fadsKitConfigRepository.initParams(
            config,
            fadsKitConfigRepository.getFadsSettings(),
            fadsKitConfigRepository.getBannerModel(),
            fadsKitConfigRepository.getInterstitialModel(),
            fadsKitConfigRepository.getRewardedModel()
        ) { result ->
            if (result is Result.Success) {
                configParsed(isConfigUpdated, config, configFromCache)
            } else if (result is Result.Error) {
                analyticsUseCase.sendFadsEvent(
                    "ad_initialized",
                    analyticsUseCase.fadsAdInitializationParams("error_json_parse" + result.exception.getErrorForAnalyticsEvent()),
                    2
                )
                configParsedWithError(isConfigUpdated, config)
            } else if (result is Result.ErrorMessage) {
                analyticsUseCase.sendFadsEvent(
                    "ad_initialized",
                    analyticsUseCase.fadsAdInitializationParams("error_json_parse" + result.exception.getErrorForAnalyticsEvent()),
                    2
                )
                configParsedWithError(isConfigUpdated, config)
            }
        }
    }

    /**
     * Both branches clear the in-progress flag first. A response without an ads block is handled
     * like a parse failure: it reports false and leaves the expiry date unchanged. With an ads
     * block, the config goes through configReceived and the next expiry is then saved, whatever
     * initParams reports.
     */
    private fun createSuccessResponse(data: JSONObject, isConfigUpdated: (Boolean) -> Unit) {
        if (fadsKitConfigRepository.isADSBlockExist(data)) {
            isConfigProceed.set(false)
            LogManager.log(LogMessages.CONFIG_DOWNLOAD_SUCCESSFUL.text, data)
            configReceived(data, false, isConfigUpdated)
            saveExpiredConfigDate()
        } else {
            isConfigProceed.set(false)
            LogManager.log(LogMessages.CONFIG_DOWNLOAD_WITH_ERROR.text, data)
            analyticsUseCase.sendFadsEvent(
                "ad_initialized",
                analyticsUseCase.fadsAdInitializationParams("error_json_parse" + "ads block is empty"),
                2
            )
            isConfigUpdated(false)
        }
    }

    /**
     * Handles both a failed request and a missing request builder, where result is null. The
     * callback is called with false only when a config is already cached; with no cached config
     * the caller gets no callback at all. The analytics event is sent in either case.
     */
    private fun creteErrorResponse(result: Result.Error<JSONObject>?, isConfigUpdated: (Boolean) -> Unit) {
        isConfigProceed.set(false)
        if (fadsKitConfigRepository.readConfig() != null) {
            isConfigUpdated(false)
        }
        analyticsUseCase.sendFadsEvent(
            "ad_initialized",
            analyticsUseCase.fadsAdInitializationParams("error_http_config_not_updated"),
            2
        )
        if (fadsKitConfigRepository.isLogEnabled()) {
            LogManager.log(LogMessages.CONFIG_DOWNLOAD_WITH_ERROR.text, result?.data?.toString()?.toJsonString())
        }
    }

    @Synchronized
    private fun getExpiredConfigTime(): Long {
        return fadsKitConfigRepository.getExpiredConfigTimeMillisec()
    }

    /**
     * A stored expiry of 0 means none was ever saved, so a download is needed. Otherwise the
     * stored milliseconds are turned into a Calendar and compared with the current date.
     */
    @Synchronized
    fun isNeedRequestNewConfig(): Boolean {
        val expiredConfigTime = getExpiredConfigTime()
        return if (expiredConfigTime != 0L) {
            val expiredConfigDate = dateTimeManager.parseDate(expiredConfigTime)
            checkIfNeedUpdateConfig(expiredConfigDate)
        } else {
            true
        }
    }

    /**
     * Runs only when nothing is cached. A stored config that passes checkIsAllowReuseConfig is
     * loaded as if received, and the callback gets the parse result. A stored config that cannot
     * be reused gives true, and no stored config gives false. With a config already in cache, the
     * callback gets false. requestNewConfig ignores this Boolean and always goes on to the expiry
     * check.
     */
    @Synchronized
    private fun readDefaultConfig(defaultConfigProceedReady: (Boolean) -> Unit) {
        if (fadsKitConfigRepository.readConfig() == null) {
            LogManager.log(LogMessages.CONFIG_IS_NEED_UPDATE.text, true)
            fadsKitConfigRepository.readConfigFromStorage()?.let {
                if (fadsKitConfigRepository.checkIsAllowReuseConfig(it)) {
                    LogManager.log(LogMessages.INITIALIZED_CONFIG_FROM_STORAGE.text, it)
                    configReceived(it, true, defaultConfigProceedReady)
                } else {
                    LogManager.log(LogMessages.CAN_REUSE_CONFIG_FROM_STORAGE.text, false)
                    defaultConfigProceedReady(true)
                }
            } ?: defaultConfigProceedReady(false)
        } else {
            LogManager.log(LogMessages.CONFIG_EXISTS_IN_CACHE.text, fadsKitConfigRepository.readConfig())
            defaultConfigProceedReady(false)
        }
    }

    /**
     * A null request builder is treated like an HTTP error. Of the results from makeNewRequest,
     * only Success and Error are acted on.
     */
    @Synchronized
    fun requestConfigFromServer(isConfigUpdated: (Boolean) -> Unit) {
        fadsKitConfigRepository.createRequestConfigBuilder(fadsKitConfigRepository.getUniqueID())
            ?.let { request ->
                fadsKitConfigRepository.makeNewRequest(request) { result ->
                    if (result is Result.Success) {
                        createSuccessResponse(result.data, isConfigUpdated)
                    } else if (result is Result.Error) {
                        creteErrorResponse(result, isConfigUpdated)
                    }
                }
            } ?: creteErrorResponse(null, isConfigUpdated)
    }

    /**
     * Takes delayNextRequest from the settings, falling back to 1800 when the settings or the
     * value are absent. For example, with no settings loaded, 1800 is passed to secondsPlusDate
     * and the resulting date is stored as the next expiry.
     */
    @Synchronized
    private fun saveExpiredConfigDate() {
        val delayNextRequest = fadsKitConfigRepository.getFadsSettings()?.delayNextRequest?.get()
            ?: 1800L
        val expiredConfigDate = dateTimeManager.secondsPlusDate(delayNextRequest)
        fadsKitConfigRepository.saveExpiredConfigDate(expiredConfigDate)
        LogManager.log(LogMessages.CONFIG_EXPIRED_DATE.text, expiredConfigDate)
    }

    /**
     * A download is due when the stored expiry is earlier than now, tested both as
     * expiry-before-now and as now-after-expiry. currentDate is read separately for the log and
     * for each comparison.
     */
    @Synchronized
    override fun checkIfNeedUpdateConfig(expiredConfigDate: Calendar): Boolean {
        LogManager.log(LogMessages.EXPIRED_CONFIG_DATE.text, expiredConfigDate.time, dateTimeManager.currentDate().time)
        return dateTimeManager.isFirstDateBeforeSecond(
            expiredConfigDate,
            dateTimeManager.currentDate()
        ) || dateTimeManager.isFirstDateAfterSecond(dateTimeManager.currentDate(), expiredConfigDate)
    }

    /**
     * With no cached config this reports true regardless of the flag; otherwise it mirrors
     * isConfigProceed.
     */
    override fun checkIsConfigProceed(): Boolean {
        return if (fadsKitConfigRepository.readConfig() == null) true else isConfigProceed.get()
    }

    @Synchronized
    override fun fAdsKitEnableLogs(enableLogs: Boolean) {
        fadsKitConfigRepository.fAdsKitEnableLogs(enableLogs)
    }

    @Synchronized
    override fun fAdsKitSetCCPA(apply: Boolean, optOut: Boolean) {
        fadsKitConfigRepository.fAdsKitSetCCPA(apply, optOut)
    }

    @Synchronized
    override fun fAdsKitSetGDPR(apply: Boolean, consented: Boolean) {
        fadsKitConfigRepository.fAdsKitSetGDPR(apply, consented)
    }

    @Synchronized
    override fun fAdsKitSetPad(tablet: Boolean) {
        fadsKitConfigRepository.fAdsKitSetPad(tablet)
    }

    override fun fAdsKitSetURLs(urlConfig: String?) {
        fadsKitConfigRepository.fAdsKitSetURLs(urlConfig)
    }

    override fun fadsUrlStatistics(fadsUrlStatistics: String?) {
        fadsKitConfigRepository.fadsUrlStatistics(fadsUrlStatistics)
    }

    /**
     * All four consent values are logged, but only the two GDPR keys decide the result. It returns
     * true if either key was ever stored, whatever its value; the CCPA keys do not count.
     */
    override fun isConsentStateExist(): Boolean {
        LogManager.log(LogMessages.CONSENT_GDPR_IS_APPLY.text, fadsKitConfigRepository.checkValueOnStorage("fAdsKitSetGDPRisApply"))
        LogManager.log(LogMessages.CONSENT_GDPR_IS_CONSENTED.text, fadsKitConfigRepository.checkValueOnStorage("fAdsKitSetGDPRisConsented"))
        LogManager.log(LogMessages.CONSENT_CCPA_IS_APPLY.text, fadsKitConfigRepository.checkValueOnStorage("isCCPAisApply"))
        LogManager.log(LogMessages.CONSENT_CCPA_IS_OPT_OUT.text, fadsKitConfigRepository.checkValueOnStorage("isCCPAisOptOut"))
        val isGdprApplyExist = fadsKitConfigRepository.checkIsKeyExist("fAdsKitSetGDPRisApply")
        val isGdprConsentedExist = fadsKitConfigRepository.checkIsKeyExist("fAdsKitSetGDPRisConsented")
        return isGdprApplyExist || isGdprConsentedExist
    }

    /**
     * Does nothing while a request is already in progress, and only logs when no GDPR key is
     * stored. The flag is set on the calling thread before the task is queued, so a call that
     * arrives before the background work starts is skipped too.
     */
    @Synchronized
    override fun requestNewConfig(isConfigUpdated: (Boolean) -> Unit) {
        if (isConsentStateExist()) {
            if (!isConfigProceed.get()) {
                isConfigProceed.set(true)
                taskExecutor.runOnBackgroundThread {
                    readDefaultConfig {
                        if (isNeedRequestNewConfig()) {
                            requestConfigFromServer(isConfigUpdated)
                        } else {
                            isConfigProceed.set(false)
                            isConfigUpdated(false)
                        }
                    }
                }
            }
        } else {
            LogManager.log(LogMessages.CONSENT_PROVIDED_ERROR_MODULE.text, false)
        }
    }

    /**
     * A value of -1 from getInt is taken as never stored, and such counters are seeded with 0.
     * Existing values are kept, so repeated calls never reset a counter.
     */
    override fun setUpDefaultUserRequestId() {
        if (fadsKitConfigRepository.getInt("banner_user_request_id") == -1) {
            fadsKitConfigRepository.saveInt("banner_user_request_id", 0)
        }
        if (fadsKitConfigRepository.getInt("inter_user_request_id") == -1) {
            fadsKitConfigRepository.saveInt("inter_user_request_id", 0)
        }
        if (fadsKitConfigRepository.getInt("rewarded_user_request_id") == -1) {
            fadsKitConfigRepository.saveInt("rewarded_user_request_id", 0)
        }
        LogManager.log(
            LogMessages.INCREMENT_USER_REQUEST_ID.text,
            fadsKitConfigRepository.getInt("banner_user_request_id"),
            fadsKitConfigRepository.getInt("inter_user_request_id"),
            fadsKitConfigRepository.getInt("rewarded_user_request_id")
        )
    }
}
