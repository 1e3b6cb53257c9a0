/*
 * Loads one AdMob interstitial at a time, shows it on the held activity, and loads the next one
 * after a close, a failed load, a failed show or a fired close-protection timer. Two atomic flags
 * gate setupAd: isInterstitialStartLoad stops a second request while one is in flight, and
 * canLoadProtection holds other callers off while a delayed reload waits. Fields such as loaded,
 * loading, showCalled, queueRewardBroken and protectionActive track where the ad is between load,
 * show and close. Every listener event starts from the common map built by buildParams, and
 * revenue goes to the reporter. New params passed to setFadsParamsUpdated only take effect at the
 * next setupAd, and destroy cancels the scope, so pending reloads are dropped.
 */
package com.lanbezo.admobmediation.interstitial

import d.AdMobHelper
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import com.lanbezo.admobmediation.AdFormatType
import com.lanbezo.admobmediation.ConfigProvider
import com.lanbezo.admobmediation.CustomAdError
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsWaterfall
import com.lanbezo.admobmediation.ImpressionDataAdmob
import com.lanbezo.admobmediation.ImpressionDataMapper
import com.lanbezo.admobmediation.PrecisionTypeMapper
import com.lanbezo.admobmediation.FAdsCloseProtectionTimer
import com.lanbezo.admobmediation.FAdsRetryDelays
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import c.AdapterNameMapper
import f.FlagsParams
import f.FAdsAdjustEvents.AdjustEvents
import f.BackgroundTimeTracker
import f.InterstitialReportingThreshold
import f.EventParamsProvider
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Загрузка и показ интерстишла AdMob с защитой на случай, если колбэк закрытия не пришёл.
 * Если при показе была ошибка, то грузим новую интерстишку.
 */
