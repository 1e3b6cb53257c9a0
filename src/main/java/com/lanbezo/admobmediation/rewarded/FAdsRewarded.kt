/*
 * Manages one AdMob rewarded ad slot: it requests an ad, caches it, shows it on demand, reports
 * each lifecycle step as analytics events through the listener, and reloads after a close, a
 * failure or a stalled state. The class is its own RewardedAdLoadCallback and
 * OnUserEarnedRewardListener. loadAd builds the request and startLoad sends it; onAdLoaded then
 * attaches the full-screen and paid-event callbacks, and those callbacks route dismissal, show
 * failure and impressions back into reloadIfActive. The loading and retryScheduled flags keep
 * loads from overlapping, and every delayed reload runs as a coroutine on the main-dispatcher
 * scope that destroy cancels. For each load, a reward is granted either by onUserEarnedReward or,
 * after a show failure when the fallback feature check passes, by fallbackReward, but not by both.
 */
package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import c.AdapterNameMapper
import com.lanbezo.admobmediation.CustomAdError
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsCloseProtectionTimer
import com.lanbezo.admobmediation.FAdsRetryDelays
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.PrecisionTypeMapper
import com.lanbezo.admobmediation.FAdsWaterfall
import com.lanbezo.admobmediation.AdFormatType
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
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import d.AdMobHelper
import f.FAdsAdjustEvents.AdjustEvents
import f.BackgroundTimeTracker
import f.FlagsParams
import f.EventParamsProvider
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FAdsRewarded(
    activity: Activity,
    params: FAdsParams,
    private val listener: FAdsAdmobMediationListener?,
    private val reporter: FAdsRevenueReporting?,
    private val featureFlagProvider: FeatureChecker,
    private val fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    private val fAdsPrepareParamsForEventUseCase: EventParamsProvider,
) : RewardedAdLoadCallback(), OnUserEarnedRewardListener {

    /**
     * Main dispatcher, so the delayed reloads and the active setter's deferred check run on the
     * main thread. SupervisorJob keeps one failing child from cancelling the others, and destroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Scratch map reused by buildEventParams. It is cleared on every call, so callers only ever
     * receive copies of it.
     */
    private val eventParams = HashMap<String, String>()
    /**
     * Held weakly so this object does not keep a finished activity alive. setActivity swaps in a
     * new one, and every read checks for null.
     */
    private var activityRef = WeakReference(activity)
    /**
     * Started by checkRewardProtection and stopped at each load start, load failure, dismissal and
     * destroy, always under the "rewarded" key.
     */
    private val loadTracker = FAdsCloseProtectionTimer(activity)

    /**
     * True while a RewardedAd.load is in flight. compareAndSet in loadAd lets only one request
     * start, and the load, fail, click, show, dismiss and show-failure paths all clear it.
     */
    private val loading = AtomicBoolean(false)
    /**
     * Set while a delayed reload is pending. loadAd returns early while it is true, so the timer's
     * own reload is the one that runs.
     */
    private val retryScheduled = AtomicBoolean(false)

    /**
     * Stays true until the ad reports it is on screen, and returns to true on dismissal or when
     * the protection timer fires.
     */
    var readyToShow = true
        private set

    var showCalled = false

    var shown = false

    /**
     * elapsedRealtime of the latest show, earned reward or dismissal.
     */
    var rewardTime = 0L
        private set

    private var lastLoadTime = 0L
    private var firstLoad = true
    /**
     * Given its own initializer because the constructor value of params is stored directly and
     * does not pass through the params setter below.
     */
    var adUnitId: String = params.adUnitRewarded
        private set

    /**
     * Only applyPendingParams assigns this after construction. Each assignment moves adUnitId to
     * the new unit and rebuilds the retry delays from the new rewardedRefreshTimes.
     */
    private var params: FAdsParams = params
        set(value) {
            field = value
            adUnitId = value.adUnitRewarded
            // new params restart the retry delay
            timeout = FAdsRetryDelays(defaultInitialDelayMs, value.rewardedRefreshTimes)
        }

    /**
     * Queued by setPendingParams and swapped in only at the start of the next load, so an ad that
     * is in flight or on screen keeps the unit it was requested for.
     */
    private var pendingParams: FAdsParams? = null
    /**
     * Set by setPendingTrigger. It runs on show, on load failure and on show failure, and it is
     * not cleared afterwards, so one trigger can run at several later events.
     */
    private var pendingAction: (() -> Unit)? = null

    var placement: String? = null
    var tag: String? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Backoff for failed loads, starting from defaultInitialDelayMs. It is reset on a successful
     * load and replaced whenever params is reassigned.
     */
    private var timeout = FAdsRetryDelays(defaultInitialDelayMs, params.rewardedRefreshTimes)
    /**
     * Captured in startLoad, so the event flags describe the request even if params change before
     * the ad is shown.
     */
    private var requestLandscape: Boolean? = null
    private var targetUrlEnabled = false
    /**
     * Only a false-to-true switch with no load in flight schedules work: one second later it
     * loads, but only if no matching ad is cached and show was not called. A switch to false, a
     * repeat of the same value, or a switch during a load only logs.
     */
    var active = false
        set(value) {
            // Consider desired state before assignment.
            val shouldReload = field != value && value && !loading.get()
            field = value
            if (shouldReload) {
                FAdsUtils.logIfDebug("rewarded setActive: $value")
                scope.launch {
                    delay(1000L)
                    if (!isRewardedLoaded && !isShowCalled) {
                        reloadIfActive()
                    } else {
                        FAdsUtils.logIfDebug(
                            "rewarded postDelayed setActive skip; " +
                            "isRewardedLoaded=$isRewardedLoaded, " +
                            "isQueueRewardStatesBroken=$isQueueRewardStatesBroken, " +
                            "isShowCalled=$isShowCalled"
                        )
                    }
                }
            } else {
                FAdsUtils.logIfDebug("rewarded setActive noop; isRewardedStartLoad=${loading.get()}, active=$value")
            }
        }
    /**
     * Taken from the loaded ad's responseId, or from the error's responseId on a failed load, and
     * attached to events when it is not blank.
     */
    private var creativeId: String? = ""
    /**
     * Mediation adapter class name of the current ad, passed through getNetworkName before it is
     * reported.
     */
    private var networkName: String? = ""
    /**
     * Both flags are cleared by resetRewardState at the start of every load, so the
     * one-reward-per-ad rule applies per load.
     */
    private var rewardSent = false
    private var fallbackRewarded = false
    /**
     * Set by the paid-event callback and cleared on every load result, so reward and fallback
     * events only carry revenue from the current ad.
     */
    private var revenue: String? = null

    val activity: Activity?
        get() = activityRef.get()

    /**
     * Because of the unit comparison, once new params change adUnitId, an ad cached for the old
     * unit no longer counts as loaded. queueRewardStatesBroken also hides a cached ad until the
     * next request clears it.
     */
    val isRewardedLoaded: Boolean
        get() = rewardedAd != null &&
                rewardedAd?.adUnitId == adUnitId &&
                !isQueueRewardStatesBroken

    private val isQueueRewardStatesBroken: Boolean
        get() = queueRewardStatesBroken

    val isRewardedStartLoad: Boolean
        get() = loading.get()

    private val isFallbackRewarded: Boolean
        get() = fallbackRewarded

    private val isRewardSent: Boolean
        get() = rewardSent

    private val isShowCalled: Boolean
        get() = showCalled

    /**
     * True only after onAdShowedFullScreenContent and before dismissal, a failed load, a show
     * failure or the protection reset sets shown back to false.
     */
    private fun isRealImpression(): Boolean = !readyToShow && shown
    /**
     * Set by forceShowFailure and by the protection timer, and cleared in startLoad once a fresh
     * request has been sent.
     */
    var queueRewardStatesBroken = false

    // ---------------------------------------------------------------------
    // Load / retry orchestration
    // ---------------------------------------------------------------------

    private fun loadAd() {
        // Guards run in this order: no activity, a pending retry or a show in progress each end
        // the call before the loading flag is touched.
        val currentActivity = activityRef.get() ?: return

        if (retryScheduled.get() || showCalled) return
        // isRewardedLoaded is checked before compareAndSet, so a cached ad never flips loading to
        // true.
        if (isRewardedLoaded || !loading.compareAndSet(false, true)) return

        // Reward flags start clean for each ad.
        resetRewardState()
        // Runs before the timestamp and the request, so a queued unit id is already the one that
        // gets requested.
        applyPendingParams()
        // reloadIfActive compares against this to clear a load that has been in flight too long.
        lastLoadTime = SystemClock.elapsedRealtime()
        loadTracker.stopProtection("rewarded")

        val builder = AdRequest.Builder()
        val helper = AdMobHelper

        // Both bundles are registered for AdMobAdapter. The rdp bundle is therefore a copy with
        // the npa entries merged in, and on a key collision the npa value wins because putAll runs
        // last.
        val npaExtras = helper.npaExtras
        npaExtras?.let { bundle ->
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        }
        helper.createRdpExtras(currentActivity)?.let { bundle ->
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle(bundle).apply { npaExtras?.let { extras -> putAll(extras) } })
        }
        // May add content URLs to the builder, depending on the feature check and params.
        AdMobHelper.applyContentUrlToRequestBuilder(featureFlagProvider, params, builder)

        startLoad(builder.build())
    }

    private fun resetRewardState() {
        fallbackRewarded = false
        rewardSent = false
    }

    private fun applyPendingParams() {
        pendingParams?.let { updated ->
            if (!TextUtils.isEmpty(updated.adUnitRewarded)) {
                // Goes through the params setter, which also updates adUnitId and rebuilds the
                // retry delays.
                params = updated
                FAdsUtils.logIfDebug("rewarded, applied NEW AdUnitId: $adUnitId")
                FAdsUtils.logIfDebug("rewarded, updated fAdsParams ok: $updated")
                // Cleared only when the update was applied. An update with an empty unit id stays
                // queued and is checked again at the next load.
                pendingParams = null
            }
        }
    }

    private fun attachPaidEventListener() {
        // Revenue is stored so that later reward and fallback events for this ad can include it,
        // and trackImpression receives the same value.
        rewardedAd?.setOnPaidEventListener { adValue ->
            revenue = FAdsUtils.sendImpressionData(
                listener,
                adValue,
                adUnitId,
                networkName,
            )
            trackImpression(revenue, adValue)
        }
    }

    private fun attachFullScreenCallback() {
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // The local eventParams shadows the field. It is already a copy returned by
                // buildEventParams.
                val eventParams = buildEventParams {
                    put("network", getNetworkName(networkName))
                    put("placement", placement ?: "")
                    put("tag", tag ?: "")
                    putIfNotBlank("creative_id", creativeId)
                }
                // trackEvent gets the map without EVENT_ID and USER_ID, which are added only to
                // the copy below.
                fAdsBackgroundTimeTrackingUseCase.trackEvent(
                    "ad_rewarded_click",
                    eventParams
                )
                val clickParams = HashMap(eventParams).apply {
                    // A fresh UUID per click, so every click event has its own id.
                    put("EVENT_ID", UUID.randomUUID().toString())
                    putIfNotBlank("USER_ID", params.userId)
                }
                FAdsUtils.logWithParams("rewarded clicked", clickParams)
                listener?.FAdsEventImmediately(
                    "ad_rewarded_click",
                    clickParams,
                    LogLevel.IMPORTANT.level
                )
                // Same click payload sent to the Adjust channel under the token AdjustEvents maps
                // for this event name.
                listener?.FAdsEventImmediatelyAdjust(
                    AdjustEvents.getAdjustToken("ad_rewarded_click"),
                    clickParams,
                    LogLevel.IMPORTANT.level
                )
                loading.set(false)
            }

            override fun onAdDismissedFullScreenContent() {
                // Dropping the ad and resetting the show flags makes isRewardedLoaded false and
                // isRealImpression false before any reload check runs.
                rewardedAd = null
                readyToShow = true
                showCalled = false
                shown = false
                rewardTime = SystemClock.elapsedRealtime()

                val params = buildEventParams {
                    put("network", getNetworkName(networkName))
                }
                FAdsUtils.logWithParams("rewarded closed", params)
                listener?.FAdsEndedFullscreen()
                listener?.FAdsEvent(
                    "ad_rewarded_close",
                    params,
                    LogLevel.IMPORTANT.level
                )
                loading.set(false)
                // Blocks loadAd for 500 ms. The coroutine then lifts the block and reloads,
                // provided the slot is still active.
                retryScheduled.set(true)
                loadTracker.stopProtection("rewarded")
                scope.launch {
                    delay(500)
                    retryScheduled.set(false)
                    reloadIfActive()
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Uses the ad's own unit id, falling back to the current adUnitId if the ad is
                // already gone.
                val currentAdUnit = rewardedAd?.adUnitId ?: adUnitId
                onShowFailed(
                    currentAdUnit,
                    networkName,
                    creativeId,
                    adError
                )
            }

            override fun onAdImpression() {
                FAdsUtils.logIfDebug("rewarded impression callback")
            }

            override fun onAdShowedFullScreenContent() {
                // The pending action runs before the show state changes.
                runPendingAction()
                // readyToShow false together with shown true is what isRealImpression, and so
                // checkRewardProtection, looks for.
                readyToShow = false
                shown = true
                rewardTime = SystemClock.elapsedRealtime()
                loading.set(false)
                FAdsUtils.logIfDebug("rewarded show")
            }
        }
    }

    fun reloadIfActive() {
        if (!active) {
            return
        }
        // Clears a load flag that is more than 120,000 ms old, so a load that never reported back
        // stops blocking. For example, lastLoadTime 10,000 and now 140,000 gives 130,000 >
        // 120,000, and loading is cleared.
        if (isRewardedStartLoad && SystemClock.elapsedRealtime() - lastLoadTime > 2 * 60 * 1000L) {
            loading.set(false)
        }
        loadAd()
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        // The parameter shadows the property, so the field is written through this and read back
        // through this.rewardedAd below.
        this.rewardedAd = rewardedAd
        revenue = null
        // Callbacks are attached to each newly loaded ad, because each RewardedAd instance carries
        // its own listeners.
        attachFullScreenCallback()
        attachPaidEventListener()
        creativeId = getResponseId(this.rewardedAd)
        networkName = getNetworkClassName(this.rewardedAd)

        val params = buildEventParams {
            put("network", getNetworkName(networkName))
            // Here this is the map receiver of the buildEventParams block, not the FAdsRewarded
            // instance.
            putFlags(this)
            putIfNotBlank("creative_id", creativeId)
            putIfNotBlank("ad_source_name", getAdSourceName(rewardedAd))
            putIfNotBlank("ad_source_id", getAdSourceId(rewardedAd))
            putIfNotBlank("ad_source_instance_name", getAdSourceInstanceName(rewardedAd))
            putIfNotBlank("ad_source_instance_id", getAdSourceInstanceId(rewardedAd))
        }
        FAdsWaterfall.setUpLatency(
            listener,
            rewardedAd.responseInfo,
            FAdsWaterfall.getRewardedLatencyWaterfall(),
            params
        )
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, true, null)
        FAdsUtils.logWithParams("rewarded loaded", params)
        FAdsWaterfall.printWaterfallInfo(rewardedAd.responseInfo)
        listener?.FAdsEvent(
            "ad_rewarded_cached",
            params,
            LogLevel.DEFAULT.level
        )
        loading.set(false)
        if (firstLoad) {
            firstLoad = false
        }
        // A successful load restarts the failure backoff from its first delay.
        timeout.reset()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        rewardedAd = null
        revenue = null
        // The pending action also runs when a load fails.
        runPendingAction()
        // Failed loads still report the error's response id when it has one.
        creativeId = getLoadResponseId(error)

        val params = buildEventParams {
            put("error", FAdsUtils.truncate(error.message))
            put("error_code", error.code.toString())
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsWaterfall.setUpLatency(
            listener,
            null,
            FAdsWaterfall.getRewardedLatencyWaterfall(),
            params
        )
        FAdsWaterfall.calculateRewardedTimeWaterfall(activity, false, error.message)
        FAdsUtils.logWithParams("rewarded failed to load. error = ${error.message}", params)
        FAdsWaterfall.printWaterfallInfo(error.responseInfo)
        listener?.FAdsEvent(
            "ad_rewarded_failed",
            params,
            LogLevel.DEFAULT.level,
        )
        loadTracker.stopProtection("rewarded")
        // No retry is scheduled while the slot is inactive. A later false-to-true switch of active
        // starts loading again.
        if (active) {
            retryScheduled.set(true)
            // Each failure takes the next delay from FAdsRetryDelays, starting at 15,000 ms; a
            // successful load resets it in onAdLoaded.
            val delayMs = timeout.nextDelay()
            FAdsUtils.logIfDebug("rewarded postDelayed $delayMs")
            scope.launch {
                delay(delayMs)
                retryScheduled.set(false)
                reloadIfActive()
            }
        }
        // Cleared after the retry is queued. The retry cannot start early because retryScheduled
        // is set until its delay ends.
        loading.set(false)
        showCalled = false
        shown = false
        if (firstLoad) {
            firstLoad = false
        }
    }

    // ---------------------------------------------------------------------
    // Reward protection / state monitor
    // ---------------------------------------------------------------------

    fun checkRewardProtection() {
        // Parsed as (!real && !showCalled) || readyToShow. Protection starts only while the ad has
        // been marked on screen or a show was requested, and never while readyToShow is true.
        if (!isRealImpression() && !showCalled || readyToShow) {
            FAdsUtils.logIfDebug(
                "reward protection skipped; realImpression=${isRealImpression()}, " +
                "isShowCalled=${isShowCalled}"
            )
        } else {
            listener?.FAdsEndedFullscreen()
            // If the timer fires, every show and load flag is reset and queueRewardStatesBroken
            // hides any cached ad. reloadIfActive then requests a new one.
            loadTracker.startProtection("rewarded") {
                FAdsUtils.logIfDebug("rewarded protection fired — resetting & reloading")
                showCalled = false
                loading.set(false)
                readyToShow = true
                showCalled = false
                retryScheduled.set(false)
                shown = false
                queueRewardStatesBroken = true
                reloadIfActive()
            }
        }
    }

    fun setActivity(activity: Activity) {
        // Replaces the weak reference. Later loads and shows use this activity.
        activityRef = WeakReference(activity)
    }

    fun setPendingParams(fadsParamsUpdated: FAdsParams) {
        // Not applied here. It takes effect at the next loadAd.
        pendingParams = fadsParamsUpdated
        FAdsUtils.logIfDebug("rewarded setFadsParamsUpdated ok $fadsParamsUpdated")
    }

    fun setPendingTrigger(trigger: () -> Unit) {
        pendingAction = trigger
    }

    // ---------------------------------------------------------------------
    // UI actions / callbacks
    // ---------------------------------------------------------------------

    fun show(placementName: String?, tagId: String?) {
        // Stored for the click, reward, fallback and impression events of this showing.
        placement = placementName
        tag = tagId

        val params = buildEventParams {
            put("network", getNetworkName(networkName))
            put("placement", placementName ?: "")
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsUtils.logWithParams("rewarded show called", params)
        listener?.FAdsEvent(
            "ad_rewarded_show",
            params,
            LogLevel.IMPORTANT.level
        )
        // The show event and FAdsStartedFullscreen fire before the readiness check, so they are
        // emitted even when nothing is shown and only a reload is requested.
        listener?.FAdsStartedFullscreen()

        val currentActivity = activityRef.get()

        if (isRewardedLoaded && rewardedAd != null && currentActivity != null) {
            // When this feature check returns true, the show is replaced by a simulated play
            // failure that goes through onShowFailed, including the fallback reward and the
            // reload.
            if (featureFlagProvider.isBlocked(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                FAdsUtils.logIfDebug("!!!_ATTENTION_!!! Rewarded option fail to play is enabled.")
                // Run any pending action before simulating a failure.
                runPendingAction()

                val currentAdUnit = rewardedAd?.adUnitId ?: adUnitId
                // The test network name labels the simulated failure in the reported events.
                val networkName = TEST_NETWORK_FAIL_TO_PLAY
                val creativeId = this.creativeId

                val customError =
                    CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_PLAY_REWARD).toLoadAdError()

                onShowFailed(
                    currentAdUnit,
                    networkName,
                    creativeId,
                    customError
                )
            } else if (featureFlagProvider.isBlocked(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                  // For this feature check, show only logs. forceShowFailure reports the matching
                  // failure.
                  FAdsUtils.logIfDebug("!!!_ATTENTION_!!! Rewarded option fail to show is enabled.")
            } else {
                // This object is passed as the OnUserEarnedRewardListener for the reward callback.
                rewardedAd?.show(currentActivity, this)
            }
        } else {
            // If not ready, ensure loading flow continues
            reloadIfActive()
        }
    }

    private fun runPendingAction() {
        // Runs the queued action, if any
        pendingAction?.invoke()
    }

    /**
     * rewardTime is refreshed here as well as on show and dismissal.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        rewardTime = SystemClock.elapsedRealtime()
        val params = buildEventParams {
            put("network", getNetworkName(networkName))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            putIfNotBlank("revenue", revenue)
        }
        FAdsUtils.logWithParams("rewarded completed", params)
        // Skipped if a fallback reward was already granted for this load.
        if (!isFallbackRewarded) {
            rewardSent = true
            listener?.FAdsEvent(
                "ad_rewarded_shouldreward",
                params,
                LogLevel.IMPORTANT.level
            )
            listener?.FAdsShouldReward()
        }
    }

    // ---------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------

    private fun startLoad(request: AdRequest) {
        // Called before the activity check, so it runs even when the request is then skipped.
        FAdsWaterfall.setRewardedTimeWaterfall()
        val currentActivity = activity ?: return
        // Content-url targeting is flagged only when the feature check passes and params hold a
        // content URL or neighboring URLs.
        targetUrlEnabled = featureFlagProvider.isBlocked(AdsFeature.AD_CONTENT_TARGET_URL) &&
                FAdsUtils.hasAnyValue(params.contentUrl, params.neighboringContentUrls)
        requestLandscape = params.isLandscapeMode
        // This object receives onAdLoaded or onAdFailedToLoad for this request.
        RewardedAd.load(currentActivity, adUnitId, request, this)
        val params = buildEventParams()
        FAdsUtils.logWithParams("rewarded request", params)
        listener?.FAdsEvent(
            "ad_rewarded_request",
            params,
            LogLevel.IMPORTANT.level
        )
        // Cleared after the request is sent, so an ad from this request can count as loaded again.
        queueRewardStatesBroken = false
    }

    private fun onShowFailed(adUnit: String, networkName: String?, creativeId: String?, error: AdError) {
        // Dropping the ad first means isRewardedLoaded is false when reloadIfActive runs at the
        // end.
        rewardedAd = null
        FAdsUtils.logIfDebug("rewarded onAdDisplayFailed: ${error.message}")
        runPendingAction()
        val params = buildEventParams {
            put("network", getNetworkName(networkName))
            put("adUnit", adUnit)
            put("error", FAdsUtils.truncate(error.message))
            put("error_code", error.code.toString())
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsUtils.logWithParams("rewarded playback error", params)
        listener?.FAdsEndedFullscreen()
        listener?.FAdsEvent(
            "ad_rewarded_failtoplay",
            params,
            LogLevel.IMPORTANT.level
        )
        // Receives a copy, so the fallback fields added inside do not change the failtoplay event
        // map.
        fallbackReward(
            listener,
            HashMap(params),
            "failtoplay"
        )
        loading.set(false)
        showCalled = false
        shown = false
        // Requests a replacement right away, without the retry delay used for load failures.
        reloadIfActive()
    }

    fun forceShowFailure() {
        // Hides any cached ad from isRewardedLoaded until the next request, and clears showCalled
        // so loadAd is not blocked.
        queueRewardStatesBroken = true
        showCalled = false
        val customError =
            CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_SHOW_REWARD).toLoadAdError()

        // When the fail-to-show feature check returns true, the test network name replaces the
        // real one in the report.
        val reportedNetwork = if (featureFlagProvider.isBlocked(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
            TEST_NETWORK_FAIL_TO_SHOW
        } else {
            null
        }

        reportShowFailure(reportedNetwork, customError)
    }

    private fun reportShowFailure(
        reportedNetwork: String?,
        error: LoadAdError
    ) {
        // A null or empty reportedNetwork falls back to the current ad's networkName, or to "" if
        // that is null. For example, null with networkName "X" reports getNetworkName("X").
        val rawNetwork = if (reportedNetwork.isNullOrEmpty()) networkName ?: "" else reportedNetwork
        val params = buildEventParams {
            put("error", FAdsUtils.truncate(error.message))
            put("error_code", error.code.toString())
            put("network", getNetworkName(rawNetwork))
            putIfNotBlank("creative_id", creativeId)
        }
        listener?.FAdsEvent(
            "ad_rewarded_failtoshow",
            params,
            LogLevel.IMPORTANT.level
        )
        // Unlike onShowFailed, this path neither clears the ad nor triggers a reload.
        listener?.FAdsEndedFullscreen()
        fallbackReward(
            listener,
            HashMap(params),
            "failtoshow"
        )
    }

    private fun fallbackReward(
        listener: FAdsAdmobMediationListener?,
        params: HashMap<String, String>,
        type: String
    ) {
        // The fallback fires only if neither onUserEarnedReward nor an earlier fallback rewarded;
        // setting fallbackRewarded then stops a late onUserEarnedReward from granting it a second
        // time. Both flags reset at the next loadAd.
        if (!isRewardSent && !isFallbackRewarded && featureFlagProvider.isBlocked(AdsFeature.SHOULD_INVOKE_REWARD_FALLBACK)) {
            // Set before the event is sent, so a reentrant call cannot grant a second fallback.
            fallbackRewarded = true
            // The map here is already a copy, so adding the revenue, type, placement and tag
            // fields does not affect the caller's event.
            params.putIfNotBlank("revenue", revenue)
            params["type"] = type
            params["placement"] = placement ?: ""
            params["tag"] = tag ?: ""
            listener?.FAdsEvent(
                "ad_rewarded_shouldreward_fallback",
                params,
                LogLevel.IMPORTANT.level
            )
            listener?.FAdsShouldReward()
        }
    }

    private fun trackImpression(revenue: String?, adValue: AdValue?) {
        // A null adValue gives precision type 4 and an empty currency code.
        val valuePrecisionType = adValue?.precisionType ?: 4
        val precision = PrecisionTypeMapper.toName(valuePrecisionType)
        val currencyCode = adValue?.currencyCode ?: ""
        val params = buildEventParams {
            put("network", getNetworkName(networkName))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            // Unlike putFlags, this also encodes the landscape mode current at impression time
            // next to the request-time value.
            putFlagsWithDetails(this)
            putIfNotBlank("creative_id", creativeId)
            putIfNotBlank("ad_source_name", getAdSourceName(rewardedAd))
            putIfNotBlank("ad_source_id", getAdSourceId(rewardedAd))
            putIfNotBlank("ad_source_instance_name", getAdSourceInstanceName(rewardedAd))
            putIfNotBlank("ad_source_instance_id", getAdSourceInstanceId(rewardedAd))
            putIfNotBlank("revenue", revenue)
            putIfNotBlank("precision", precision)
        }
        FAdsUtils.logWithParams("rewarded impression", params)
        // The last argument is the params property; the local map is named params too.
        AdjustEvents.sendEventImmediately(
            listener,
            featureFlagProvider,
            "ad_rewarded_impression",
            params,
            LogLevel.IMPORTANT.level,
            this.params
        )
        listener?.FAdsEvent(
            "ad_rewarded_impression",
            params,
            LogLevel.IMPORTANT.level
        )

        // The revenue string and precision computed above are reused, so the reporter and the
        // events agree.
        val impressionData = ImpressionDataAdmob(
            adUnitId,
            networkName,
            AdFormatType.REWARDED,
            revenue,
            precision,
            currencyCode
        )
        reporter?.onReport(revenue, ImpressionDataMapper.toMap(impressionData))
    }

    fun destroy() {
        // The scope is cancelled in finally, so it is cancelled even if a step here throws.
        try {
            // Setting active to false never schedules a reload, because the setter reloads only on
            // a switch to true.
            active = false
            rewardedAd = null
            activityRef.clear()
            loadTracker.stopProtection("rewarded")
            FAdsUtils.logIfDebug("rewarded try to destroyRewardedVideo")
            FAdsUtils.logIfDebug("rewarded hasVideo for adUnitId: $isRewardedLoaded")
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("rewarded destroy error: ${e.localizedMessage}")
        } finally {
            // cancel scope so no reloads/timers run after destroy
            scope.cancel()
        }
    }

    // ---------------------------------------------------------------------
    // Params helpers
    // ---------------------------------------------------------------------

    private fun buildEventParams(block: MutableMap<String, String>.() -> Unit = {}): HashMap<String, String> {
        // Every call starts from a clear map, so keys from a previous event never leak into the
        // next one.
        eventParams.clear()
        val activity = activityRef.get()
        // This local holds the connection name, not the ad network; it is "unknown" without an
        // activity.
        val networkName = activity?.let { FAdsConnectivity.getConnectionName(it, false) } ?: "unknown"
        eventParams["connection"] = networkName
        eventParams["adUnit"] = adUnitId
        FAdsUtils.putMediation(eventParams)
        eventParams.apply(block)
        // The block runs on the shared map, and a copy is returned, so callers can keep or change
        // their map freely.
        return HashMap(eventParams)
    }

    private fun getNetworkName(networkName: String?): String {
        return AdapterNameMapper.INSTANCE.getNetworkName(networkName)
    }

    private fun getAdSourceName(rewardedAd: RewardedAd?): String {
        // These getters return "" when any link in the chain is null, and putIfNotBlank then
        // leaves the key out.
        return rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""
    }

    private fun getAdSourceId(rewardedAd: RewardedAd?): String {
        return rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceId ?: ""
    }

    private fun getAdSourceInstanceName(rewardedAd: RewardedAd?): String {
        return rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceName ?: ""
    }

    private fun getAdSourceInstanceId(rewardedAd: RewardedAd?): String {
        return rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId ?: ""
    }

    /**
     * "" when there is no ad or response, so creative_id is omitted from events.
     */
    private fun getResponseId(rewardedAd: RewardedAd?): String {
        return rewardedAd?.responseInfo?.responseId ?: ""
    }

    private fun getNetworkClassName(rewardedAd: RewardedAd?): String {
        return rewardedAd?.responseInfo?.mediationAdapterClassName ?: ""
    }

    private fun getLoadResponseId(error: LoadAdError): String {
        return error.responseInfo?.responseId ?: ""
    }

    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        // Null, empty and whitespace-only values are all skipped.
        if (!value.isNullOrBlank()) {
            put(key, value)
        }
    }

    private fun putFlags(params: MutableMap<String, String>) {
        // Load-time flags: ad type plus the content-url and orientation state captured in
        // startLoad.
        val packed = fAdsPrepareParamsForEventUseCase.encodeFlags(
            FlagsParams.FlagsBuilder()
                .setAdType("rewarded")
                .setIsContentUrlParams(targetUrlEnabled)
                .setRequestIsLandscape(requestLandscape)
                .build()
        )
        params["flags"] = packed
    }

    private fun putFlagsWithDetails(params: MutableMap<String, String>) {
        val flags = FlagsParams.FlagsBuilder()
            .setAdType("rewarded")
            .setIsContentUrlParams(targetUrlEnabled)
            .setRequestIsLandscape(requestLandscape)
            .setShowIsLandscape(this.params.isLandscapeMode)
            .build()
        val packed = fAdsPrepareParamsForEventUseCase.encodeFlags(flags)
        params["flags"] = packed
    }

    companion object {
        /**
         * First retry delay, in milliseconds, used whenever FAdsRetryDelays is created.
         */
        private const val defaultInitialDelayMs = 15_000L
        /**
         * Network labels used only for the simulated failures enabled by the test feature checks.
         */
        private const val TEST_NETWORK_FAIL_TO_PLAY = "TestFailToPlay"
        private const val TEST_NETWORK_FAIL_TO_SHOW = "TestFailToShow"
    }
}
