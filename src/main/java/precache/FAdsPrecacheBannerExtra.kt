/*
 * Runs an extra-waterfall banner with two BannerExtra slots that take turns: one is shown as
 * currentBanner while the other is requested in the background, and swapBanners makes the loaded
 * one current. Display starts in setContainerVisibility, which calls checkNeedShowingFirstBanner.
 * That marks the slot as showing and posts two delayed tasks. One requests the other slot; the
 * other marks the shown slot ready to swap and notifies the BannerStateListener. The slot
 * subclasses report load and fail results back through owner: each result ends any response wait,
 * a failure also schedules one delayed retry, and the listener is notified. State lives in plain
 * fields shared by the public methods, the slot callbacks and the tasks posted through
 * taskExecutor.
 */
package precache

import android.app.Activity
import android.view.View
import banner.BannerController
import banner.BannerExtra
import banner.BannerStateListener
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.presentation.FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED
import com.almedex.applovinmax.banner.presentation.FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED
import com.almedex.applovinmax.banner.presentation.FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_TIMER
import com.almedex.applovinmax.banner.presentation.isOnAttachedToParentViewAndVisible
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.isPositiveValue
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import events.AdLoadFailureInfo
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import logging.Logger
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase

/**
 * Both slots are built in init with owner = this, so their callbacks can read and write this
 * object's private fields; currentBanner is only ever assigned one of the two slot objects.
 */
