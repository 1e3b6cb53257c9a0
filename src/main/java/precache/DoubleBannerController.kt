/*
 * Runs two banner ads in one layout. One banner is shown while the other loads in the background,
 * and the two are swapped when the shown banner's display time ends. Only the current banner's
 * view sits in the layout. swapBanners() exchanges it with the loaded spare, then posts two tasks
 * on the task scheduler: one to reload the banner just hidden after a precache delay, and one to
 * end the new banner's show time. Shared state gates the load paths through isAllowLoadBanner():
 * the current banner, pause, active-load and restart-timer flags, the first-load flag and a
 * dynamic show time. Each banner's load and failure callbacks call back into the controller,
 * driving the next swap, restart or ad-unit rotation, while cascade-floor and dynamic-show-time
 * feature flags change delays, pausing and listener reporting.
 */
package precache

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import b.FAdsDurations
import banner.BannerAd
import banner.BannerController
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.domain.HeaderBiddingBanner
import com.almedex.applovinmax.convertSecToMs
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.admobmediation.FAdsMath
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import e.BannerClickBlockers
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import logging.Logger
import usecase.AdUnitIdResolver
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase

/**
 * Implements BannerController over the two inner banners. isActiveLoad starts false, so load() and
 * setAutoRefresh() start nothing until setEnabled(true) has been called.
 */