class FAdsInterstitial(
    activity: Activity,
    private var params: FAdsParams,
    var listener: FAdsAdmobMediationListener?,
    private val reporter: FAdsRevenueReporting?,
    featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThreshold,
    fAdsPrepareParamsForEventUseCase: EventParamsProvider,
) {

    /**
     * Constructor collaborators are kept under shorter names; featureFlags gates the test fail
     * option and content-URL targeting.
     */
    private val featureFlags = featureFlagProvider
    private val backgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase
    private val reportingThresholdUseCase = fAdsInterstitialReportingThresholdUseCase
    private val prepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase

    /**
     * Delayed reloads and the delayed start in setActive run here on the main dispatcher; destroy
     * cancels it, which drops any pending delay.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A weak reference, so this object does not keep the Activity alive; each use checks for null.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Set true only in onAdLoaded and cleared on show, close, load failure and show call.
     */
    @Volatile private var loaded = false
    /**
     * This class only ever clears this flag, so callers set it; setActive and
     * enableProtectionInCaseClosedStateNotReceived read it.
     */
    @Volatile var showCalled = false

    // true между onAdShowedFullScreenContent и onAdDismissedFullScreenContent
    @Volatile var queueRewardBroken = false

    /**
     * Mirrors foreground state through setActive; while false, setupAd returns at once and no
     * reload is scheduled after a close or failed load.
     */
    @Volatile private var active = false
    /**
     * Stamped with elapsedRealtime at show and again at close, so after dismissal it holds the
     * close time on a clock unaffected by wall-clock changes.
     */
    var closedTimestamp = 0L
        private set
    private var shouldRetry = true

    /**
     * True except between onAdShowedFullScreenContent and a close or a fired protection timer;
     * when false together with queueRewardBroken it counts as a real impression.
     */
    @Volatile
    var protectionActive = true
        private set
    /**
     * Set true after show failures and protection firing, and false at the end of loadAd;
     * isReadyToShow needs it false.
     */
    @Volatile var loading = false
    /**
     * Placement and tag come from the caller and go into click, show and impression events, with
     * null sent as an empty string.
     */
    var placement: String? = null
    var tag: String? = null
    /**
     * Holds the responseId of the latest load response, whether it succeeded or failed.
     */
    var creativeId: String? = ""
        private set

    fun getActivity(): Activity? = activityRef.get()

    /**
     * For example, after a failed show loaded may still be true but loading is true, so this gives
     * false.
     */
    val isReadyToShow: Boolean get() = loaded && !loading

    /**
     * Cleared on close, load failure, play failure and destroy; a show with no ad held starts
     * setupAd instead.
     */
    private var interstitial: InterstitialAd? = null
    private val protectionTimer = FAdsCloseProtectionTimer(activity)

    /**
     * Held until setFadsParams runs inside setupAd, so a request already in flight keeps the old
     * ad unit.
     */
    private var pendingParams: FAdsParams? = null

    private val isInterstitialStartLoad = AtomicBoolean(false)
    /**
     * True only during the delay before a scheduled reload, so other setupAd calls in that window
     * return early.
     */
    private val canLoadProtection = AtomicBoolean(false)
    /**
     * Supplied by the caller through setCancelProtectionTimer and invoked after a show and on a
     * failed play.
     */
    private var cancelProtection: (() -> Unit)? = null

    /**
     * Ad unit used for requests and event params; only setFadsParams replaces it, and only with a
     * non-empty value.
     */
    var adUnitUse: String = params.adUnitInterstitialValue
        private set

    /**
     * Supplies the wait before each reload after a failed load; reset after a successful load and
     * rebuilt when params change.
     */
    private var load = FAdsRetryDelays(FADS_BASE_DELAY_MILLIS, params.interstitialRefreshTimes)

    /**
     * Both captured when a request is made, so flags in loaded and impression events describe the
     * request even if params change later.
     */
    private var targetUrlUsed = false
    private var isFlagLandscapePortraitUsed: Boolean? = null
    /**
     * Mediation adapter class name from the last loaded response, mapped to a network name for
     * events.
     */
    private var ad: String? = ""
    private val paramsBuffer = HashMap<String, String>()

    init {
        // active starts false, so a foreground start counts as a change and setActive schedules
        // the first load after 1000 ms.
        setActive(ConfigProvider.isAppInForeground())
    }

    //ставим коллбеки для загруженного объявления
    private fun setCallbackToInterstitial() {
        // Installed on each newly loaded ad from onAdLoaded.
        interstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                val clickData = buildParams {
                    put("network", AdapterNameMapper.INSTANCE.getNetworkName(ad))
                    put("placement", placement ?: "")
                    put("tag", tag ?: "")
                    putIfNotBlank("creative_id", creativeId)
                }
                // The tracker gets the map without EVENT_ID and USER_ID.
                backgroundTimeTrackingUseCase.trackEvent("ad_interstitial_click", clickData)
                // Copied so adding the ids does not change the map already passed to the tracker.
                val eventData = HashMap(clickData)
                eventData["EVENT_ID"] = UUID.randomUUID().toString()
                // USER_ID is added only when params.userId is not blank.
                eventData.putIfNotBlank("USER_ID", params.userId)
                FAdsUtils.logWithParams("interstitial clicked", eventData)
                // Each click is sent twice: as a plain immediate event and through
                // FAdsEventImmediatelyAdjust with a token looked up by event name.
                listener?.FAdsEventImmediately("ad_interstitial_click", eventData, LogLevel.IMPORTANT.level)
                listener?.FAdsEventImmediatelyAdjust(
                    AdjustEvents.getAdjustToken("ad_interstitial_click"), eventData, LogLevel.IMPORTANT.level
                )
            }

            override fun onAdDismissedFullScreenContent() {
                // Puts the show state back to idle, so protection and isRealImpression stay off
                // until the next show.
                interstitial = null
                showCalled = false
                protectionActive = true

                queueRewardBroken = false
                closedTimestamp = SystemClock.elapsedRealtime()

                val adjustData = buildParams {
                    put("network", AdapterNameMapper.INSTANCE.getNetworkName(ad))
                }
                FAdsUtils.logWithParams("interstitial closed", adjustData)
                listener?.FAdsEndedFullscreen()
                listener?.FAdsEvent("ad_interstitial_close", adjustData, LogLevel.IMPORTANT.level)
                // The close callback arrived, so the load gate reopens and the fallback timer is
                // no longer needed.
                loaded = false
                isInterstitialStartLoad.set(false)
                protectionTimer.stopProtection("interstitial")
                if (active) {
                    // Other setupAd calls return early for 500 ms; a close at time t leads to the
                    // next request at about t plus 500 ms.
                    canLoadProtection.set(true)
                    scope.launch {
                            delay(500)
                            canLoadProtection.set(false)
                            setupAd()}
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Uses the ad's own unit id and falls back to adUnitUse when no ad is held.
                onAdFailedToPlay(interstitial?.adUnitId ?: adUnitUse, ad, creativeId, adError)
            }

            override fun onAdImpression() {
                // Only logs; revenue comes from the paid event listener.
                FAdsUtils.logIfDebug("interstitial impression callback")
            }

            override fun onAdShowedFullScreenContent() {
                // These two values make isRealImpression true until the close or the protection
                // timer.
                protectionActive = false
                queueRewardBroken = true
                closedTimestamp = SystemClock.elapsedRealtime()
                FAdsUtils.logIfDebug("interstitial shown")
                // Cleared so isReadyToShow is false while the ad is on screen.
                loaded = false
                isInterstitialStartLoad.set(false)
                // Calls the caller's trigger, because a show callback means the caller's timer is
                // not needed.
                cancelProtection?.apply {
                    FAdsUtils.logIfDebug("interstitial cancelProtection after show")
                    this()
                }
            }
        }
    }

    //Вызывается при показе рекламы для получения данных об оплате
    private fun setPaidEventListener() {
        interstitial?.onPaidEventListener = OnPaidEventListener {
            // The revenue string returned here goes to the threshold use case and then into the
            // impression events.
            val revenue = FAdsUtils.sendImpressionData(listener, it, adUnitUse, ad)
            reportingThresholdUseCase.onInterstitialRevenue(revenue)

            onImpression(revenue!!, it)
        }
    }

    private fun setupAd() {
        // Nothing loads while the app is inactive; setActive(true) starts loading again.
        if (!active) return
        // compareAndSet claims the load gate; the call returns early when a load already holds it
        // or a scheduled reload is still waiting.
        if (!isInterstitialStartLoad.compareAndSet(false, true) || canLoadProtection.get()) {
            FAdsUtils.logWithParams("interstitial loading in process", paramsBuffer)
            FAdsUtils.logIfDebug("interstitial state, isInterstitialStartLoad: ${isInterstitialStartLoad.get()}, isShowCalled: $showCalled")
            return
        }
        // Pending params are applied before the request is built, so a new ad unit is used for
        // this load.
        setFadsParams()
        // An ad still waiting to be shown is not replaced.
        if (isReadyToShow) return
        // A null request means the activity is gone, and no load is made.
        buildActualRequest()?.let { loadAd(it) }
    }

    private fun buildActualRequest(): AdRequest? {
        // Any running close-protection timer stops before a new request.
        protectionTimer.stopProtection("interstitial")
        val activity = activityRef.get()
        val adRequestBuilder = AdRequest.Builder()

        // включить npa
        AdMobHelper.npaExtras?.let { extras ->
            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java, extras
            )
        }

        // The RDP extras are copied into a new Bundle and the npa keys are added to it, so the
        // bundle for AdMobAdapter carries both sets of keys.
        if (activity != null) AdMobHelper.createRdpExtras(activity)?.let { extras ->
            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java, Bundle(extras).apply { AdMobHelper.npaExtras?.let { putAll(it) } }
            )
        }

        // Adds content URL data to the builder according to the feature flags and params.
        AdMobHelper.applyContentUrlToRequestBuilder(featureChecker = featureFlags, fAdsParams = params, requestBuilder = adRequestBuilder)
        // Without an activity the gate is released, so a later setupAd can try again.
        return if (activity != null) adRequestBuilder.build()
        else {
            FAdsUtils.logIfDebug("interstitial not started, protection: activity is null")
            isInterstitialStartLoad.set(false)
            null
        }
    }

    fun showInterstitialFadsSandbox() {
        // A local map, separate from the shared paramsBuffer.
        val eventParams = buildParams {
            // Events are sent and FAdsStartedFullscreen fires before the show attempt, so they go
            // out even when the activity is null.
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(ad))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsUtils.logWithParams("interstitial show called", eventParams)
        listener?.FAdsEvent("ad_interstitial_show", eventParams, LogLevel.DEFAULT.level)
        listener?.FAdsStartedFullscreen()

        // Cleared before showing, so isReadyToShow is false at once.
        loaded = false
        interstitial?.apply {
            // With no ad held the outer elvis starts a load; with an ad but no activity it only
            // logs.
            getActivity()?.also { this.show(it) } ?: run { FAdsUtils.logIfDebug("interstitial is not shown, reason: activity = null") }
        } ?: run { setupAd() }
    }

    fun simulateShowFailure() {
        // With the test option on the event names the TestFailToShow network; otherwise null makes
        // reportFailToShow fall back to the loaded adapter name.
        val testNetwork = if (featureFlags.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null
        // Marks loading so isReadyToShow is false; the held ad is not cleared here.
        loading = true
        showCalled = false
        reportFailToShow(testNetwork, CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_SHOW_INTER).toAdError())
    }

    private fun loadAd(adRequest: AdRequest) {
        // An ad not yet shown is kept, and no request is made.
        if (isReadyToShow) return

        // True only when featureFlags.isBlocked reports true for AD_CONTENT_TARGET_URL and params
        // carry a content URL or neighbouring URLs.
        targetUrlUsed = featureFlags.isBlocked(AdsFeature.AD_CONTENT_TARGET_URL) && FAdsUtils.hasAnyValue(params.contentUrl, params.neighboringContentUrls)
        isFlagLandscapePortraitUsed = params.isLandscapeMode

        // Holds only the base keys from buildParams.
        val requestParams = buildParams()
        FAdsUtils.logWithParams("interstitial load called", requestParams)
        listener?.FAdsEvent("ad_interstitial_request", requestParams, LogLevel.IMPORTANT.level)

        val activity = activityRef.get()
        if (activity != null) {
            // Starts the waterfall timing that the load callbacks later read for latency.
            FAdsWaterfall.setInterstitialTimeWaterfall()
            InterstitialAd.load(activity, adUnitUse, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitial = null
                    // Falls back to an empty string when the failed response has no id.
                    creativeId = loadAdError.responseInfo?.responseId ?: ""

                    val eventParams = buildParams {
                        put("error", FAdsUtils.truncate(loadAdError.message))
                        put("error_code", loadAdError.code.toString())
                        putIfNotBlank("creative_id", creativeId)
                    }
                    // Latency is reported with no response info, and the timing is marked as a
                    // failure with the error message.
                    FAdsWaterfall.setUpLatency(listener, null, FAdsWaterfall.getInterstitialLatencyWaterfall(), eventParams)
                    FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, false, loadAdError.message)

                    FAdsUtils.logWithParams("interstitial failed to load", eventParams)
                    FAdsWaterfall.printWaterfallInfo(loadAdError.responseInfo)
                    isInterstitialStartLoad.set(false)

                    listener?.FAdsEvent("ad_interstitial_failed", eventParams, LogLevel.DEFAULT.level)
                    loaded = false
                    isInterstitialStartLoad.set(false)
                    showCalled = false
                    queueRewardBroken = false

                    protectionTimer.stopProtection("interstitial")
                    // While active, other setupAd calls are held off for load.nextDelay()
                    // milliseconds, built from the 15000 ms base, and then the load is retried.
                    if (active) {
                        canLoadProtection.set(true)
                        scope.launch {
                            delay(load.nextDelay())
                            canLoadProtection.set(false)
                            setupAd()
                        }
                    }
                    if (shouldRetry) shouldRetry = false
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    // Callbacks are attached to this ad before any event, so show, close, click
                    // and revenue handling apply to it.
                    interstitial = ad
                    setCallbackToInterstitial()
                    setPaidEventListener()

                    // Stored on the outer fields because the callback parameter ad shadows the
                    // outer ad.
                    this@FAdsInterstitial.ad = ad.responseInfo?.mediationAdapterClassName ?: ""
                    this@FAdsInterstitial.creativeId = ad.responseInfo?.responseId ?: ""

                    val eventParams = buildParams {
                        put("network", AdapterNameMapper.INSTANCE.getNetworkName(this@FAdsInterstitial.ad))
                        putFlagsInternal()
                        putIfNotBlank("creative_id", this@FAdsInterstitial.creativeId)
                        // Each ad source field goes in only when the loaded adapter info has a
                        // non-blank value.
                        putIfNotBlank("ad_source_name", getAdSourceName(ad))
                        putIfNotBlank("ad_source_id", getAdSourceId(ad))
                        putIfNotBlank("ad_source_instance_name", getAdSourceInstanceName(ad))
                        putIfNotBlank("ad_source_instance_id", getAdSourceInstanceId(ad))
                    }
                    FAdsWaterfall.setUpLatency(listener, ad.responseInfo, FAdsWaterfall.getInterstitialLatencyWaterfall(), eventParams)
                    FAdsWaterfall.calculateInterstitialTimeWaterfall(activity, true, null)

                    FAdsUtils.logWithParams("interstitial loaded", eventParams)
                    FAdsWaterfall.printWaterfallInfo(ad.responseInfo)
                    listener?.FAdsEvent("ad_interstitial_cached", eventParams, LogLevel.DEFAULT.level)
                    loaded = true
                    isInterstitialStartLoad.set(false)
                    if (shouldRetry) shouldRetry = false
                    // A success starts the failure delays over from the first step.
                    load.reset()
                }
            })
        }
        // Runs as soon as the load is requested, not when a callback arrives.
        loading = false
    }

    private fun onImpression(revenue: String, value: AdValue?) {
        // A null AdValue falls back to the fixed precision code given to PrecisionTypeMapper, and
        // to an empty currency.
        val precision = PrecisionTypeMapper.toName(value?.precisionType ?: 4)
        val currency = value?.currencyCode ?: ""

        val eventParams = buildParams {
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(ad))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            // Flags here also carry the orientation of the current params at show time.
            putFlagsWithDebug()
            putIfNotBlank("revenue", revenue)
            putIfNotBlank("precision", precision)
            putIfNotBlank("creative_id", creativeId)

            // Добавляем AdMob-специфичные данные
            interstitial?.let {
                putIfNotBlank("ad_source_name", getAdSourceName(it))
                putIfNotBlank("ad_source_id", getAdSourceId(it))
                putIfNotBlank("ad_source_instance_name", getAdSourceInstanceName(it))
                putIfNotBlank("ad_source_instance_id", getAdSourceInstanceId(it))
            }
        }

        // Логируем
        FAdsUtils.logWithParams("interstitial fillImpressionEvent", eventParams)

        // Отправляем события
        AdjustEvents.sendEventImmediately(
            listener, featureFlags, "ad_interstitial_impression", eventParams, LogLevel.DEBUG.level, this.params
        )
        // The same params go out both through AdjustEvents.sendEventImmediately and as a listener
        // event.
        listener?.FAdsEvent("ad_interstitial_impression", eventParams, LogLevel.DEBUG.level)

        val impressionData = ImpressionDataAdmob(
            adUnitId = this.adUnitUse,
            networkName = ad,
            format = AdFormatType.INTER,
            revenue = revenue,
            precision = precision,
            currency = currency
        )
        // The reporter gets the revenue and the impression data mapped to a map with the INTER
        // format.
        reporter?.onReport(revenue, ImpressionDataMapper.toMap(impressionData))
    }

    /** Отправляет событие ad_interstitial_failtoplay. */
    private fun reportFailToPlay(adUnit: String, ad: String?, creativeId: String?, adError: AdError) {
        // Takes the ad unit, adapter and creative id as arguments, so the caller's values are
        // reported, not the current fields.
        val eventParams = buildParams {
            put("error", FAdsUtils.truncate(adError.message))
            put("error_code", adError.code.toString())
            put("adUnit", adUnit)
            putIfNotBlank("creative_id", creativeId)
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(ad))
        }

        // Fullscreen ends before the event is sent.
        listener?.FAdsEndedFullscreen()
        listener?.FAdsEvent("ad_interstitial_failtoplay", eventParams, LogLevel.DEFAULT.level)
    }

    /** Отправляет событие ad_interstitial_failtoshow. */
    private fun reportFailToShow(adapterName: String?, adError: AdError) {
        var reportedAdapter = adapterName
        // A null or empty adapter name falls back to the last loaded adapter, or an empty string.
        if (TextUtils.isEmpty(reportedAdapter)) reportedAdapter = (ad ?: "")

        val eventParams = buildParams {
            put("error", FAdsUtils.truncate(adError.message))
            put("error_code", adError.code.toString())
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(reportedAdapter))
            putIfNotBlank("creative_id", creativeId)
        }
        // The event is sent before fullscreen ends, the reverse of reportFailToPlay.
        listener?.FAdsEvent("ad_interstitial_failtoshow", eventParams, LogLevel.IMPORTANT.level)
        listener?.FAdsEndedFullscreen()
    }

    fun setActive(value: Boolean) {
        // A load starts only when active turns from false to true while no load is in flight; a
        // second setActive(true) is a change of nothing and starts no load.
        val shouldLoadNow = (active != value) && value && !isInterstitialStartLoad.get()
        active = value
        if (shouldLoadNow) {
            FAdsUtils.logIfDebug("interstitial setActive: true")
            scope.launch {
                delay(1000)
                // After the 1000 ms wait the load is skipped if an ad is ready or a show was
                // called meanwhile.
                if (isReadyToShow || showCalled) run {
                    FAdsUtils.logIfDebug("interstitial postDelayed setActive skip; isLoad=$isReadyToShow, isQueueRewardStatesBroken=$loading, isShowCalled=$showCalled")
                } else setupAd()
            }
        } else {
            FAdsUtils.logIfDebug("interstitial setActive noop; isInterstitialStartLoad=${isInterstitialStartLoad.get()}, active=$active")
        }
    }

    fun setFadsParamsUpdated(fadsParamsUpdated: FAdsParams) {
        // Only stored; the latest call wins, and it applies at the next setupAd.
        pendingParams = fadsParamsUpdated
        FAdsUtils.logIfDebug("interstitial setFadsParamsUpdated ok $fadsParamsUpdated")
    }

    /**
     * Public, so callers can report a failed play as well as the show callback.
     */
    fun onAdFailedToPlay(adUnitId: String, ad: String?, creativeId: String?, adError: AdError) {
        interstitial = null
        FAdsUtils.logIfDebug("interstitial onAdFailedToShowFullScreenContent: $adError")
        // loading stays true until the next loadAd, so isReadyToShow is false for the failed ad.
        loading = true
        showCalled = false

        reportFailToPlay(adUnitId, ad, creativeId, adError)

        if (cancelProtection != null) {
            FAdsUtils.logIfDebug("interstitial onInterstitialAdFailToPlay: cancelProtection")
            cancelProtection?.invoke()
        }
        // Reloads at once, with no delay, unlike the close and load-failure paths.
        setupAd()
    }

    fun setCancelProtectionTimer(trigger: () -> Unit) {
        // Replaces any earlier trigger and is kept until replaced.
        this.cancelProtection = trigger
    }

    private fun setFadsParams() {
        val fadsParamsUpdated = pendingParams ?: return
        // An empty ad unit leaves pendingParams in place, so each later setupAd checks it again
        // until a call with a non-empty unit replaces it.
        if (TextUtils.isEmpty(fadsParamsUpdated.adUnitInterstitialValue)) return
        adUnitUse = fadsParamsUpdated.adUnitInterstitialValue
        params = fadsParamsUpdated
        pendingParams = null // сбрасываем
        // Retry delays restart with the new refresh count and the same 15000 ms base.
        load = FAdsRetryDelays(FADS_BASE_DELAY_MILLIS, fadsParamsUpdated.interstitialRefreshTimes)
        FAdsUtils.logIfDebug("interstitial updated fAdsParams ok: $params")
        FAdsUtils.logIfDebug("interstitial a new adUnitInterstitial: ${params.adUnitInterstitialValue}")
    }

    /**
     * True only while the ad is on screen: after onAdShowedFullScreenContent and before a close or
     * a fired protection timer.
     */
    private val isRealImpression
        get() = !protectionActive && queueRewardBroken

    fun enableProtectionInCaseClosedStateNotReceived() {
        // Since isRealImpression already needs protectionActive false, this starts the timer only
        // between show and close; before a show or after a close it is skipped.
        if ((isRealImpression || showCalled) && !protectionActive) {
            // Fullscreen is ended at once, before the timer decides anything.
            listener?.FAdsEndedFullscreen()

            // If the timer fires, the state is reset as a close would reset it, loading is set,
            // and a new load starts.
            protectionTimer.startProtection("interstitial") {
                    FAdsUtils.logIfDebug("inter stopTimer enableProtectionInCaseClosedStateNotReceived")
                    showCalled = false
                    isInterstitialStartLoad.set(false)
                    protectionActive = true
                    showCalled = false
                    canLoadProtection.set(false)
                    queueRewardBroken = false
                    loading = true
                    setupAd()
                }
            return
        }
        FAdsUtils.logIfDebug("inter protection skipped; realImpression=$isRealImpression, isShowCalled=$showCalled")
    }

    // собирает базовые параметры события (connection, adUnit, mediation) и дополняет их блоком
    private fun buildParams(block: (MutableMap<String, String>.() -> Unit)? = null): HashMap<String, String> {
        // paramsBuffer is a shared buffer cleared on every call, so a caller gets a copy that later
        // calls cannot change. A block must not call buildParams again.
        paramsBuffer.clear()
        val activity = activityRef.get()
        // "unknown" is used when there is no activity or no connection name.
        val connectionType = if (activity != null) FAdsConnectivity.getConnectionName(activity, false) ?: "unknown" else "unknown"
        paramsBuffer["connection"] = connectionType
        // Base keys go in first, so the block can override them.
        paramsBuffer["adUnit"] = this@FAdsInterstitial.adUnitUse
        FAdsUtils.putMediation(paramsBuffer)
        if (block != null) paramsBuffer.block()
        return HashMap<String, String>(paramsBuffer)
    }

    /**
     * Пишет флаги интерстишла (target_url, ориентация запроса) в карту событий.
     * Не логирует.
     */
    private fun MutableMap<String, String>.putFlagsInternal() {
        // Request-time flags only: ad type, content URL use and request orientation.
        val flags = prepareParamsForEventUseCase.encodeFlags(
            FlagsParams.FlagsBuilder().setAdType("interstitial").setIsContentUrlParams(targetUrlUsed).setRequestIsLandscape(isFlagLandscapePortraitUsed).build()
        )
        put("flags", flags)
    }

    private fun MutableMap<String, String>.putFlagsWithDebug() {
        // Like putFlagsInternal, plus the orientation of the current params at show time.
        val flags = prepareParamsForEventUseCase.encodeFlags(
            FlagsParams.FlagsBuilder().setAdType("interstitial").setIsContentUrlParams(targetUrlUsed).setRequestIsLandscape(isFlagLandscapePortraitUsed).setShowIsLandscape(params.isLandscapeMode).build()
        )
        put("flags", flags)
    }

    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        // Null or blank values are dropped, so the key is missing instead of empty.
        if (!value.isNullOrBlank()) put(key, value)
    }

    private fun getAdSourceName(ad: InterstitialAd): String {
        // Each getter gives an empty string when any part of the response chain is missing, and
        // putIfNotBlank then drops it.
        return ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""
    }
    private fun getAdSourceId(ad: InterstitialAd): String {
        return ad.responseInfo?.loadedAdapterResponseInfo?.adSourceId ?: ""
    }
    private fun getAdSourceInstanceName(ad: InterstitialAd): String {
        return ad.responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceName ?: ""
    }

    private fun getAdSourceInstanceId(ad: InterstitialAd): String {
        return ad.responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId ?: ""
    }

    fun destroy() {
        // Deactivates first, so nothing new is scheduled; after scope.cancel, launches in this
        // scope no longer run, so the instance cannot load again.
        setActive(false)
        protectionTimer.stopProtection("interstitial")
        interstitial = null
        scope.cancel()
        activityRef.clear()
    }

    companion object {
        /**
         * Base delay in milliseconds for retries after a failed load.
         */
        private const val FADS_BASE_DELAY_MILLIS = 15000L
    }
}
