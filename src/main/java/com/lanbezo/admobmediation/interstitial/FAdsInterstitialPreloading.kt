/*
 * Runs one AdMob interstitial ad unit through the Mobile Ads SDK preloader and reports its
 * lifecycle as analytics events. loadInterstitial builds an AdRequest with consent extras and
 * starts InterstitialAdPreloader, whose callback reports request, failure and cached events.
 * showAd polls a preloaded ad, attaches the paid-event and fullscreen callbacks, then shows it.
 * The flags adShowing, readyToLoad, realImpression and loadingInProgress are shared by the show
 * callbacks, the close-protection timer and setActive, which schedules a delayed load when the app
 * becomes active. Every event payload comes from buildEventParams, which resets one shared map
 * before adding event-specific keys.
 */
package com.lanbezo.admobmediation.interstitial

import c.AdapterNameMapper
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import androidx.annotation.MainThread
import com.lanbezo.admobmediation.AdFormatType
import com.lanbezo.admobmediation.ConfigProvider
import com.lanbezo.admobmediation.CustomAdError
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsCloseProtectionTimer
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.PrecisionTypeMapper
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsWaterfall
import com.lanbezo.admobmediation.ImpressionDataAdmob
import com.lanbezo.admobmediation.ImpressionDataMapper
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import d.AdMobHelper
import f.FAdsAdjustEvents.AdjustEvents
import f.BackgroundTimeTracker
import f.FlagsParams
import f.InterstitialReportingThreshold
import f.EventParamsProvider
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity is held only weakly, and the init block may schedule the first load as soon as the
 * object is built if the app is in the foreground.
 */