class DoubleBannerController(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val adParams: FAdsParams,
    adsTracker: FadsUserReportingCommonAPI?,
    private val taskExecutor: TaskScheduler,
    revenueResolverUseCase: FAdsRevenueResolverUseCase,
    adImpressionUseCase: FAdsImpressionUseCase,
    featureFlagProvider: FeatureChecker,
    bannerPrecacheUseCase: BannerTimingProvider,
    bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    bannerExpandedUseCase: FAdsBannerListener,
    prepareParamsForEventUseCase: FAdsAdParamsProvider,
    ctrProtectionUseCase: JaldaVikProtectionManager,
    val adUnitId: String?,
    val adLoadFailureInfo: AdLoadFailureInfo,
    bannerClickUseCase: FAdsBannerClickHandlerUseCase
) : BannerController {
    /**
     * Nullable so destroy() can drop the reference. setActivity() replaces it, and
     * loadBannerWithAuction() passes it to the header-bidding auction.
     */
    private var activity: Activity? = activity
    private val featureFlagProvider: FeatureChecker = featureFlagProvider
    /**
     * Set by pause() and setCustomPause(), and cleared by setShown(). While true,
     * isAllowLoadBanner() rejects every load and setAutoRefresh() stops early.
     */
    private var isCustomPaused = false
    private var precacheTimeUseCase: BannerTimingProvider = bannerPrecacheUseCase
    /**
     * Always one of the two banners, starting with the primary one. It is the banner whose view
     * the layout holds; getNextBanner() returns the other one.
     */
    private var currentBanner: BannerAd
    private var primaryBanner: BannerAd? = null
    private var secondaryBanner: BannerAd? = null
    private var listener: CascadeListener? = null
    /**
     * Stays true until checkSwapAfterLoad() sees the non-current banner load. While true,
     * onBannerShown() does not shorten the dynamic show time.
     */
    private var isFirstLoad = true
    private var bannerType: String? = null
    /**
     * Follows container visibility: setContainerVisibility() turns it on for VISIBLE and off
     * otherwise.
     */
    private var isAutoRefresh = false
    /**
     * Cleared again by destroy(). Loads, auto refresh and the "WaitingRequest" state all require
     * it to be true.
     */
    private var isActiveLoad = false
    /**
     * Records the visibility last requested through setBannerVisibility(). pause() and setShown()
     * only restore the container when this is true.
     */
    private var isBannerVisible = false
    /**
     * Show time in milliseconds, shared by both banners. It starts at defaultRefreshTime(), is
     * moved by updateDynamicShowTime() and is clamped or raised by getDynamicShowDelay().
     * getPrecacheDelay() also reads it.
     */
    private val dynamicShowTimeLazy = lazy { AtomicLong(defaultRefreshTime()) }
    /**
     * Backs getRestartAllowed() and starts false. Under cascade floor, restartBannerLoad() skips
     * the reload until setRestartAllowed(true) is called.
     */
    private val loadingFlagLazy = lazy { AtomicBoolean() }
    /**
     * Backs getPrecacheAllowed() and starts false. Under cascade floor, delayed precache loads are
     * skipped until setPrecacheAllowed(true) is called.
     */
    private val pendingFlagLazy = lazy { AtomicBoolean() }
    /**
     * Incremented on every failed load, even when the rotation feature is off, so the rotation
     * index keeps advancing.
     */
    private val adUnitRotationCount = AtomicInteger(0)
    private var adParamsTypeHolder: FAdsBannerManualDelaysModel? = null
    /**
     * True while a restart is pending. isAllowLoadBanner() rejects every load for either banner
     * until restartBannerLoad() clears it.
     */
    private var isTimerRestartStarted = false
    private var bannerFactoryHandler: BannerClickBlockers? = null

    /**
     * Same as the primary constructor but with a null ad unit. getBannerAdUnit() then returns an
     * empty string, and under cascade floor placeBanner() matches only waterfalls whose adUnit is
     * null.
     */
    constructor(
        activity: Activity,
        layout: FAdsCustomBannerViewGroup,
        adParams: FAdsParams,
        adsTracker: FadsUserReportingCommonAPI?,
        taskExecutor: TaskScheduler,
        revenueResolverUseCase: FAdsRevenueResolverUseCase,
        adImpressionUseCase: FAdsImpressionUseCase,
        featureFlagProvider: FeatureChecker,
        bannerPrecacheUseCase: BannerTimingProvider,
        bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: FAdsBannerListener,
        prepareParamsForEventUseCase: FAdsAdParamsProvider,
        ctrProtectionUseCase: JaldaVikProtectionManager,
        adLoadFailureInfo: AdLoadFailureInfo,
        bannerClickUseCase: FAdsBannerClickHandlerUseCase
    ) : this(
        activity,
        layout,
        adParams,
        adsTracker,
        taskExecutor,
        revenueResolverUseCase,
        adImpressionUseCase,
        featureFlagProvider,
        bannerPrecacheUseCase,
        bannerBackgroundTimeTrackingUseCase,
        bannerExpandedUseCase,
        prepareParamsForEventUseCase,
        ctrProtectionUseCase,
        null,
        adLoadFailureInfo,
        bannerClickUseCase
    )

    /**
     * Order matters here. currentBanner must be assigned before placeBanner(), because
     * addAllViews() reads it. Only the primary banner's view is placed now; the secondary one
     * enters the layout on its first swap.
     */
    init {
        // Each touch the blockers reject is reported through onBannerTouchBlocked() as a
        // "block_banner_touch" event on the current banner.
        bannerFactoryHandler = BannerClickBlockers(adParams, featureFlagProvider) { blockedZone ->
            onBannerTouchBlocked(blockedZone)
        }

        primaryBanner = FirstBanner(
            activity,
            adsTracker,
            revenueResolverUseCase,
            adImpressionUseCase,
            bannerBackgroundTimeTrackingUseCase,
            bannerExpandedUseCase,
            prepareParamsForEventUseCase,
            ctrProtectionUseCase,
            bannerClickUseCase,
            adParams,
            featureFlagProvider,
            adUnitId,
            adLoadFailureInfo
        )

        secondaryBanner = SecondBanner(
            activity,
            adsTracker,
            revenueResolverUseCase,
            adImpressionUseCase,
            bannerBackgroundTimeTrackingUseCase,
            bannerExpandedUseCase,
            prepareParamsForEventUseCase,
            ctrProtectionUseCase,
            bannerClickUseCase,
            adParams,
            featureFlagProvider,
            adUnitId,
            adLoadFailureInfo
        )
        // Both banners have their own refresh and precache switched off, so loads and swaps happen
        // only when this controller schedules them. The shared uid suffix tags both banners' uids.
        primaryBanner?.let{
            it.setRefreshEnabled(false)
            it.disablePrecache()
            it.setUidSuffix("double_views")
        }

        secondaryBanner?.let {
            it.setRefreshEnabled(false)
            it.disablePrecache()
            it.setUidSuffix("double_views")
        }

        currentBanner = primaryBanner!!

        placeBanner()

        // getManualDelaysModel() returns this value read at construction, while rotateAdUnit() reads
        // adParams.getFAdsBannerManualDelaysModel() on each call.
        adParamsTypeHolder = adParams.getFAdsBannerManualDelaysModel()
    }

    /**
     * Registers the listener as the pending load callback on the non-current banner too, but
     * returns only the current banner's result.
     */
    override fun observeClickBlocking(listener: ValueAction?): Boolean {
        if (currentBanner == primaryBanner) {
            secondaryBanner?.setPendingLoadCallback(listener)
        } else {
            primaryBanner?.setPendingLoadCallback(listener)
        }
        return currentBanner.setPendingLoadCallback(listener)
    }

    override fun setCustomData(customData: String?) {
        primaryBanner?.setWaterfallTag(customData)
        secondaryBanner?.setWaterfallTag(customData)
    }

    /**
     * Adds only the current banner's view and leaves the layout INVISIBLE until
     * setContainerVisibility() shows it.
     */
    fun addBannersIntoView() {
        placeBannerLayout(layout)
        Logger.printLog("[Precache banner] addBannersIntoView.")
    }

    /**
     * Affects only the current banner, unlike observeBlockedNetwork(), which also registers the
     * listener on the other banner.
     */
    fun setCurrentListenerOnAdDisplayNetwork(listener: ValueAction?): String {
        return currentBanner.setPendingFlagCallback(listener)
    }

    /**
     * There are four cases. Swap from primary to a loaded secondary, swap from secondary to a
     * loaded primary, only log while the current banner is showing, already swapped or not loaded,
     * or start the show timer of a loaded, unswapped current banner and load the other one. Only
     * the last two cases reach the dynamic-show-time check at the end.
     */
    override fun swapBanners() {
        Logger.printLog("[Precache banner] swapBanners")

        when {
            // The current primary banner has finished its show time and the secondary one is
            // loaded. The primary loses its loaded flag so it can be reloaded, and the ready flags
            // of both banners are cleared before the switch.
            !currentBanner.isStartShowingFlag() && currentBanner == primaryBanner && secondaryBanner?.isLoadedFlag() == true -> {
                primaryBanner?.setLoaded(false)
                primaryBanner?.setReadyToSwap(false)
                secondaryBanner?.setReadyToSwap(false)
                Logger.printLog(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    primaryBanner?.getUid(),
                    secondaryBanner?.getUid()
                )

                // currentBanner switches before swapLayoutViews(), so applyPendingParams() and both
                // delays below act on the newly current banner.
                secondaryBanner?.let { currentBanner = it }
                swapLayoutViews(secondaryBanner)

                // Reloads the primary banner, which is now hidden, after the precache delay for
                // the new current banner's network.
                taskExecutor.postToMainDelayed({
                        onSwapTimerFirst()
                    },
                    getPrecacheDelay(currentBanner.getNetworkLabel())
                )

                secondaryBanner?.applyVisibility(View.VISIBLE)
                currentBanner.setStartShowing(true)
                // Ends the new banner's show time after the dynamic show delay.
                // onSwapBannerDoneSecond() then marks it ready and may swap again.
                taskExecutor.postToMainDelayed({
                        onSwapBannerDoneSecond()
                    }, getDynamicShowDelay(currentBanner.getNetworkLabel()))

                // Marks the banner as swapped, so later swapBanners() calls take the logging case
                // until another swap occurs.
                currentBanner.markSwamped()
                return
            }

            // Mirror of the first case with the roles reversed. Here visibility is applied before
            // the reload of the secondary banner is posted.
            !currentBanner.isStartShowingFlag() && currentBanner == secondaryBanner && primaryBanner?.isLoadedFlag() == true -> {
                secondaryBanner?.setLoaded(false)
                secondaryBanner?.setReadyToSwap(false)
                primaryBanner?.setReadyToSwap(false)
                Logger.printLog(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    primaryBanner?.getUid(),
                    secondaryBanner?.getUid()
                )

                primaryBanner?.let { currentBanner = it }
                swapLayoutViews(primaryBanner)

                primaryBanner?.applyVisibility(View.VISIBLE)
                taskExecutor.postToMainDelayed({
                        onSwapTimerSecond()
                    },
                    getPrecacheDelay(currentBanner.getNetworkLabel())
                )

                currentBanner.setStartShowing(true)
                taskExecutor.postToMainDelayed({ onSwapBannerDoneSecond() }, getDynamicShowDelay(currentBanner.getNetworkLabel()))

                currentBanner.markSwamped()
                return
            }

            // Nothing can change yet: the banner is still within its show time, was already
            // swapped in, or has no ad. Only its state is logged.
            currentBanner.isStartShowingFlag() || currentBanner.isSwamped() || !currentBanner.isLoadedFlag() -> {
                logBannerState(currentBanner)
            }

            else -> {
                // The current banner is loaded but has never been swapped and the other banner is
                // not loaded. For example, on first load the primary banner starts its show timer
                // and the secondary one starts loading.
                startBannerLoad(currentBanner)
                loadCurrentBannerAfterPause(getNextBanner())
            }
        }

        // Reached when the show time ended before the other banner was loaded, so the wait is
        // lengthened by one step. onBannerShown() shortens it when a load finishes during a show.
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_DYN_SHOW_TIME) && currentBanner.isReadyToSwap()) {
            updateDynamicShowTime(true)
        }
    }

    /**
     * After this, calls made through primaryBanner or secondaryBanner do nothing, because both are
     * null.
     */
    override fun destroy() {
        // The scheduler is quit before the banners are torn down.
        taskExecutor.quit()

        // Clears isActiveLoad, so callbacks that still arrive fail the load checks.
        setEnabled(false)

        primaryBanner?.let {
            it.setActive(false)
            it.destroyAdView()
        }
        secondaryBanner?.let {
            it.setActive(false)
            it.destroyAdView()
        }

        bannerFactoryHandler?.reset()
        bannerFactoryHandler = null
        layout.removeAllViews()
        primaryBanner = null
        secondaryBanner = null
        activity = null
    }

    /**
     * Returns the model captured in init, not the current value in adParams.
     */
    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return adParamsTypeHolder
    }

    fun setCurrentListenerOnAdDisplay(listener: ValueAction?): Boolean {
        return currentBanner.setPendingLoadCallback(listener)
    }

    /**
     * On the first call the current banner is neither loading nor loaded, so
     * shouldLoadAfterRefresh() is true and the load starts at once instead of after the precache
     * delay.
     */
    override fun load() {
        loadCurrentBannerAfterPause(currentBanner)
    }

    override fun applySize() {
        primaryBanner?.updateVisibilityBySize()
        secondaryBanner?.updateVisibilityBySize()
    }

    /**
     * Without cascade floor this is always "double_views". With cascade floor it is bannerType, a
     * colon, then the two banner states joined without a separator. For example type "x", primary
     * Displayed and secondary Caching give "x:DisplayedCaching". A null bannerType is appended as
     * the text "null".
     */
    fun getRequestState(): String {
        var requestStateStr = "double_views"
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            val sb = StringBuilder()

            // When isAmazonBanner() is true, a fixed label replaces the type and both states.
            if (isAmazonBanner()) {
                sb.append("Amazon")
            } else {
                sb.append(bannerType)
                sb.append(":").append(getWaterfallStateValue(primaryBanner))
                    .append(getWaterfallStateValue(secondaryBanner))
            }

            requestStateStr = sb.toString().trim()
        }

        return requestStateStr
    }

    override fun isLoaded(): Boolean {
        return currentBanner.isLoadedFlag()
    }

    override fun isBannerShowing(): Boolean {
        return currentBanner.isStartShowingFlag()
    }

    fun removeBannerViews() {
        layout.removeAllViews()
    }

    override fun isPaused(): Boolean {
        return isCustomPaused
    }

    /**
     * isBannerVisible is left unchanged so setShown() can restore visibility. Under cascade floor
     * visibility is kept, but both banners still become inactive.
     */
    override fun pause() {
        isCustomPaused = true
        primaryBanner?.setActive(false)
        secondaryBanner?.setActive(false)
        if (!featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            if(isBannerVisible){
                // setContainerVisibility(GONE) also switches auto refresh off. setShown() turns it
                // back on by making the container visible again.
                setContainerVisibility(View.GONE)
            }
        }
        else{
            Logger.printLog("[Precache banner] disabled onPause in case cascade floor.")
        }
    }

    override fun isAdaptive(): Boolean {
        return currentBanner.isAdaptiveLoaded()
    }

    fun setBannerType(type: String) {
        bannerType = type
    }

    // In the cascade floor's waterfall keys a floor is named by its type and shows its request state.
    override val version: String get() = bannerType ?: ""

    /**
     * The cascade floor reads the request state through this property.
     */
    override val creativeId: String? get() = getRequestState()

    fun setCascadeListener(listener: CascadeListener) {
        this.listener = listener
    }

    /**
     * Stored in the flag that getPrecacheAllowed() returns. Under cascade floor, only the delayed
     * loads in loadCurrentBannerAfterPause(), onSwapTimerFirst() and onSwapTimerSecond() check it.
     */
    fun setPrecacheAllowed(allowed: Boolean) {
        getPrecacheAllowed().set(allowed)
    }

    override fun isReadyToSwap(): Boolean {
        return currentBanner.isReadyToSwap()
    }

    /**
     * Attaches the blockers created in init to the layout. disableClickProtection() clears them.
     */
    override fun enableClickProtection() {
        bannerFactoryHandler?.attachTo(layout)
    }

    fun getBannerAdUnit(): String {
        return adUnitId ?: ""
    }

    override fun disableClickProtection() {
        bannerFactoryHandler?.clearBlockers(layout)
    }

    override fun isNeedOnScreen(): Boolean {
        return isBannerVisible
    }

    override fun setPlacement(placement: String?) {
        primaryBanner?.setPlacement(placement)
        secondaryBanner?.setPlacement(placement)
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        primaryBanner?.setListener(listener);
        secondaryBanner?.setListener(listener)
    }

    /**
     * Unlike setContainerVisibility(), this also records the request in isBannerVisible, so
     * pause() and setShown() can act on it later.
     */
    override fun setBannerVisibility(visibility: Int) {
        isBannerVisible = visibility == View.VISIBLE
        setContainerVisibility(visibility)
    }

    /**
     * Applies visibility to the layout and to the current banner only. The hidden banner's view is
     * not touched. The auto-refresh change that follows may trigger swaps or loads.
     */
    override fun setContainerVisibility(visibility: Int) {
        // Compared before the change is applied, so it reflects whether this call actually changes
        // the banner.
        val visibilityChanged = visibility != currentBanner.getVisibility()

        layout.visibility = visibility
        currentBanner.applyVisibility(visibility)
        currentBanner.checkAndSetAutoRefresh()

        if (visibility != View.VISIBLE) {
            setAutoRefresh(false)
            if (visibilityChanged) {
                Logger.printLog("[Precache banner] banner hide with uuid = %s ", currentBanner.getUid())
            }
        } else {
            setAutoRefresh(true)
            if (visibilityChanged) {
                Logger.printLog("[Precache banner] banner hide with uuid = %s ", currentBanner.getUid())
            }
        }
    }

    /**
     * Gates every new load. destroy() passes false.
     */
    override fun setEnabled(enabled: Boolean) {
        isActiveLoad = enabled
    }

    /**
     * Stored in the flag that getRestartAllowed() returns. Only restartBannerLoad() reads it, and
     * only under cascade floor.
     */
    fun setRestartAllowed(allowed: Boolean) {
        getRestartAllowed().set(allowed)
    }

    /**
     * Like observeClickBlocking(), but for the pending flag callback. Both banners get the
     * listener, and the current banner's string is returned.
     */
    override fun observeBlockedNetwork(listener: ValueAction?): String {
        if (currentBanner == primaryBanner) {
            secondaryBanner?.setPendingFlagCallback(listener)
        } else {
            primaryBanner?.setPendingFlagCallback(listener)
        }
        return currentBanner.setPendingFlagCallback(listener)
    }

    /**
     * Only sets the flag. Unlike pause(), it neither deactivates the banners nor changes
     * visibility.
     */
    override fun setCustomPause(pause: Boolean) {
        isCustomPaused = pause
        Logger.printLog("[Precache banner] setCustomPause: %s", pause)
    }

    override fun isAdUnitChanged(adUnit: String?): Boolean {
        return currentBanner.isAdUnitChanged(adUnit)
    }

    /**
     * Events always go out through the current banner, including blocked-touch events from the
     * click blockers.
     */
    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendImmediateEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * The shown argument is not used. isCustomPaused is cleared first, because
     * setContainerVisibility(VISIBLE) leads to setAutoRefresh(true), which returns early while
     * paused. Without cascade floor, that call reactivates the current banner and resumes
     * swapping.
     */
    override fun setShown(shown: Boolean) {
        isCustomPaused = false
        if (!featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            if(isBannerVisible){
                setContainerVisibility(View.VISIBLE)
            }
        }
        else{
            Logger.printLog("[Precache banner] disabled onResume in case cascade floor.")
        }
    }

    /**
     * Загрузка баннера: с аукционом Amazon, если он доступен, иначе обычный запрос
     */
    private fun loadBannerWithAuction(banner: BannerAd?) {
        // Does nothing but log when the banner or its package is null.
        banner?.getPackage()?.let { adData ->
            /* Auction */
            if (HeaderBiddingBanner.isAllowStartAuction(adData.getBannerBidders())) {
                // The auction completes asynchronously, so the active-load and load checks are
                // repeated in the callback before the result is used. State may have changed while
                // bids were gathered.
                HeaderBiddingBanner.startAuction(
                    activity,
                    adData
                ) { slot, response ->
                    if (isActiveLoad && isAllowLoadBanner(banner)) {
                        banner.loadBanner(slot, response)
                    } else {
                        logBannerState(banner)
                    }
                }
            } else {
                /* Request without auction */
                banner.loadBanner(null, null)
            }
        } ?: Logger.printLog("[Precache banner] error: banner is not exist")
    }

    /**
     * Immediate or delayed load of the given banner. It is rejected at once unless load is active
     * and isAllowLoadBanner() passes, and in that case only the banner's state is logged.
     */
    private fun loadCurrentBannerAfterPause(banner: BannerAd?) {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            Logger.printLog("[Precache banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")

            // The delay applies only when the current banner is loading or loaded and is not
            // waiting to swap. If the current banner is idle (shouldLoadAfterRefresh) or ready but
            // not showing (isLoadBlocked), the load starts immediately.
            if (!isLoadBlocked() && !shouldLoadAfterRefresh()) {
                if (banner != null) {
                    Logger.printLog("[Precache banner] try to load banner with auction with pause");
                    // The delay comes from the current banner's network, even when another banner
                    // is being loaded. Every check is repeated when the task runs.
                    taskExecutor.postToMainDelayed({
                            if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                                if (getPrecacheAllowed().get() && isActiveLoad && isAllowLoadBanner(banner)) {
                                    loadBannerWithAuction(banner)
                                }
                                // Under cascade floor the listener hears onPrecacheFinished()
                                // after every delay, whether or not a load was started.
                                listener?.onPrecacheFinished()
                            } else if (isActiveLoad && isAllowLoadBanner(banner)) {
                                loadBannerWithAuction(banner)
                            } else {
                                Logger.printLog(
                                    "[Precache banner] loadCurrentBannerAfterPause state error after timer: %s",
                                    logBannerState(banner)
                                )
                            }
                        }, getPrecacheDelay(currentBanner.getNetworkLabel()))
                }
            } else {
                Logger.printLog("[Precache banner] try to load banner with auction");
                loadBannerWithAuction(banner)
            }
        } else {
            Logger.printLog("[Precache banner] loadCurrentBannerAfterPause state error: ")
            if (banner != null) {
                logBannerState(banner)
            }
        }
    }

    /**
     * A banner may load only when it exists, the app is in the foreground, the controller is not
     * paused, the banner is active, idle, not showing and not loaded, and no restart timer is
     * pending for either banner.
     */
    private fun isAllowLoadBanner(banner: BannerAd?): Boolean {
        return  (
                banner != null
                && LifecycleHelper.isAppInForeground()
                && !this.isCustomPaused
                && banner.isActive()
                && !banner.isLoadingFlag()
                && !this.isTimerRestartStarted
                && !banner.isStartShowingFlag()
                && !banner.isLoadedFlag()
            );
     }

    private fun logBannerState(banner: BannerAd) {
        Logger.printLog("[Precache banner] loadCurrentBannerAfterPause isActiveLoad %s ", isActiveLoad)
        Logger.printLog("[Precache banner] loadCurrentBannerAfterPause banner isActive %s ", banner.isActive())
        Logger.printLog("[Precache banner] loadCurrentBannerAfterPause getIsBannerLoading %s ", banner.isLoadingFlag())
        Logger.printLog("[Precache banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s ", isTimerRestartStarted)
        Logger.printLog("[Precache banner] loadCurrentBannerAfterPause getIsBannerShowing %s ", banner.isStartShowingFlag())
        Logger.printLog("[Precache banner] loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoadedFlag())

    }

    /**
     * Only adds the view when the current banner has one. It does not check whether the view
     * already has a parent.
     */
    private fun addAllViews() {
        val view = currentBanner.getAdView()
        if (view != null) {
            layout.addView(view)
        } else {
            Logger.printLog("[Precache banner] error addAllView, reason: view null")
        }
    }

    /**
     * Runs after each failed load. The counter always advances, but only with the rotation feature
     * does the non-current banner receive a new pending ad unit. That unit is resolved from the
     * rotation list, the count and the default banner unit.
     */
    private fun rotateAdUnit() {
        adUnitRotationCount.incrementAndGet()
        if(featureFlagProvider.isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION)){
            val nextBanner =
                (if (currentBanner == secondaryBanner) primaryBanner else secondaryBanner)
            val nextAd: String =
                AdUnitIdResolver.resolveAdUnitId(
                    adParams.getFAdsBannerManualDelaysModel()?.bannerAdUnitRotation,
                    adUnitRotationCount.get(),
                    adParams.adUnitBanner
                )
            // An ad unit the SDK wrapper does not allow is dropped, and only a log line is
            // written.
            if(AppLovinSdkWrapper.isAdUnitAllowed(nextAd)){
                nextBanner?.setPendingUnit(nextAd)
            }
            else{
                Logger.printLog("[Precache banner] [AdUnit rotation] It is not possible to change the adunit, as it was not passed during MAX initiation (selective init)")
            }
        }
    }

    /**
     * True only when the first header-bidding auction flag is set and the bidders in adParams
     * allow an auction. getRequestState() then reports a fixed label.
     */
    private fun isAmazonBanner(): Boolean {
        return  (HeaderBiddingBanner.getIsFirstAuction() && HeaderBiddingBanner.isAllowStartAuction(adParams.getBannerBidders()));
    }

    private fun placeBanner() {
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            val adList = adParams.bannerCascadeFloorModel?.waterfalls

            // Under cascade floor, this controller's ad unit must appear in one of the waterfalls.
            // Otherwise nothing is placed and only an error is logged.
            if (!adList.isNullOrEmpty() && adList.any { it.adUnit == adUnitId }) {
                placeBannerLayout(layout)
            } else {
                Logger.printLog("[Precache banner] placeBanner error, feature banner cascade is on.")
            }
        } else {
            placeBannerLayout(layout)
        }
    }

    private fun getNextBanner() = if (currentBanner == primaryBanner) {
        secondaryBanner
    } else {
        primaryBanner
    }

    /**
     * True when the current banner's show time has ended but no swap has happened yet. The next
     * load then starts without delay.
     */
    private fun isLoadBlocked() = currentBanner.isReadyToSwap() && !currentBanner.isStartShowingFlag()

    /**
     * True when the current banner is neither loading nor loaded.
     */
    private fun shouldLoadAfterRefresh() = isActiveLoad && !currentBanner.isLoadingFlag() && !currentBanner.isLoadedFlag()

    /**
     * The fallbacks here and in updateDynamicShowTime() and getDynamicShowDelay() apply only when
     * dynamicDelays is null.
     */
    private fun defaultRefreshTime() = adParams.dynamicDelays?.defaultTime?.convertSecToMs() ?: 15.0.convertSecToMs()

    /**
     * Auto refresh needs every one of these conditions: the flag is on, the current banner is
     * VISIBLE, the controller is not paused and load is active. canAutoRefresh() additionally
     * requires the app to be in the foreground.
     */
    private fun isReadyToAutoRefresh() = isAutoRefresh && currentBanner.getVisibility() == View.VISIBLE && !isCustomPaused && isActiveLoad

    fun canAutoRefresh(): Boolean {
        return isReadyToAutoRefresh() && LifecycleHelper.isAppInForeground()
    }

    /**
     * The layout should hold exactly one view. With zero views, or two after a failed swap, it is
     * cleared and the current banner is re-added. attachBannerView() adds it as GONE, so it is
     * shown again only if isBannerVisible is set.
     */
    private fun resetLayoutIfNeeded() {
        if (layout.childCount != 1) {
            Logger.printLog("[Precache banner] banner layout's children count: Resetting layout...%s",layout.childCount)
            layout.removeAllViews()
            attachBannerView(currentBanner)
            if (isBannerVisible) {
                currentBanner.applyVisibility(View.VISIBLE)
            }
        }
    }

    private fun onPrimaryTimerDone() {
        rotateAdUnit()
    }

    /**
     * Reached from both banners' failure callbacks and leads to a delayed reload of the failed
     * banner.
     */
    private fun onBannerReady(banner: BannerAd) {
        scheduleRestartBanner(banner)
    }

    /**
     * Reached from both banners' load callbacks.
     */
    private fun onBannerExpired(banner: BannerAd) {
        onBannerShown(banner)
    }

    /**
     * Runs after each successful load. Swap handling only proceeds when auto refresh is possible.
     */
    private fun onBannerShown(banner: BannerAd) {
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_DYN_SHOW_TIME)) {
            // A load that finishes while the current banner is still in its show time means
            // loading keeps up, so the show time shrinks by one step. The first load is excluded.
            if (currentBanner.isStartShowingFlag() && !isFirstLoad) {
                updateDynamicShowTime(false)
            }
        }

        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            listener?.onBannerReady(this)
        }

        if(canAutoRefresh()){
            resetLayoutIfNeeded()
            checkSwapAfterLoad(banner)
        }
    }

    /**
     * The step comes from dynamicDelays and falls back to 2.5 s. The result is clamped between the
     * two FAdsDurations bounds. For example, 15 s plus one step gives 17.5 s, and minus one step
     * gives 12.5 s.
     */
    fun updateDynamicShowTime(isIncrease: Boolean) {
        val increase = adParams.dynamicDelays?.step?.convertSecToMs() ?: 2.5.convertSecToMs()
        val oldRefresh = getDynamicShowTime().get()
        // увеличиваем или уменьшаем значение и ограничиваем его в рамках пределов
        val newRefresh = if (isIncrease) increase + oldRefresh else oldRefresh - increase
        val resultRefresh = FAdsMath.clamp(
            newRefresh,
            FAdsDurations.getFiveSeconds(),
            FAdsDurations.getSixtySeconds()
        )
        Logger.printLog("[Precache banner] updateDynamicShowTime, isIncrease: %s, oldValue: %s, newValue: %s, resultValue: %s ",isIncrease,oldRefresh,newRefresh,resultRefresh)
        getDynamicShowTime().set(resultRefresh)
    }

    /**
     * The layout is set INVISIBLE until setContainerVisibility() shows it. Views are added only when
     * layoutParams exist, and exceptions are logged, not rethrown.
     */
    private fun placeBannerLayout(layout: FrameLayout) {
        // The layout stays INVISIBLE until setContainerVisibility() is called. The view is added
        // only when layoutParams exist, and exceptions are logged, not rethrown.
        layout.visibility = View.INVISIBLE

        try {
            if (layout.layoutParams != null) {
                addAllViews()
            } else {
                Logger.printLog("[Precache banner] placeBanner error, getLayoutParams is empty")
            }
            Logger.printLog(
                "placeBanner ok, first: %s %s ",
                primaryBanner?.getLayoutParams()?.height,
                primaryBanner?.getLayoutParams()?.width
            )
            Logger.printLog(
                "placeBanner ok, first: %s %s ",
                secondaryBanner?.getLayoutParams()?.height, secondaryBanner?.getLayoutParams()?.width
            )
        } catch (exception: java.lang.Exception) {
            Logger.printLog(
                "[Precache banner] try to placeBanner error %s",
                exception.localizedMessage
            )
        }
    }

    /**
     * Перезапуск загрузки баннера через заданную задержку
     */
    private fun scheduleRestartBanner(banner: BannerAd) {
        // The cascade listener is told a restart is scheduled even when the checks below refuse
        // it.
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            listener?.onRestartScheduled()
        }

        if (isAllowLoadBanner(banner) && !isTimerRestartStarted) {
            // The delay is the failed banner's own timeout.
            val delay: Long = banner.getTimeoutMillis()
            Logger.printLog("[Precache banner] delay is: %s", delay)

            // Set before posting, so every other load is blocked until the restart runs.
            isTimerRestartStarted = true
            taskExecutor.postToMainDelayed({
                restartBannerLoad(banner)
            }, delay)
        }
    }

    private fun restartBannerLoad(banner: BannerAd) {
        // Cleared first, because isAllowLoadBanner() rejects all loads while this flag is set.
        isTimerRestartStarted = false
        if (isAllowLoadBanner(banner)) {
            if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                // Under cascade floor, a restart only loads when getRestartAllowed() is set.
                // Otherwise the listener hears onRestartSkipped().
                if (getRestartAllowed().get()) {
                    loadBannerWithAuction(banner)
                } else {
                    listener?.onRestartSkipped()
                }
            } else {
                loadBannerWithAuction(banner)
            }
        } else {
            Logger.printLog("[Precache banner] error restart banner load isAllowLoadBanner: %s", false)
        }
    }

    /**
     * Restarts a banner that is neither loading nor loaded when nothing else is in progress. It is
     * reactivated first, because isAllowLoadBanner() requires an active banner.
     */
    private fun handleWfStoppedBanner(banner: BannerAd?) {
        if (!this.currentBanner.isLoadingFlag() && banner != null && !banner.isLoadedFlag() && LifecycleHelper.isAppInForeground() && !this.isTimerRestartStarted) {
            banner.setActive(true)
            loadCurrentBannerAfterPause(banner)
            // The number is only for the log: 1 for primary, 2 for secondary, 0 otherwise.
            val bannerNumber = if (banner == primaryBanner) 1 else if (banner == secondaryBanner) 2 else 0
            Logger.printLog("[Precache banner] special case when WF banner is potential stopped, banner is: %s ", bannerNumber)
        }
    }

    /**
     * Adds the view only if it has no parent, and hides it. Callers must make it visible.
     */
    private fun attachBannerView(banner: BannerAd?) {
        banner?.let {
            if (it.getParentView() == null) {
                layout.addView(it.getAdView())
                it.applyVisibility(View.GONE)
            }
        }
    }

    /**
     * Starts the show timer for a banner that is loaded but was never shown or swapped. In any
     * other state it does nothing.
     */
    private fun onSwapBannerDone(banner: BannerAd) {
        if (!banner.isReadyToSwap() &&
            banner.isLoadedFlag() &&
            !banner.isStartShowingFlag() &&
            !banner.isSwamped()
        ) {
            startBannerLoad(banner);
        }
    }

    /**
     * Marks the banner as swapped and showing, and clears its ready flag for the dynamic show
     * delay. The posted task then marks it ready and not showing, and swaps if auto refresh still
     * allows.
     */
    fun startBannerLoad(banner: BannerAd) {
        banner.markSwamped()
        banner.setReadyToSwap(false)
        banner.setStartShowing(true)
        taskExecutor.postToMainDelayed({
            banner.setReadyToSwap(true)
            banner.setStartShowing(false)
            if(isReadyToAutoRefresh()){
                swapBanners()
            }
        }, getDynamicShowDelay(currentBanner.getNetworkLabel()))
    }

    /**
     * If a non-current banner loads during the first load, or after the current banner is ready,
     * the first-load flag is cleared and a swap is tried. If the current banner loads on first
     * load while not ready and active, a swap is tried without clearing the flag. Any other load
     * waits for the show timer.
     */
    fun checkSwapAfterLoad(banner: BannerAd?) {
        if (canAutoRefresh()) {
            if (!currentBanner.isReadyToSwap() && !isFirstLoad || banner == currentBanner) {
                if (!currentBanner.isReadyToSwap() && isFirstLoad && currentBanner.isActive()) {
                    swapBanners()
                }
            } else {
                isFirstLoad = false
                swapBanners()
            }
        }
    }

    /**
     * Pending parameters are applied to currentBanner, which callers have already switched to the
     * incoming banner.
     */
    fun swapLayoutViews(banner: BannerAd?) {
        currentBanner.applyPendingParams()

        // A view that already has a parent stays where it is. Otherwise the layout is emptied and
        // the view is added. A null banner also enters this block, which leaves the layout empty.
        banner?.getParentView() ?: run {
            layout.removeAllViews()
            banner?.let { layout.addView(it.getAdView()) }
        }
    }

    /**
     * With dynamic show time, the delay is derived from the current dynamic value, the default
     * refresh time and the network type. Otherwise a per-network default is used.
     */
    fun getPrecacheDelay(type: String?) =
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_DYN_SHOW_TIME)) {
            precacheTimeUseCase.adjustedTime(
                getDynamicShowTime().get(),
                defaultRefreshTime(),
                type
            )
        } else {
            precacheTimeUseCase.requestTimeDefault(type)
        }

    /**
     * Clamps the stored show time into the min and max (5 s and 60 s when dynamicDelays is null)
     * and writes the clamped value back. For example, 70 s becomes 60 s.
     */
    fun getDynamicShowDelay(type: String?): Long {
        if (!featureFlagProvider.isEnabled(Feature.IS_BANNER_DYN_SHOW_TIME)) {
            return precacheTimeUseCase.showTimeDefault(currentBanner.getNetworkLabel())
        }

        val minDelay =
            (adParams.dynamicDelays?.minTime ?: 5.0).convertSecToMs()
        val maxDelay =
            (adParams.dynamicDelays?.maxTime ?: 60.0).convertSecToMs()

        val oldDynamicValue = getDynamicShowTime().get()
        // если текущее значение меньше минимального, задаем его минимальным
        val newDynamicValue: Long = when {
            oldDynamicValue < minDelay -> {
                getDynamicShowTime().set(minDelay)
                minDelay
            }
            // если текущее значение больше максимального, задаем его максимальным
            oldDynamicValue > maxDelay -> {
                getDynamicShowTime().set(maxDelay)
                maxDelay
            }
            else -> oldDynamicValue
        }
        // If the network's waterfall sets a longer timeToShow, the stored value is raised to it,
        // and that value is returned. The next call clamps it again before checking the waterfall.
        val delayNetworkTimeShow: Long? = precacheTimeUseCase.findWaterfall(type)?.timeToShow

        delayNetworkTimeShow?.let {
            if (newDynamicValue < it) {
                getDynamicShowTime().set(it)
            }
        }
        Logger.printLog(
            "[Precache banner] getDynamicTimeToShow, min: %s, max: %s, currentTime: %s, is Blocked by NetworkTime: %s, result time is: %s",
            minDelay,
            maxDelay,
            oldDynamicValue,
            delayNetworkTimeShow,
            getDynamicShowTime().get()
        )

        return getDynamicShowTime().get()
    }

    /**
     * Runs after a swap to the secondary banner and reloads the primary banner, which is now
     * hidden. It mirrors onSwapTimerSecond().
     */
    private fun onSwapTimerFirst() {
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            if (getPrecacheAllowed()
                    .get() && isActiveLoad && isAllowLoadBanner(primaryBanner)
            ) {
                loadBannerWithAuction(primaryBanner)
            }
            // Under cascade floor the listener hears this even when no load started.
            listener?.onPrecacheFinished()
        } else {
            if (isActiveLoad && isAllowLoadBanner(primaryBanner)) {
                loadBannerWithAuction(primaryBanner)
            }
        }
    }

    /**
     * Runs after a swap to the primary banner and reloads the secondary banner, which is now
     * hidden.
     */
    private fun onSwapTimerSecond() {
        if (featureFlagProvider.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
            if (getPrecacheAllowed().get() && isActiveLoad && isAllowLoadBanner(secondaryBanner)) {
                loadBannerWithAuction(secondaryBanner)
            }
            listener?.onPrecacheFinished()
        } else {
            if (isActiveLoad && isAllowLoadBanner(secondaryBanner)) {
                loadBannerWithAuction(secondaryBanner)
            }
        }
    }

    /**
     * По окончании времени показа текущего баннера разрешаем его смену
     */
    private fun onSwapBannerDoneSecond() {
        // Both swap cases schedule this method. If the other banner is not loaded yet,
        // swapBanners() falls into its logging case and then lengthens the show time.
        currentBanner.setStartShowing(false)
        currentBanner.setReadyToSwap(true)
        if (isReadyToAutoRefresh()) {
            swapBanners()
        }
    }

    /**
     * Continues past the first return only while load is active and not custom-paused, and only
     * with auto refresh on. The current banner is reactivated. If the other is loaded they swap;
     * otherwise the current is redisplayed and either the other is loaded or a stalled banner is
     * restarted.
     */
    override fun setAutoRefresh(autoRefresh: Boolean) {
        // The flag is always recorded, even when the rest is skipped because of pause or inactive
        // load.
        if (autoRefresh != isAutoRefresh) {
            Logger.printLog("[Precache banner] auto refresh = %s", autoRefresh)
            this.isAutoRefresh = autoRefresh
        }

        if (!this.isActiveLoad || this.isCustomPaused) return

        if (!this.isAutoRefresh) return

        Logger.printLog("[Precache banner] set auto refresh enabled. isRefresh = %s", autoRefresh)
        // Resumes from the secondary side. If the primary banner is loaded the two swap. Otherwise
        // the secondary banner's show timer starts if it is still unshown, and the primary banner
        // either loads or a stopped banner is restarted.
        if (currentBanner == secondaryBanner) {
            secondaryBanner?.setActive(true)
            if (primaryBanner?.isLoadedFlag() == true) {
                swapBanners()
            } else {
                onSwapBannerDone(currentBanner)

                if (!currentBanner.isLoadingFlag() &&
                    secondaryBanner?.isLoadedFlag() == true
                ) {
                    primaryBanner?.setActive(true)
                    loadCurrentBannerAfterPause(primaryBanner)
                } else {
                    // Picks the current banner when it has no child views, otherwise the other
                    // banner.
                    handleWfStoppedBanner(
                        if (secondaryBanner != null &&
                            secondaryBanner!!.getChildCount() == 0
                        ) {
                            secondaryBanner
                        } else {
                            primaryBanner
                        }
                    )
                }
            }
        } else if (currentBanner == primaryBanner) {
            primaryBanner?.setActive(true)
            if (secondaryBanner?.isLoadedFlag() == true) {
                swapBanners()
            } else {
                onSwapBannerDone(currentBanner)

                if (!currentBanner.isLoadingFlag() &&
                    primaryBanner?.isLoadedFlag() == true
                ) {
                    secondaryBanner?.setActive(true)
                    loadCurrentBannerAfterPause(secondaryBanner)
                } else {
                    handleWfStoppedBanner(
                        if (primaryBanner != null &&
                            primaryBanner!!.getChildCount() == 0
                        ) {
                            primaryBanner
                        } else {
                            secondaryBanner
                        }
                    )
                }
            }
        }
    }

    /**
     * Checks run in order and the first match wins. For example, a banner that is loaded, never
     * swapped, not ready, not showing and needs no impression reports "WaitingDisplay", not
     * "Cached". "Idle" is returned for null or when no check matches.
     */
    fun getWaterfallStateValue(banner: BannerAd?): String {
        var requestState = "Idle"
        if (banner != null) {
            Logger.printLog("[Precache banner] createWaterfallsStatesValue = %s", banner)
            if (banner.checkNeedShowImpression()) {
                requestState = "Displayed"
            } else if (isBannerWaiting(banner)) {
                requestState = "WaitingDisplay"
            } else if (isCachedBanner(banner)) {
                requestState = "Cached"
            } else if (banner.isLoadingFlag()) {
                requestState = "Caching"
            } else if (banner.isBannerFailedFlag() && isActiveLoad) {
                requestState = "WaitingRequest"
            }
        }
        return requestState
    }

    /**
     * Loaded and not yet used: it is neither ready, showing nor ever shown.
     */
    private fun isCachedBanner(banner: BannerAd?): Boolean {
        return banner != null &&
                banner.isLoadedFlag() &&
                !banner.isReadyToSwap() &&
                !banner.isStartShowingFlag() &&
                !banner.wasShown
    }

    /**
     * Проверка, находится ли баннер в состоянии ожидания отображения
     */
    fun isBannerWaiting(banner: BannerAd?): Boolean {
        // Unlike isCachedBanner(), this also requires that the banner was never swapped and needs
        // no impression.
        return banner != null && banner.isLoadedFlag() &&
                !banner.isSwamped() &&
                !banner.isReadyToSwap() &&
                !banner.isStartShowingFlag() &&
                !banner.isNeedImpression()
    }

    /**
     * Passes everything to BannerAd and routes its load callbacks into this controller. The
     * controller tells the two banners apart only by reference.
     */
    private inner class FirstBanner(
        activity: Activity,
        adsTracker: FadsUserReportingCommonAPI?,
        revenueResolverUseCase: FAdsRevenueResolverUseCase,
        adImpressionUseCase: FAdsImpressionUseCase,
        bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: FAdsBannerListener,
        prepareParamsForEventUseCase: FAdsAdParamsProvider,
        ctrProtectionUseCase: JaldaVikProtectionManager,
        bannerClickUseCase: FAdsBannerClickHandlerUseCase,
        adParams: FAdsParams,
        featureFlagProvider: FeatureChecker,
        adUnitId: String?,
        adLoadFailureInfo: AdLoadFailureInfo
    ) :
        BannerAd(
            activity,
            adParams,
            adsTracker,
            revenueResolverUseCase,
            adImpressionUseCase,
            featureFlagProvider,
            bannerBackgroundTimeTrackingUseCase,
            bannerExpandedUseCase,
            prepareParamsForEventUseCase,
            ctrProtectionUseCase,
            adUnitId,
            adLoadFailureInfo,
            bannerClickUseCase
        ) {
        override fun onBannerLoadedCallback() {
            // The ready flag is cleared before onBannerExpired(), so swap logic that runs next
            // treats the banner as newly loaded.
            setReadyToSwap(false)
            onBannerExpired(this)
        }

        // A failed load schedules the restart and rotates the other banner's ad unit.
        override fun onBannerFailedCallback() {
            onBannerReady(this)
            onPrimaryTimerDone()
        }
    }

    /**
     * Same callback routing as FirstBanner. The two differ only as separate instances.
     */
    private inner class SecondBanner(
        activity: Activity,
        adsTracker: FadsUserReportingCommonAPI?,
        revenueResolverUseCase: FAdsRevenueResolverUseCase,
        adImpressionUseCase: FAdsImpressionUseCase,
        bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: FAdsBannerListener,
        prepareParamsForEventUseCase: FAdsAdParamsProvider,
        ctrProtectionUseCase: JaldaVikProtectionManager,
        bannerClickUseCase: FAdsBannerClickHandlerUseCase,
        adParams: FAdsParams,
        featureFlagProvider: FeatureChecker,
        adUnitId: String?,
        adLoadFailureInfo: AdLoadFailureInfo
    ) :
        BannerAd(
            activity,
            adParams,
            adsTracker,
            revenueResolverUseCase,
            adImpressionUseCase,
            featureFlagProvider,
            bannerBackgroundTimeTrackingUseCase,
            bannerExpandedUseCase,
            prepareParamsForEventUseCase,
            ctrProtectionUseCase,
            adUnitId,
            adLoadFailureInfo,
            bannerClickUseCase
        ) {
        override fun onBannerLoadedCallback() {
            // Same as FirstBanner: the ready flag is cleared, then the shared load handling runs.
            setReadyToSwap(false)
            onBannerExpired(this)
        }

        // A failed load schedules the restart and rotates the other banner's ad unit.
        override fun onBannerFailedCallback() {
            onBannerReady(this)
            onPrimaryTimerDone()
        }
    }

    /**
     * Called by the click blockers, which are set up in init. The blocked zone is sent as the
     * event value.
     */
    private fun onBannerTouchBlocked(blockedZone: String) {
        sendEvent("block_banner_touch", "block_banner_touch_side", blockedZone)
    }

    /**
     * The first access builds the AtomicLong from defaultRefreshTime().
     */
    fun getDynamicShowTime() = dynamicShowTimeLazy.value

    /**
     * Precache permission used under cascade floor, backed by pendingFlagLazy.
     */
    fun getPrecacheAllowed() = pendingFlagLazy.value

    /**
     * Restart permission used under cascade floor, backed by loadingFlagLazy.
     */
    fun getRestartAllowed() = loadingFlagLazy.value
}