internal class FAdsPrecacheBannerExtra(
    activity: Activity,
    private val fAdsParams: FAdsParams,
    private val bannerSetup: FadsUserReportingCommonAPI?,
    private val taskExecutor: TaskScheduler,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    private val featureFlagProvider: FeatureChecker,
    private val fAdsBannerPrecacheTimeUseCase: BannerTimingProvider,
    private val fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    private val fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    private val fAdsBannerExpandedUseCase: FAdsBannerListener,
    private val fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    private val fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
    private val fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    private val fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase
) : BannerController {

    /**
     * Held nullable so destroy can drop it; setActivity replaces it, and after init only
     * getActivity reads it.
     */
    private var activity: Activity? = activity

    private var initialSwap = true

    /**
     * This is the slot whose view, revenue, size mode, uid and listeners are exposed. It starts as
     * the first slot and changes only in swapBanners.
     */
    private var currentBanner: BannerExtra
    private var firstBanner: BannerExtra? = null
    private var secondBanner: BannerExtra? = null

    private var allowLoadBanner: Boolean = false
    /**
     * Set by pause and setCustomPause, cleared by setShown and setCustomPause; while true,
     * isAllowLoadBanner fails and checkPotentialStoppedBanner starts nothing.
     */
    private var customPaused: Boolean = false
    /**
     * Only isNeedOnScreen and logErrorState read it; it follows the last visibility passed in.
     */
    private var autoRefreshEnabled: Boolean = false
    private var firstBannerScheduled: Boolean = false
    /**
     * Shared by both slots: while one delayed retry is pending, no second retry is posted, and
     * isAllowLoadBanner, checkIfStopped and checkPotentialStoppedBanner start nothing.
     */
    private var restartScheduled: Boolean = false
    /**
     * True from startTimerToWaitResponse until stopTimerToWaitResponse; during that time isLoaded
     * reports false and isLoading reports true.
     */
    private var waitingResponse: Boolean = false
    private var stopTimerFired: Boolean = false
    /**
     * Set by the first load or fail callback from either slot and never reset, so
     * checkPotentialStoppedBanner does nothing before any slot has answered.
     */
    private var bannerReady: Boolean = false
    /**
     * Replaced for each wait and nulled on stop, so a delayed run can compare itself with the
     * current wait.
     */
    private var responseTimeoutCallback: (() -> Unit)? = null
    private var listener: BannerStateListener? = null

    /**
     * Read once at the end of init and only handed out by getManualDelaysModel.
     */
    private val settings: FAdsBannerManualDelaysModel?

    init {
        firstBanner = FirstBanner(
            activity = activity,
            bannerSetup = bannerSetup,
            fAdsRevenueResolverUseCase = fAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase = fAdsAdImpressionUseCase,
            featureFlagProvider = featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase = fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase = fAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo = fAdsAdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase = fAdsBannerViewClickHandlerUseCase,
            owner = this,
            fAdsParams = fAdsParams,
            fAdsBannerExtraWFModel = fAdsBannerExtraWFModel,
        )
        secondBanner = SecondBanner(
            activity = activity,
            bannerSetup = bannerSetup,
            fAdsRevenueResolverUseCase = fAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase = fAdsAdImpressionUseCase,
            featureFlagProvider = featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase = fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase = fAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo = fAdsAdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase = fAdsBannerViewClickHandlerUseCase,
            owner = this,
            fAdsParams = fAdsParams,
            fAdsBannerExtraWFModel = fAdsBannerExtraWFModel,
        )

        // Both slots are set up the same way: their own auto refresh and precache are off, so
        // their requests come from the loadBanner calls in this class, and both report under
        // AD_EXTRA and networkName.
        firstBanner?.run {
            setAutoRefresh(false)
            disablePrecache()
            setWaterfallId(AD_EXTRA)
            // networkName reads only fAdsBannerExtraWFModel, a constructor property, so it is
            // usable before settings is assigned.
            setWaterfallRevenueId(this@FAdsPrecacheBannerExtra.networkName)
        }
        secondBanner?.run {
            setAutoRefresh(false)
            disablePrecache()
            setWaterfallId(AD_EXTRA)
            setWaterfallRevenueId(this@FAdsPrecacheBannerExtra.networkName)
        }

        // The first slot starts as current; the non-null assertion holds because it was assigned
        // just above.
        currentBanner = firstBanner!!
        settings = fAdsParams.getFAdsBannerManualDelaysModel()
    }

    /**
     * Delay after which a displayed slot becomes ready to swap. It is looked up with the current
     * slot's network label at each call, so the value can change after a swap.
     */
    fun getPrecacheTime(): Long = fAdsBannerPrecacheTimeUseCase.requestTimeForBannerExtra(fAdsBannerExtraWFModel, currentBanner.getNetworkLabel())

    /**
     * Called from both slots' onBannerFailed; the delay is the failed slot's own refresh timeout.
     */
    fun retryBannerLoadWithDelay(banner: BannerExtra) {
        if (isAllowLoadBanner(banner) && !restartScheduled) {
            val delayMillis = banner.getRefreshTimeout()
            Logger.printLog("[Precache bannerExtra] bannerLoadFailed delay is: %s", delayMillis)
            // Set before posting, so a failure from the other slot during the delay finds it true
            // and posts no second retry.
            restartScheduled = true
            taskExecutor.postToMainDelayed(
                {
                    // Cleared before the check because isAllowLoadBanner itself requires
                    // restartScheduled to be false; in the opposite order the retry could never
                    // pass.
                    restartScheduled = false
                    if (isAllowLoadBanner(banner)) {
                        loadBanner(banner)
                    } else {
                        Logger.printLog("[Precache bannerExtra] error restart banner inside, isAllowLoadBanner: %s", false)
                        logErrorState(banner)
                    }
                },
                delayMillis,
            )
        } else {
            Logger.printLog("[Precache bannerExtra] error restart banner outside, isAllowLoadBanner: %s", false)
            logErrorState(banner)
        }
    }

    /**
     * A banner qualifies only if it is loaded, untouched by the display cycle and no display is
     * scheduled. Otherwise checkIfStopped may request the other slot.
     */
    fun checkNeedShowingFirstBanner(banner: BannerExtra) {
        // For example, a slot that already went through startShowingFirstBanner has
        // isStartShowing, isReadyToSwap or wasShown set, so it falls through to checkIfStopped.
        if (banner.isLoaded && !banner.isStartShowing && !banner.isReadyToSwap && !banner.wasShown && !firstBannerScheduled) {
            Logger.printLog("[Precache bannerExtra] checkNeedShowingFirstBanner")
            startShowingFirstBanner(banner)
        } else {
            Logger.printLog("[Precache bannerExtra] checkNeedShowingFirstBanner false")
            logErrorState(banner)
            checkIfStopped()
        }
    }

    /**
     * Called from setShown to restart when neither slot holds or is fetching an ad, such as after
     * a pause.
     */
    fun checkPotentialStoppedBanner() {
        if (bannerReady) {
            firstBanner?.let { first ->
                secondBanner?.let { second ->
                    val banner = if (currentBanner == first) {
                        // If first is current, first is reused while its view has no children,
                        // else second is picked. If second is current, first is picked once second
                        // has children, else second is reused.
                        if (first.childCount == 0) first else second
                    } else {
                        if (second.childCount != 0) first else second
                    }
                    // Acts only when neither slot is loading or holding a loaded ad.
                    if (!first.isLoading && !second.isLoading && !first.isLoaded && !second.isLoaded) {
                        if (!customPaused && !restartScheduled) {
                            // The slot is reactivated here because pause clears isActive on both
                            // slots, and setShown reactivates them only after this call.
                            banner.isActive = true
                            loadBanner(banner)
                            Logger.printLog("[Precache bannerExtra] special case when WF banner is potential stopped")
                        }
                    }
                }
            }
        }
    }

    /**
     * The values are positional and unlabeled, so adding or moving one shifts every later field in
     * the log line; areBothBannersStopped is printed twice, 11th and 15th.
     */
    fun logErrorState(banner: BannerExtra) {
        Logger.printLog(
            "[Precache bannerExtra] ErrorState: %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s ",
            LifecycleHelper.isAppInForeground(),
            allowLoadBanner,
            customPaused,
            banner.isActive,
            banner.isLoading,
            restartScheduled,
            firstBannerScheduled,
            banner.isStartShowing,
            banner.isLoaded,
            banner.isReadyToSwap,
            areBothBannersStopped(),
            autoRefreshEnabled,
            isOnAttachedToParentViewAndVisible(currentBanner.getAdView()),
            isAnyBannerAvailable(),
            areBothBannersStopped(),
            banner.getUid(),
        )
    }

    /**
     * stopTimerFired is set even when no wait is running. startTimerToWaitResponse then starts no new wait timer
     * until the next loadBanner clears it.
     */
    fun stopTimerToWaitResponse(wfId: String) {
        stopTimerFired = true
        if (waitingResponse) {
            waitingResponse = false
            Logger.printLog("[Precache bannerExtra] TimeToWaitResponse stopTimerToWaitResponse %s wfId: %s", wfId, networkName)
            // The pending callback is run through runNow instead of waiting out its delay. Nulling
            // it afterwards makes the still-posted delayed copy fail its identity check.
            responseTimeoutCallback?.let(taskExecutor::runNow)
            responseTimeoutCallback = null
        }
    }

    /**
     * The checks run in order and the first match wins. A loaded, unswapped slot that is not
     * showing and has no pending impression reports WaitingDisplay before Cached can match, and a
     * loading slot reports WaitingResponse only while a response wait runs.
     */
    fun createStatesValue(banner: BannerExtra?): String =
        if (banner == null) {
            "Idle"
        } else {
            Logger.printLog("[Precache bannerExtra] createWaterfallsStatesValue = %s", banner)
            if (banner.canShowImpression()) {
                "Displayed"
            } else if (isBannerWaitingDisplay(banner)) {
                "WaitingDisplay"
            } else if (isBannerCached(banner)) {
                "Cached"
            } else if (banner.isLoading) {
                if (isWaitingResponse()) "WaitingResponse"
                else "Caching"
            } else if (!firstBannerScheduled && isBannerCached(banner) && !restartScheduled && !banner.isFailed) {
                "Idle"
            } else {
                "WaitingRequest"
            }
        }

    /**
     * A null timeToWaitResponse counts as not set, so no response wait is started or reported.
     */
    private fun isResponseTimeoutSet(): Boolean = fAdsBannerExtraWFModel.timeToWaitResponse?.isPositiveValue() ?: false

    /**
     * Every request clears stopTimerFired, so startTimerToWaitResponse can start a new response wait for it.
     */
    private fun loadBanner(banner: BannerExtra?) {
        stopTimerFired = false
        if (banner != null) {
            banner.load(null, null)
        } else {
            // A null slot, as after destroy, is only logged, but stopTimerFired has already been
            // cleared.
            Logger.printLog("[Precache bannerExtra] error: banner is not exist")
        }
        Logger.printLog("[Precache bannerExtra] loadBanner")
    }

    /**
     * A null slot always fails. For example, while the first slot is displaying and the second
     * holds an unshown ad, isAnyBannerAvailable is true and the first slot cannot be reloaded.
     */
    fun isAllowLoadBanner(banner: BannerExtra?) =
        banner != null &&
                LifecycleHelper.isAppInForeground() &&
                !customPaused &&
                !restartScheduled &&
                !banner.isLoaded &&
                !banner.isLoading &&
                !isAnyBannerAvailable() &&
                !areBothBannersStopped()

    private fun isWaitingResponse() = waitingResponse

    /**
     * True when either slot is loading; a null slot counts as not loading.
     */
    private fun areBothBannersStopped(): Boolean = firstBanner?.isLoading == true || secondBanner?.isLoading == true

    /**
     * A slot counts only when it is loaded and not yet drawn into the display cycle. A displayed
     * slot is excluded through wasShown or isReadyToSwap until swapBanners clears its isLoaded.
     */
    fun isAnyBannerAvailable(): Boolean =
        (firstBanner?.isLoaded == true && firstBanner?.isReadyToSwap == false && firstBanner?.wasShown == false && firstBanner?.isStartShowing == false) ||
                (secondBanner?.isLoaded == true && secondBanner?.isReadyToSwap == false && secondBanner?.wasShown == false && secondBanner?.isStartShowing == false)

    /**
     * Acts on whichever slot is current at call time; swapBanners calls it after switching, so it
     * reaches the incoming slot.
     */
    fun stopCurrentBanner() {
        currentBanner.applyParamsNow()
    }

    /**
     * Reached only from checkNeedShowingFirstBanner once the slot is loaded and fresh; the slot
     * becomes visible at once.
     */
    private fun startShowingFirstBanner(banner: BannerExtra) {
        banner.isReadyToSwap = false
        banner.isStartShowing = true
        banner.setVisibility(View.VISIBLE)

        // While this is set, checkNeedShowingFirstBanner and checkIfStopped start nothing, so the precache
        // request is not duplicated.
        firstBannerScheduled = true
        taskExecutor.postToMainDelayed(
            {
                // Chosen when the task runs, not when it is posted, so a swap in between changes
                // which slot is requested.
                val nextForLoad = if (currentBanner == firstBanner) secondBanner else firstBanner
                firstBannerScheduled = false
                Logger.printLog("[Precache bannerExtra] startShowingFirstBanner try to request %s: ", nextForLoad?.getUid())
                // allowLoadBanner starts false and changes only through setEnabled, so
                // precache requests wait until that is called with true.
                if (allowLoadBanner && isAllowLoadBanner(nextForLoad)) {
                    loadBanner(nextForLoad)
                } else {
                    Logger.printLog("[Precache bannerExtra] startShowingFirstBanner error request")
                    if (nextForLoad != null) {
                        Logger.printLog("[Precache bannerExtra] startShowingFirstBanner error request, banner id %s: ", nextForLoad.getUid())
                        logErrorState(nextForLoad)
                    }
                }
            },
            fAdsBannerPrecacheTimeUseCase.precacheTimeForBannerExtra(fAdsBannerExtraWFModel, currentBanner.getNetworkLabel()),
        )
        // The two delays come from different provider calls, so which task runs first depends on
        // the returned values.
        taskExecutor.postToMainDelayed(
            {
                // From here the slot no longer counts as fresh, and isReadyToSwap() reports true
                // while it is still current.
                banner.isReadyToSwap = true
                banner.isStartShowing = false
                banner.wasShown = true
                listener?.onBannerChanged(this)
            },
            getPrecacheTime(),
        )
        Logger.printLog("[Precache bannerExtra] startShowingFirstBanner %s ", getPrecacheTime())
    }

    /**
     * Tag, placement and event listener are given to both slots, so whichever becomes current
     * carries the same values.
     */
    override fun setCustomData(customData: String?) {
        firstBanner?.setTag(customData)
        secondBanner?.setTag(customData)
    }

    override fun setPlacement(placement: String?) {
        firstBanner?.setPlacement(placement)
        secondBanner?.setPlacement(placement)
    }

    /**
     * Unlike pause and setShown, this changes only the flag and leaves each slot's isActive as it
     * is.
     */
    override fun setCustomPause(pause: Boolean) {
        customPaused = pause
        Logger.printLog("[Precache bannerExtra] setCustomPause: %s", pause)
    }

    /**
     * Switches only when the current slot is not in its showing phase and the other slot has a
     * loaded ad. The outgoing slot is cleared so it can be requested again.
     */
    override fun swapBanners() {
        Logger.printLog("[Precache bannerExtra] swapBanners")
        initialSwap = false
        if (!currentBanner.isStartShowing && currentBanner == firstBanner && secondBanner?.isLoaded == true) {
            firstBanner?.let {
                // Clearing isLoaded lets isAllowLoadBanner and checkIfStopped treat the outgoing
                // slot as empty.
                it.isLoaded = false
                it.isReadyToSwap = false
            }
            secondBanner?.let {
                currentBanner = it
                it.isReadyToSwap = false
            }
            Logger.printLog(
                "[Precache bannerExtra] banner swap first uuid = %s to banner second uuid = %s ",
                firstBanner?.getUid(),
                secondBanner?.getUid(),
            )
            // Runs after currentBanner is switched, so applyParamsNow and markSwamped reach the
            // incoming slot.
            stopCurrentBanner()
            currentBanner.markSwamped()
            Logger.printLog("[Precache bannerExtra] onBannerSwamped %s", currentBanner.getUid())
        } else if (!currentBanner.isStartShowing && currentBanner == secondBanner && firstBanner?.isLoaded == true) {
            secondBanner?.let {
                it.isLoaded = false
                it.isReadyToSwap = false
            }
            firstBanner?.let {
                currentBanner = it
                it.isReadyToSwap = false
            }
            Logger.printLog(
                "[Precache bannerExtra] banner swap second uuid = %s to banner first uuid = %s ",
                secondBanner?.getUid(),
                firstBanner?.getUid(),
            )
            stopCurrentBanner()
            currentBanner.markSwamped()
            Logger.printLog("[Precache bannerExtra] onBannerSwamped %s", currentBanner.getUid())
        } else {
            // Nothing changes when the current slot is still showing or the other slot has no
            // loaded ad.
            Logger.printLog("[Precache bannerExtra] error in swapBanners, error to startShowingFirstBanner")
            logErrorState(currentBanner)
        }
    }

    /**
     * Afterwards both slot fields are null, so the methods that use them through ?. do nothing,
     * while currentBanner still refers to the destroyed slot object.
     */
    override fun destroy() {
        taskExecutor.quit()
        setEnabled(false)

        firstBanner?.let { banner ->
            banner.isActive = false
            banner.destroy()
        }

        secondBanner?.let { banner ->
            banner.isActive = false
            banner.destroy()
        }

        firstBanner = null
        secondBanner = null
        activity = null
    }

    /**
     * Only stores the flag; nothing here starts or stops a refresh.
     */
    override fun setAutoRefresh(isRefresh: Boolean) {
        if (isRefresh != autoRefreshEnabled) {
            autoRefreshEnabled = isRefresh
        }
        Logger.printLog("[Precache bannerExtra] set auto refresh enabled. isRefresh = %s", autoRefreshEnabled)
    }

    /**
     * While a response wait runs, this reports false even if a slot holds a fresh ad; with no wait
     * configured it is just isAnyBannerAvailable.
     */
    override fun isLoaded(): Boolean = if (isResponseTimeoutSet()) {
        if (isWaitingResponse()) {
            false
        } else {
            isAnyBannerAvailable()
        }
    } else {
        isAnyBannerAvailable()
    }

    /**
     * True when a slot is loading, or when a response wait is still running although no slot is
     * loading.
     */
    override fun isLoading(): Boolean {
        if (!areBothBannersStopped()) {
            val waiting = isWaitingResponse()
            Logger.printLog("[Precache bannerExtra] isLoading %s %s", areBothBannersStopped(), isWaitingResponse())
            if (!waiting) {
                return false
            }
        }
        return true
    }

    override val networkName: String get() = fAdsBannerExtraWFModel.wfExtraId

    override fun isBannerShowing(): Boolean = currentBanner.isStartShowing

    /**
     * The current slot's raw revenue, without getRevenue's -1.0 case or its multiplier.
     */
    override val ecpm: Double get() = currentBanner.getRevenue()
    override fun isTimeToWaitResponseTimerOn(): Boolean = isWaitingResponse()

    /**
     * A wait starts only if a timeout is configured, none is running, a slot is loading and no
     * stop has come since the last loadBanner.
     */
    override fun startTimerToWaitResponse() {
        if (isResponseTimeoutSet() && !isWaitingResponse() && areBothBannersStopped() && !stopTimerFired) {
            Logger.printLog("[Precache bannerExtra] TimeToWaitResponse enabled %s: ", currentBanner.getUid())
            waitingResponse = true
            val responseTimeout = fAdsBannerExtraWFModel.timeToWaitResponse
            if (responseTimeout != null) {
                Logger.printLog(
                    "[Precache bannerExtra] TimeToWaitResponse startTimerToWaitResponse, %s %s ",
                    responseTimeout,
                    networkName,
                )
                responseTimeoutCallback = object : () -> Unit {
                    override fun invoke() {
                        // A delayed run from an earlier wait no longer matches and does nothing.
                        if (responseTimeoutCallback === this) notifyListenerWaitTimeout()
                    }
                }
                // For example, with timeToWaitResponse 3000 the callback is posted with delay
                // 3000; a load or fail callback before then ends the wait through
                // stopTimerToWaitResponse.
                taskExecutor.postToMainDelayed(responseTimeoutCallback!!, responseTimeout)
            }
        } else {
            Logger.printLog(
                "[Precache bannerExtra] TimeToWaitResponse, error to startTimerToWaitResponse, %s %s %s %s",
                isResponseTimeoutSet(),
                waitingResponse,
                areBothBannersStopped(),
                stopTimerFired,
            )
        }
    }

    override fun getBannerView(): View = currentBanner.getAdView()

    override fun isPaused(): Boolean = customPaused

    /**
     * Leaves allowLoadBanner unchanged; only setShown clears customPaused and reactivates the
     * slots.
     */
    override fun pause() {
        customPaused = true
        firstBanner?.isActive = false
        secondBanner?.isActive = false
    }

    /**
     * Returns -1.0 while the current slot is loading or is not fresh. Otherwise, for example, a
     * revenue of 2.0 with revenueTimeMultiplier 4 yields 0.5.
     */
    override fun getRevenue(): Double = if (currentBanner.isLoading || !isBannerCached(currentBanner)) {
        -1.0
    } else {
        (currentBanner.getRevenue() / fAdsBannerExtraWFModel.revenueTimeMultiplier)
    }

    override fun isAdaptive(): Boolean = currentBanner.isAdaptiveEnabled()

    override fun isReadyToSwap(): Boolean = currentBanner.isReadyToSwap

    /**
     * The same per-slot test that isAnyBannerAvailable applies to both slots.
     */
    private fun isBannerCached(banner: BannerExtra?) =
        banner?.isLoaded == true && !banner.isReadyToSwap && !banner.isStartShowing && !banner.wasShown

    /**
     * Unlike isBannerCached, this ignores wasShown but excludes swamped slots and slots with a
     * pending impression.
     */
    private fun isBannerWaitingDisplay(banner: BannerExtra?) =
        banner?.isLoaded == true && !banner.isBannerSwamped() && !banner.isReadyToSwap && !banner.isStartShowing && !banner.isImpressionPending

    /**
     * Requests the slot opposite currentBanner when the current slot is not showing, no slot is
     * loading, no display task or retry is pending and no fresh ad exists. The pause, enable and
     * foreground flags are not checked here.
     */
    override fun checkIfStopped() {
        if (!currentBanner.isStartShowing && !areBothBannersStopped() && !firstBannerScheduled && !restartScheduled && !isAnyBannerAvailable()) {
            val banner = if (currentBanner == firstBanner) secondBanner else firstBanner
            Logger.printLog("[Precache bannerExtra] checkIsBannerStoppedInCaseLongCachedCallback %s: ", banner?.getUid())
            loadBanner(banner)
        } else {
            Logger.printLog("[Precache bannerExtra] checkIsBannerStoppedInCaseLongCachedCallback false")
            logErrorState(currentBanner)
        }
    }

    /**
     * Mirrors the visibility-driven flag.
     */
    override fun isNeedOnScreen(): Boolean = autoRefreshEnabled

    /**
     * The same test as isResponseTimeoutSet.
     */
    override fun isTimeToWaitResponseEnabled(): Boolean = fAdsBannerExtraWFModel.timeToWaitResponse?.isPositiveValue() ?: false

    /**
     * The cold start requests only the current slot, gated by isAllowLoadBanner.
     */
    override fun load() {
        if (isAllowLoadBanner(currentBanner)) {
            loadBanner(currentBanner)
            Logger.printLog("[Precache bannerExtra] cold load()")
        }
    }

    override fun applySize() {
        firstBanner?.checkLoadedSize()
        secondBanner?.checkLoadedSize()
    }

    /**
     * For example, with the first slot displayed and the second cached, the result is wfExtraId
     * followed directly by DisplayedCached, with no separator.
     */
    override val creativeId: String get() = StringBuilder()
        .append(fAdsBannerExtraWFModel.wfExtraId) // имя wf банера
        .append(createStatesValue(firstBanner)) //состояние первого баннера Idle/WaitingDisplay/Displayed/WaitingRequest/ etc
        .append(createStatesValue(secondBanner)) //состояние второго баннера
        .trim()
        .toString()

    override fun setEnabled(enabled: Boolean) {
        allowLoadBanner = enabled //управление запросами рекламы в баннере
    }

    /**
     * View.VISIBLE enables auto refresh. setContainerVisibility sets the same flag again and may start the
     * first display.
     */
    override fun setBannerVisibility(visibility: Int) {
        autoRefreshEnabled = visibility == View.VISIBLE
        setContainerVisibility(visibility)
        setAutoRefresh(autoRefreshEnabled)
    }

    override fun isAdUnitChanged(adUnit: String?): Boolean = currentBanner.isDifferentAdUnit(adUnit)

    /**
     * Visibility is applied only while the current slot has no pending impression; the flag is set
     * and the first-display check runs either way.
     */
    override fun setContainerVisibility(containerVisibility: Int) {
        currentBanner.run {
            if (!isImpressionPending) {
                setVisibility(containerVisibility)
            }
            autoRefreshEnabled = containerVisibility == View.VISIBLE
            checkNeedShowingFirstBanner(this)
        }
    }

    /**
     * The other slot also gets the listener so it applies after a swap; only the current slot's
     * result is returned.
     */
    override fun observeClickBlocking(callback: ValueAction?): Boolean {
        if (currentBanner == firstBanner) {
            secondBanner?.setGoogleCheckListener(callback)
        } else {
            firstBanner?.setGoogleCheckListener(callback)
        }
        return currentBanner.setGoogleCheckListener(callback)
    }

    override fun getBannerId(): String = currentBanner.getUid().toString()
    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? = settings

    /**
     * As in observeClickBlocking, both slots get the listener and the current slot's result is returned.
     */
    override fun observeBlockedNetwork(callback: ValueAction?): String {
        if (currentBanner == firstBanner) {
            secondBanner?.setNetworkTitleListener(callback)
        } else {
            firstBanner?.setNetworkTitleListener(callback)
        }
        return currentBanner.setNetworkTitleListener(callback)
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun getActivity(): Activity? = activity

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        firstBanner?.setEventListener(listener)
        secondBanner?.setEventListener(listener)
    }

    /**
     * The single listener notified by the slot callbacks, the display task and the response
     * timeout; each call replaces the previous one.
     */
    override fun setStatesListener(listener: BannerStateListener) {
        this.listener = listener
    }

    /**
     * Only the current slot sends the event.
     */
    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendSdkDataEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * Clears the pause, tries to restart a stalled pair, then reactivates both slots.
     */
    override fun setShown(shown: Boolean) {
        customPaused = false
        checkPotentialStoppedBanner()
        firstBanner?.isActive = true
        secondBanner?.isActive = true
    }

    /**
     * One of the two slots; its only additions over BannerExtra are the load and fail callbacks
     * that report to owner.
     */
    private class FirstBanner(
        activity: Activity?,
        bannerSetup: FadsUserReportingCommonAPI?,
        fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase: FAdsImpressionUseCase,
        featureFlagProvider: FeatureChecker,
        fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase: FAdsBannerListener,
        fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
        fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
        fAdsAdLoadFailureInfo: AdLoadFailureInfo,
        fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase,
        private val owner: FAdsPrecacheBannerExtra,
        fAdsParams: FAdsParams,
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    ) : BannerExtra(
        activity,
        fAdsParams,
        bannerSetup,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExtraWFModel,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase,
        fAdsAdLoadFailureInfo,
        fAdsBannerViewClickHandlerUseCase,
    ) {
        /**
         * bannerReady is set first, and the wait is stopped before the listener is notified, so
         * the listener sees waitingResponse already false; the retry is posted before notification
         * too.
         */
        override fun onBannerFailed() {
            owner.bannerReady = true
            owner.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED)
            owner.retryBannerLoadWithDelay(this)
            owner.listener?.onBannerChanged(owner)
        }

        /**
         * Ends any running response wait and tells the listener, which can then read isLoaded.
         */
        override fun onBannerLoaded() {
            owner.bannerReady = true
            owner.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED)
            owner.listener?.onBannerChanged(owner)
        }
    }

    /**
     * The other slot, with callbacks matching FirstBanner.
     */
    private class SecondBanner(
        activity: Activity?,
        bannerSetup: FadsUserReportingCommonAPI?,
        fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase: FAdsImpressionUseCase,
        featureFlagProvider: FeatureChecker,
        fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase: FAdsBannerListener,
        fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
        fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
        fAdsAdLoadFailureInfo: AdLoadFailureInfo,
        fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase,
        private val owner: FAdsPrecacheBannerExtra,
        fAdsParams: FAdsParams,
        fAdsBannerExtraWFModel: FAdsBannerExtraWFModel,
    ) : BannerExtra(
        activity,
        fAdsParams,
        bannerSetup,
        fAdsRevenueResolverUseCase,
        fAdsAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExtraWFModel,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase,
        fAdsAdLoadFailureInfo,
        fAdsBannerViewClickHandlerUseCase,
    ) {
        /**
         * This mirrors FirstBanner.onBannerFailed.
         */
        override fun onBannerFailed() {
            owner.bannerReady = true
            owner.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_FAILED)
            owner.retryBannerLoadWithDelay(this)
            owner.listener?.onBannerChanged(owner)
        }

        /**
         * Same as FirstBanner.onBannerLoaded.
         */
        override fun onBannerLoaded() {
            owner.bannerReady = true
            owner.stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_LOADED)
            owner.listener?.onBannerChanged(owner)
        }
    }

    /**
     * Reached only through a response-wait callback that is still current; it ends the wait and
     * sets stopTimerFired, so no new wait starts before the next loadBanner.
     */
    private fun notifyListenerWaitTimeout() {
        stopTimerToWaitResponse(FADS_BANNER_LOG_TIMER_TO_WAIT_RESPONSE_OFF_CASE_TIMER)
        listener?.onBannerChanged(this)
    }

    companion object {
        /**
         * Waterfall id given to both slots in init.
         */
        const val AD_EXTRA = "extra"
    }
}