class FAdsInterstitialPreloading(
    activity: Activity,
    private var fAdsParams: FAdsParams,
    var listener: FAdsAdmobMediationListener?,
    private val reporter: FAdsRevenueReporting?,
    private val featureFlagProvider: FeatureChecker,
    private val fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    private val fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThreshold,
    private val fAdsPrepareParamsForEventUseCase: EventParamsProvider,
) {

    val adUnitId: String = fAdsParams.adUnitInterstitialValue

    /**
     * Runs on the main dispatcher with a SupervisorJob, so one failed child does not cancel the
     * scope; it is used only for the delayed load in setActive and is cancelled in destroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the ad taken from the preloader in showAd. It is cleared on dismiss, on show failure
     * and in destroy, so later reads of its responseInfo see null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * A weak reference keeps this object from holding the activity alive; the activity property
     * returns null once it is collected or after destroy.
     */
    private var activityRef = WeakReference(activity)

    /**
     * Guards against overlapping loads through compareAndSet in loadInterstitial. It is cleared
     * only by showAd when nothing could be polled and by resetState.
     */
    private val loadingInProgress = AtomicBoolean(false)

    /**
     * Written from outside through updateShowCalled and cleared on dismiss and on show failures;
     * it is volatile because it is also read from the delayed coroutine.
     */
    @Volatile
    private var adShowing = false

    /**
     * True from onAdShowedFullScreenContent until dismissal; together with readyToLoad == false it
     * marks an ad as on screen.
     */
    @Volatile
    private var realImpression = false
    /**
     * Protection is started only in scheduleProtectionCheck and stopped before each load, on
     * dismiss and in destroy.
     */
    private val adStateTracker = FAdsCloseProtectionTimer(activity)

    /**
     * Taken from elapsedRealtime on show and on dismiss, so it increases monotonically and ignores
     * wall-clock changes.
     */
    var lastShownTime = 0L
        private set
    /**
     * Scratch map reused by every buildEventParams call; each call clears it, and callers get a
     * copy rather than this map.
     */
    private val eventParams = HashMap<String, String>()

    /**
     * Adapter class name of the last polled ad, empty before the first show; it is used by the
     * paid event and by the show-failure fallback.
     */
    private var network: String = ""
    var creativeId: String = ""
        private set

    /**
     * False from a successful show until dismissal or resetState; scheduleProtectionCheck skips
     * whenever it is true.
     */
    @Volatile
    var readyToLoad: Boolean = true
        private set

    /**
     * Follows the app's foreground state through setActive; loadInterstitial returns at once while
     * it is false.
     */
    @Volatile
    private var active = false

    var placement: String? = null
    var tag: String? = null


    /**
     * Both are recorded at request time so that later events encode the request conditions in the
     * flags parameter.
     */
    private var contentUrl = false
    private var requestLandscape: Boolean? = null

    val activity: Activity?
        get() = activityRef.get()

    /**
     * active starts as false, so a foreground start counts as a false-to-true change and schedules
     * a load after one second.
     */
    init {
        setActive(ConfigProvider.isAppInForeground())
    }

    /**
     * Returns early when the preloader already holds an ad for this unit, so preloading is not
     * started again over an existing buffer.
     */
    private fun startPreload(adRequest: AdRequest) {

        if (isAdAvailable) return

        // True only when the feature check for AD_CONTENT_TARGET_URL returns true and the params
        // carry a content URL or neighboring content URLs.
        contentUrl = featureFlagProvider.isBlocked(AdsFeature.AD_CONTENT_TARGET_URL) &&
                FAdsUtils.hasAnyValue(fAdsParams.contentUrl, fAdsParams.neighboringContentUrls)

        requestLandscape = fAdsParams.isLandscapeMode
        val params = buildEventParams()

        FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] load called, $params")
        listener?.FAdsEvent("ad_interstitial_request", params, LogLevel.IMPORTANT.level)

        // The buffer size comes from countPreloading when interstitialAd params exist; otherwise
        // the builder's default buffer size applies.
        val preloadConfig = fAdsParams.interstitialAd?.let { adParams ->
            PreloadConfiguration.Builder(adUnitId)
                .setBufferSize(adParams.countPreloading)
                .setAdRequest(adRequest)
                .build()
        } ?: PreloadConfiguration.Builder(adUnitId)
            .setAdRequest(adRequest)
            .build()

        val callback = object : PreloadCallbackV2() {
            override fun onAdFailedToPreload(adUnitId: String, adError: AdError) {
                super.onAdFailedToPreload(adUnitId, adError)
                val logParams = buildEventParams {
                    put("error", FAdsUtils.truncate(adError.message))
                    put("error_code", adError.code.toString())
                }

                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] failed to load", logParams)
                listener?.FAdsEvent("ad_interstitial_failed", logParams, LogLevel.DEFAULT.level)

            }

            override fun onAdPreloaded(adUnitId: String, responseInfo: ResponseInfo?) {
                super.onAdPreloaded(adUnitId, responseInfo)

                // The network name is mapped from the adapter class name; ad source keys are added
                // only when responseInfo is present.
                val params = buildEventParams {
                    put(
                        "network",
                        AdapterNameMapper.INSTANCE.getNetworkName(responseInfo.mediationAdapterOf())
                    )
                    putFlags()
                    if (responseInfo != null) {
                        putIfNotBlank("creative_id", responseInfo.responseIdOf())
                        putIfNotBlank("ad_source_name", responseInfo.adSourceNameOf())
                        putIfNotBlank("ad_source_id", responseInfo.adSourceIdOf())
                        putIfNotBlank("ad_source_instance_name", responseInfo.adSourceInstanceNameOf())
                        putIfNotBlank("ad_source_instance_id", responseInfo.adSourceInstanceIdOf())

                        val lineItemLatency =
                            FAdsWaterfall.extractLineItemLatency(responseInfo, 0L)
                        // When no latency can be extracted, orEmpty yields an empty string and
                        // putIfNotBlank leaves the key out.
                        putIfNotBlank(
                            "lineitem_latency",
                            lineItemLatency?.lineItemLatency?.toString().orEmpty()
                        )
                    }
                }

                FAdsUtils.logWithParams(
                    "[Interstitial AdMobPreloading] loaded",
                    params
                )

                FAdsWaterfall.printWaterfallInfo(responseInfo)
                listener?.FAdsEvent("ad_interstitial_cached", params, LogLevel.DEFAULT.level)
            }

            // Exhaustion is only logged; a reload waits for showAd, setActive or the protection
            // timer.
            override fun onAdsExhausted(adUnitId: String) {
                super.onAdsExhausted(adUnitId)
                FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] onAdsExhausted: $adUnitId")

            }
        }

        InterstitialAdPreloader.start(this.adUnitId, preloadConfig, callback)
    }


    fun loadInterstitial() {

        if (!active) return

        // A second call while a load is in flight returns here, so only one startPreload can run
        // per cycle.
        if (!loadingInProgress.compareAndSet(false, true)) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: loadInterstitial ignored — already loading")
            return
        }

        // Stops any pending protection so its reset-and-reload cannot fire during the new load.
        adStateTracker.stopProtection("interstitial")

        val act = activity
        val builder = AdRequest.Builder()
        val npaExtras = AdMobHelper.npaExtras
        npaExtras?.let { extras -> builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras) }

        // RDP extras need a context; when the activity is gone, only the NPA bundle is added.
        val rdpExtras = act?.let { context ->
            AdMobHelper.createRdpExtras(context)
        }

        // The merged bundle copies the RDP keys and adds the NPA keys, so it carries everything
        // the first bundle had.
        rdpExtras?.let { builder.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle(it).apply { npaExtras?.let { extras -> putAll(extras) } }) }


        AdMobHelper.applyContentUrlToRequestBuilder(featureFlagProvider, fAdsParams, builder)

        startPreload(builder.build())
    }

    @MainThread
    fun showAd() {

        // Showing needs a live activity; without one, no ad is polled, so the buffer keeps it for
        // a later call.
        val currentActivity = activity

        if (currentActivity == null) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: showAd aborted — activity is null")
            return
        }

        // pollAd takes an ad out of the preloader's buffer and returns null when none is ready.
        interstitialAd = InterstitialAdPreloader.pollAd(adUnitId)
        creativeId = interstitialAd?.responseInfo.responseIdOf()
        network = interstitialAd?.responseInfo.mediationAdapterOf()

        // Both callbacks are attached before show so no event is missed; with a null ad the safe
        // calls do nothing.
        setPaidEventListener()
        setFullscreenContentCallback()

        val params = buildEventParams {
            put("placement", placement.orEmpty())
            put("tag", tag.orEmpty())
            putIfNotBlank("creative_id", creativeId)
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(network))
        }

        FAdsUtils.logWithParams("[Interstitial AdMobPreloading] show called", params)
        listener?.FAdsEvent("ad_interstitial_show", params, LogLevel.DEFAULT.level)
        // The show event is reported even when no ad was polled. In that
        // case only a new load is requested.

        if (interstitialAd != null) {
            listener?.FAdsStartedFullscreen()
            interstitialAd?.show(currentActivity)
        } else {
            // Clears the guard so the load below can run even if an earlier load left it set;
            // loadInterstitial still checks active.
            loadingInProgress.set(false)
            loadInterstitial()
        }
    }

    /**
     * Asks the preloader on each read rather than caching, so it reflects ads polled or destroyed
     * elsewhere.
     */
    val isAdAvailable: Boolean
        get() = InterstitialAdPreloader.isAdAvailable(adUnitId)

    val isAdShowingState: Boolean
        get() = adShowing

    fun updateShowCalled(showCalled: Boolean) {
        adShowing = showCalled
    }

    /**
     * The network is "TestFailToShow" when that feature check returns true; otherwise null, so
     * reportShowFailure falls back to the stored network.
     */
    fun forceShowFailure() {

        val network = if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            "TestFailToShow"
        } else null

        val error =  CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_SHOW_INTER)

        adShowing = false

        reportShowFailure(network, error.toAdError())
    }

    /**
     * setActive(false) comes first so the delayed coroutine, if it still runs, finds
     * loadInterstitial inactive; destroyAll clears preloaded ads for every unit, not just this
     * one.
     */
    fun destroy() {
        setActive(false)
        adStateTracker.stopProtection("interstitial")
        interstitialAd = null
        activityRef.clear()
        InterstitialAdPreloader.destroyAll()
        scope.cancel()
        FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] destroyed")
    }

    private fun setPaidEventListener() {

        // The revenue string returned by sendImpressionData goes first to the reporting threshold
        // and then into reportImpression.
        interstitialAd?.setOnPaidEventListener { adValue ->

            val revenue = FAdsUtils.sendImpressionData(
                listener,
                adValue,
                adUnitId,
                network,
            )

            fAdsInterstitialReportingThresholdUseCase.onInterstitialRevenue(revenue)
            reportImpression(revenue!!, adValue)
        }
    }

    /**
     * Stores the trigger as cancelProtection, which is called after a successful show and after a
     * failure to show.
     */
    fun setListener(trigger: () -> Unit) {
        cancelProtection = trigger
    }

    /**
     * The test groups as (!pending && !adShowing) || readyToLoad. For example, readyToLoad true
     * always skips; readyToLoad false, realImpression false and adShowing true proceeds.
     */
    fun scheduleProtectionCheck() {

        if (!isImpressionPendingValue() && !adShowing || readyToLoad) {
            FAdsUtils.logIfDebug(
                "[Interstitial AdMobPreloading] protection skipped; realImpression=${isImpressionPendingValue()}, isShowCalled=$adShowing"
            )
            return
        }

        listener?.FAdsEndedFullscreen()

        // If the timer fires, all flags are reset and preloaded ads dropped before a fresh load,
        // so a stuck showing state cannot block loading.
        adStateTracker.startProtection("interstitial") {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] protection fired — resetting and reloading")
            resetState()
            loadInterstitial()
        }
    }

    /**
     * Destroying all preloaded ads means the next load starts from an empty buffer, and the early
     * return in startPreload does not apply.
     */
    private fun resetState() {
        adShowing = false
        loadingInProgress.set(false)
        readyToLoad = true
        realImpression = false

        InterstitialAdPreloader.destroyAll()
    }

    private fun setFullscreenContentCallback() {

        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdClicked() {
                val clickParams = buildEventParams {
                    put("placement", placement.orEmpty())
                    put("tag", tag.orEmpty())
                    put("network", AdapterNameMapper.INSTANCE.getNetworkName(network))
                    putIfNotBlank("creative_id", creativeId)
                }

                fAdsBackgroundTimeTrackingUseCase.trackEvent("ad_interstitial_click", clickParams)

                val advanceParams = HashMap(clickParams)
                advanceParams["EVENT_ID"] = UUID.randomUUID()
                    .toString()

                advanceParams.putIfNotBlank("USER_ID", fAdsParams.userId)

                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] clicked", advanceParams)

                listener?.FAdsEventImmediately(
                    "ad_interstitial_click",
                    advanceParams,
                    LogLevel.IMPORTANT.level
                )

                listener?.FAdsEventImmediatelyAdjust(
                    AdjustEvents.getAdjustToken("ad_interstitial_click"),
                    advanceParams,
                    LogLevel.IMPORTANT.level
                )
            }

            // Clearing the flags first leaves isImpressionPendingValue false and readyToLoad true,
            // so a later scheduleProtectionCheck skips.
            override fun onAdDismissedFullScreenContent() {

                interstitialAd = null
                adShowing = false
                readyToLoad = true
                updateRealImpression(false)

                lastShownTime = SystemClock.elapsedRealtime()

                val dismissParams = buildEventParams {
                    put("network", AdapterNameMapper.INSTANCE.getNetworkName(network))
                }

                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] closed", dismissParams)
                listener?.FAdsEndedFullscreen()
                listener?.FAdsEvent(
                    "ad_interstitial_close",
                    dismissParams,
                    LogLevel.IMPORTANT.level
                )
                adStateTracker.stopProtection("interstitial")

            }

            // Delegates with the stored network and creative id so the failure event matches the
            // ad that was polled.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                handleShowFailure(adUnitId, network, creativeId, adError)
            }

            override fun onAdImpression() {
                FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] impression callback")

            }

            // readyToLoad false with realImpression true makes isImpressionPendingValue true,
            // which lets scheduleProtectionCheck start protection.
            override fun onAdShowedFullScreenContent() {
                readyToLoad = false
                updateRealImpression(true)
                lastShownTime = SystemClock.elapsedRealtime()

                FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] shown")

                cancelProtection?.let {
                    FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: cancel protection after show")
                    it()
                }
            }
        }
    }

    /**
     * Ends fullscreen for the listener as well, since a failed show never reaches the dismiss
     * callback.
     */
    private fun sendFailToPlayEvent(
        adUnitId: String,
        network: String?,
        creativeId: String?,
        adError: AdError
    ) {

        val params = buildEventParams {
            put("error", FAdsUtils.truncate(adError.message))
            put("error_code", adError.code.toString())
            put("adUnit", adUnitId)
            putIfNotBlank("creative_id", creativeId)
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(network))
        }

        listener?.FAdsEndedFullscreen()
        listener?.FAdsEvent(
            "ad_interstitial_failtoplay",
            params,
            LogLevel.DEFAULT.level
        )
    }

    private var cancelProtection: (() -> Unit)? = null

    /**
     * Clears the ad and the showing flag, reports the failure, then runs cancelProtection if one
     * was set.
     */
    fun handleShowFailure(adUnitId: String, network: String?, creativeId: String?,  adError: AdError) {
        interstitialAd = null
        FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] onAdFailedToShowFullScreenContent: $adError")

        adShowing = false


        sendFailToPlayEvent(adUnitId, network, creativeId, adError)

        cancelProtection?.let {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: cancel protection after failToPlay")
            it()
        }
    }

    /**
     * True only between onAdShowedFullScreenContent and dismissal or resetState.
     */
    private fun isImpressionPendingValue(): Boolean {
        return !readyToLoad && realImpression
    }

    fun updateRealImpression(realImpression: Boolean) {
        this.realImpression = realImpression
    }

    /**
     * A load is scheduled only on an inactive-to-active change with no load in flight: false to
     * true with loadingInProgress false schedules one, while true to true does nothing.
     */
    fun setActive(active: Boolean) {

        val shouldLoad = this.active.not() && active && loadingInProgress.get().not()
        this.active  = active

        if (shouldLoad) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] setActive: $active")

            // After 1000 ms, availability and showing are checked again because either may change
            // during the delay; loadInterstitial also checks active again.
            scope.launch {
                delay(1000)

                val shouldReload = isAdAvailable.not()  && !adShowing

                if (shouldReload) {
                    loadInterstitial()
                } else {
                    FAdsUtils.logIfDebug(
                        "[Interstitial AdMobPreloading] setActive delayed — skip; " +
                                "isLoaded=$isAdAvailable, isShowCalled=$adShowing"
                    )
                }
            }
        } else {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] setActive noop; active=$active, isLoading=${loadingInProgress.get()}")
        }
    }

    private fun reportImpression(revenue: String, adValue: AdValue?) {

        // Precision type 4 is used when there is no ad value
        val precision = PrecisionTypeMapper.toName(
            adValue?.precisionType ?: 4
        )
        // Currency falls back to an empty string when there is no ad value.
        val currency = adValue?.currencyCode ?: ""

        val params = buildEventParams {
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(network))
            put("placement", placement.orEmpty())
            put("tag", tag.orEmpty())
            putFlagsWithExtras()
            putIfNotBlank("revenue", revenue)
            putIfNotBlank("precision", precision)
            putIfNotBlank("creative_id", creativeId)

            // The ad may already be cleared by dismissal when the paid event arrives; then the ad
            // source keys are left out.
            interstitialAd?.responseInfo?.let { responseInfo ->
                putIfNotBlank("ad_source_name", responseInfo.adSourceNameOf())
                putIfNotBlank("ad_source_id", responseInfo.adSourceIdOf())
                putIfNotBlank("ad_source_instance_name", responseInfo.adSourceInstanceNameOf())
                putIfNotBlank("ad_source_instance_id", responseInfo.adSourceInstanceIdOf())
            }
        }

        FAdsUtils.logWithParams("[Interstitial AdMobPreloading] fillImpressionEvent", params)

        val impressionData = ImpressionDataAdmob(
            adUnitId,
            network,
            AdFormatType.INTER,
            revenue,
            precision,
            currency
        )

        // The same impression goes to the revenue reporter, to Adjust through AdjustEvents and to
        // the listener.
        reporter?.onReport(revenue, ImpressionDataMapper.toMap(impressionData))
        listener?.apply {

            AdjustEvents.sendEventImmediately(
                this,
                featureFlagProvider,
                "ad_interstitial_impression",
                params,
                LogLevel.DEBUG.level,
                fAdsParams
            )

            FAdsEvent("ad_interstitial_impression", params, LogLevel.DEBUG.level)
        }
    }

    private fun reportShowFailure(network: String?, adError: AdError) {

        // A null or empty network argument falls back to the network stored from the last polled
        // ad.
        val networkName = if (TextUtils.isEmpty(network)) {
            this.network
        } else {
            network
        } ?: ""

        val params = buildEventParams {
            put("error", FAdsUtils.truncate(adError.message))
            put("error_code", adError.code.toString())
            put("network", AdapterNameMapper.INSTANCE.getNetworkName(networkName))
            putIfNotBlank("creative_id", creativeId)
        }

        listener?.apply {
            FAdsEvent("ad_interstitial_failtoshow", params, LogLevel.IMPORTANT.level)
            FAdsEndedFullscreen()
        }
    }



    /**
     * Every payload starts with connection ("unknown" once the activity is gone), adUnit and the
     * mediation keys; the block may overwrite any of them, and a fresh HashMap is returned each
     * time.
     */
    private fun buildEventParams(block: MutableMap<String, String>.() -> Unit ={}): HashMap<String, String> {
        eventParams.clear()
        val activity = activityRef.get()
        eventParams["connection"] =
            activity?.let { FAdsConnectivity.getConnectionName(it, false) } ?:"unknown"
        eventParams["adUnit"] = adUnitId
        FAdsUtils.putMediation(eventParams)
        eventParams.block()
        return eventParams.toMap()
            .let { HashMap(it) }
    }

    /**
     * Flags for request-time events: ad type, content-URL use and the orientation at request time.
     */
    private fun MutableMap<String, String>.putFlags() {
        put("flags", fAdsPrepareParamsForEventUseCase.encodeFlags(
            FlagsParams.FlagsBuilder()
                .setAdType("interstitial")
                .setIsContentUrlParams(contentUrl)
                .setRequestIsLandscape(requestLandscape)
                .build()
        ))
    }

    /**
     * Same as putFlags but also encodes the orientation at impression time, so request and show
     * orientation can be compared.
     */
    private fun MutableMap<String, String>.putFlagsWithExtras() {
        put("flags", fAdsPrepareParamsForEventUseCase.encodeFlags(
            FlagsParams.FlagsBuilder()
                .setAdType("interstitial")
                .setIsContentUrlParams(contentUrl)
                .setRequestIsLandscape(requestLandscape)
                .setShowIsLandscape(fAdsParams.isLandscapeMode)
                .build()
        ))
    }

    /**
     * Null, empty and whitespace-only values are skipped, leaving any existing value for the key
     * unchanged.
     */
    private fun MutableMap<String, String>.putIfNotBlank(
        key: String,
        value: String?,
    ) {
        val stringValue = value ?: return
        if (stringValue.isNotBlank()) {
            this[key] = stringValue
        }
    }

    /**
     * These helpers return an empty string instead of null, so map values stay non-null.
     */
    private fun ResponseInfo?.mediationAdapterOf(): String {
        return this?.mediationAdapterClassName.orEmpty()
    }

    private fun ResponseInfo?.responseIdOf(): String {
        return this?.responseId.orEmpty()
    }

    private fun ResponseInfo.adSourceIdOf(): String {
        return this.loadedAdapterResponseInfo?.adSourceId.orEmpty()
    }

    private fun ResponseInfo.adSourceNameOf(): String {
        return this.loadedAdapterResponseInfo?.adSourceName.orEmpty()
    }

    private fun ResponseInfo.adSourceInstanceIdOf(): String {
        return this.loadedAdapterResponseInfo?.adSourceInstanceId.orEmpty()
    }

    private fun ResponseInfo.adSourceInstanceNameOf(): String {
        return this.loadedAdapterResponseInfo?.adSourceInstanceName.orEmpty()
    }
}
