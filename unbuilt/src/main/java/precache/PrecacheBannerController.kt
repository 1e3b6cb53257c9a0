/*
 * Runs two CachedBannerAd instances that load in parallel and take turns in one container: one is
 * shown as currentBanner while the other loads in the background, and resume swaps them once the
 * shown one has served its display time and the other is loaded. Each banner's load hooks call
 * back into the controller: a failure goes to scheduleRestart, which retries after the banner's
 * refresh timeout, and a success goes to refreshIfReady, which may trigger a swap. The flags
 * activeLoad, customPaused, autoRefresh, bannerVisible and precacheTimerStarted are shared gates
 * checked throughout. Delayed work is posted to taskExecutor's banner thread, and prepare removes
 * those callbacks before destroying both banners.
 */
package precache

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import banner.BannerExpandedUseCase
import banner.BannerPrecacheTimeUseCase
import banner.isSegmentationRequired
import banner.requestSegmentation
import com.almedex.applovinmax.AppForegroundChecker
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenuePaidEventUseCase
import com.almedex.applovinmax.SingleArgCallback
import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import controller.BannerController
import feature.FeatureFlagProvider
import logger.FAdsLogger
import model.AdDisplayInfo
import segmentation.SegmentationWfUseCase
import tracking.AdEventTracker
import usecase.BackgroundTimeTrackingUseCase
import usecase.CustomAdImpressionUseCase
import usecase.PrepareParamsForEventUseCase

/**
 *
 * Контроллер для загрузки баннеров с ротацией в очереди/ 2 баннера загружаются параллельно
 *
 **/

internal class PrecacheBannerController(
    activity: Activity,
    private val bannerContainer: FAdsCustomBannerViewGroup,
    private val bannerParams: FAdsParams,
    eventTracker: AdEventTracker?,
    private val taskExecutor: ThreadScheduler,
    fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
    fAdsCustomAdImpressionUseCase: CustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCase: SegmentationWfUseCase,
    fAdsBannerPrecacheTimeUseCase: BannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: BannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
) : BannerController {

    /**
     * Master gate for loading: isBannerReady callers, canLoadCurrent and shouldRefresh all require
     * it. setMuted is its only writer, so prepare, which calls setMuted(false), turns loading off.
     */
    private var activeLoad: Boolean = false
    /**
     * Last visibility requested through setTimeout. resetLayout uses it to restore the current
     * banner's visibility after rebuilding the container, and setVisible and load2 use it to
     * decide whether to call setIndex.
     */
    private var bannerVisible = false
    /**
     * Written only by the private setAutoRefresh, which setIndex drives from visibility: true for
     * VISIBLE, false otherwise. shouldRefresh requires it, so swaps stop while the banner is
     * hidden.
     */
    private var autoRefresh: Boolean = false

    /* Флаг указывает, запущен ли таймер повторной загрузки баннера */
    private var precacheTimerStarted: Boolean = false
    /**
     * Pause set from outside by setAutoLoad and load2 and cleared by setVisible. It blocks
     * isBannerReady and shouldRefresh, and isReady reports it.
     */
    private var customPaused: Boolean = false

    /**
     * Created in init with a callback that reports the blocked side through logEvent. pause
     * attaches it to the container, destroy updates it with the container, and prepare clears its
     * views and drops it.
     */
    private var bannerTracker: BannerTouchBlocker? = null

    //Основной баннер
    private var primaryBanner: CachedBannerAd? = null

    //Запасной баннер
    private var secondaryBanner: CachedBannerAd? = null

    // Баннер, который сейчас отображается
    private lateinit var currentBanner: CachedBannerAd

    /**
     * Nullable so that prepare can release it. attachActivity replaces it, and
     * loadBannerWithAuction passes it to requestSegmentation.
     */
    private var activity: Activity? = null
    /**
     * Supplies the two delays used in rotation, both keyed by the current banner's
     * getNetworkCustom: getTimeForRequest before a hidden banner reloads, and getTimeToShow for
     * how long a newly shown banner stays before it may be swapped.
     */
    private var precacheTimeUseCase: BannerPrecacheTimeUseCase

    /**
     * Taken once in init from bannerParams.getInterstitialListener and only handed back by
     * getAdInfo.
     */
    private var adDisplayInfo: AdDisplayInfo?

    private var initialLoad = true

    /**
     * True once the shown banner has served its display time (isReadyToSwap) and
     * getIsBannerShowing is false. In that case loadAfterPause loads the other banner at once
     * instead of after a pause.
     */
    private val isCurrentReadyToShow: Boolean
        get() = currentBanner.isReadyToSwap && !currentBanner.getIsBannerShowing()

    /**
     * True when loading is enabled and the current banner is neither loading nor loaded. Together
     * with isCurrentReadyToShow it lets loadAfterPause skip the delay.
     */
    private val canLoadCurrent: Boolean
        get() = activeLoad && !currentBanner.getIsBannerLoading() && !currentBanner.isLoaded

    /**
     * Order matters: both banners must exist before currentBanner is set to primaryBanner, and
     * currentBanner must be set before placeBanner, because addMaxAdView reads its view.
     */
    init {
        this.activity = activity
        bannerTracker = BannerTouchBlocker(bannerParams, featureFlagProvider) {
            logEvent("block_banner_touch", "block_banner_touch_side", it)
        }

        // Both banners override the load hooks the same way. A failed load schedules a retry for
        // that banner, and a successful load clears isReadyToSwap and calls refreshIfReady, which
        // may swap that banner in.
        primaryBanner = object : CachedBannerAd(
            activity,
            bannerParams,
            eventTracker,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase
        ) {
            override fun onFailureSideEffects() {
                scheduleRestart(this)
            }

            override fun onLoadedSideEffects() {
                isReadyToSwap = false
                refreshIfReady(this)
            }
        }
        // Same hooks as primaryBanner. The two instances differ only in which one is current at a
        // given moment.
        secondaryBanner = object : CachedBannerAd(
            activity,
            bannerParams,
            eventTracker,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase
        ) {
            override fun onFailureSideEffects() {
                scheduleRestart(this)
            }

            override fun onLoadedSideEffects() {
                isReadyToSwap = false
                refreshIfReady(this)
            }
        }

        // Отключаем автоматическое обновление для обоих баннеров
        primaryBanner?.setAutoRefresh(false)
        // Automatic refresh and sequential caching are turned off on each banner because this
        // controller times the loads and swaps itself. Both banners share the same waterfall key.
        primaryBanner?.disableSequentialCaching()
        primaryBanner?.setWaterfallKey("double_views")

        secondaryBanner?.setAutoRefresh(false)
        secondaryBanner?.disableSequentialCaching()
        secondaryBanner?.setWaterfallKey("double_views")

        // primaryBanner was assigned just above, so the assertion holds. prepare later nulls the
        // two nullable fields, but currentBanner keeps pointing at whichever instance was current.
        currentBanner = primaryBanner!!

        precacheTimeUseCase = fAdsBannerPrecacheTimeUseCase

        // добавляем layout
        placeBanner(bannerContainer)

        adDisplayInfo = bannerParams.getInterstitialListener()
    }


    /**
     * Hides the container, then adds the current banner's view, which is the primary at this
     * point, but only if the container already has layout params. The secondary's view is attached
     * later by resetLayout or replaceBannerView. Any exception is logged and not rethrown, so
     * construction carries on.
     */
    private fun placeBanner(adContainer: FrameLayout) {
        adContainer.visibility = View.INVISIBLE
        try {
            if (adContainer.layoutParams != null) {
                addMaxAdView()
            } else {
                FAdsLogger.instance.writeLog("[Precache banner] placeBanner error, getLayoutParams is empty")
            }
            val firstLayoutParams = primaryBanner?.layoutParams
            FAdsLogger.instance.writeLog(
                "placeBanner ok, first: %s %s ",
                firstLayoutParams?.height,
                firstLayoutParams?.width
            )
            val secondLayoutParams = secondaryBanner?.layoutParams
            FAdsLogger.instance.writeLog(
                "placeBanner ok, first: %s %s ",
                secondLayoutParams?.height,
                secondLayoutParams?.width
            )
        } catch (error: Exception) {
            FAdsLogger.instance.writeLog("[Precache banner] try to placeBanner error %s", error.localizedMessage)
        }
    }

    /**
     * Retries a failed banner after its own getRefreshTimeout. Only one restart timer can be
     * pending: precacheTimerStarted is set before posting and cleared when the timer fires.
     */
    private fun scheduleRestart(banner: CachedBannerAd) {
        if (isBannerReady(banner) && !precacheTimerStarted) {
            val delay: Long = banner.getRefreshTimeout()
            FAdsLogger.instance.writeLog("[Precache banner] delay is: %s", delay)
            precacheTimerStarted = true
            taskExecutor.runOnBannerThreadDelayed({
                // The flag is cleared before the check below because isBannerReady refuses while
                // precacheTimerStarted is true. Without clearing it first, the retry would never
                // run.
                precacheTimerStarted = false
                if (isBannerReady(banner)) {
                    loadBannerWithAuction(banner)
                } else {
                    FAdsLogger.instance.writeLog(
                        "[Precache banner] error restart banner load isAllowLoadBanner: %s",
                        false
                    )
                }
            }, delay)
        }
    }

    /**
     * Restarts a banner that is neither loaded nor being refilled, but only if the current banner
     * is not loading and no restart timer is pending. bannerNumber is used for the log only: 1 is
     * primary, 2 is secondary, 0 is neither.
     */
    private fun checkSpecialCase(banner: CachedBannerAd?) {
        if (!currentBanner.getIsBannerLoading()) {
            if (banner != null && !banner.isLoaded && AppForegroundChecker.isAppInForeground() && !precacheTimerStarted) {
                // isActive is forced on because isBannerReady inside loadAfterPause rejects
                // inactive banners, for example after load2 has cleared the flag.
                banner.isActive = true
                loadAfterPause(banner)
                val bannerNumber: Int = if (banner == primaryBanner) {
                    1
                } else if (banner == secondaryBanner) {
                    2
                } else {
                    0
                }
                FAdsLogger.instance.writeLog("[Precache banner] special case when WF banner is potential stopped, banner is: %s ", bannerNumber)
            }
        }
    }

    /**
     * Attaches a banner's view only if it has no parent, so a repeated call adds nothing. The view
     * is left GONE, and resetLayout makes it visible when needed.
     */
    private fun addBannerView(banner: CachedBannerAd?) {
        if (banner != null) {
            if (banner.getParentView() == null) {
                bannerContainer.addView(banner.getAdView())
                banner.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Starts the display timer for a banner that is loaded but not yet counted as shown: it is not
     * ready to swap, not showing and not marked swamped. Because scheduleLoadTimer calls
     * markSwamped, a second call for the same banner does nothing while isSwamped stays true.
     */
    private fun scheduleDelayedClose(banner: CachedBannerAd) {
        if (!banner.isReadyToSwap && banner.isLoaded && !banner.getIsBannerShowing() && !banner.isSwamped) {
            scheduleLoadTimer(banner)
        }
    }

    /**
     * Besides storing the flag, it restarts the rotation when refresh is on. For whichever banner
     * is current: if the other banner is already loaded, it swaps through resume (only when
     * loading is enabled and not paused). Otherwise it starts the current banner's display timer,
     * then loads the other banner if the current one is loaded and idle. Failing that, it falls
     * back to checkSpecialCase.
     */
    private fun setAutoRefresh(autoRefresh: Boolean) {
        if (autoRefresh != this.autoRefresh) {
            FAdsLogger.instance.writeLog("[Precache banner] auto refresh = %s", autoRefresh)
            this.autoRefresh = autoRefresh
        }

        // customPaused also passes this gate, so the display timer can still start while paused.
        // Loads and resume are still blocked by it further down.
        if (activeLoad || customPaused) {
            if (this.autoRefresh) {
                FAdsLogger.instance.writeLog("[Precache banner] set auto refresh enabled. isRefresh = %s", autoRefresh)
                if (currentBanner == secondaryBanner) {
                    secondaryBanner?.isActive = true

                    if (primaryBanner?.isLoaded == true) {
                        if (activeLoad && !customPaused) resume()
                    } else {
                        scheduleDelayedClose(currentBanner)
                        if(!currentBanner.getIsBannerLoading()) {
                            if (secondaryBanner?.isLoaded == true) {
                                primaryBanner?.isActive = true
                                loadAfterPause(primaryBanner)
                                return
                            }
                        }

                        // Chooses which banner to restart. For example, if the current banner is
                        // the secondary and its childCount is 0, the secondary itself is
                        // restarted; otherwise the primary is.
                        checkSpecialCase(
                            if (secondaryBanner?.childCount == 0) {
                                secondaryBanner
                            } else {
                                primaryBanner
                            }
                        )
                    }
                } else if (currentBanner == primaryBanner) {
                    primaryBanner?.isActive = true

                    if (secondaryBanner?.isLoaded == true) {
                        if (activeLoad && !customPaused) resume()
                    } else {
                        scheduleDelayedClose(currentBanner)
                        if(!currentBanner.getIsBannerLoading()) {
                            if (primaryBanner?.isLoaded == true) {
                                secondaryBanner?.isActive = true
                                loadAfterPause(secondaryBanner)
                                return
                            }
                        }

                        // Mirror of the branch above, with the roles of the two banners exchanged.
                        checkSpecialCase(
                            if (primaryBanner?.childCount == 0) {
                                primaryBanner
                            } else {
                                secondaryBanner
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Decides whether a banner may start a new load. It must exist, the app must be in the
     * foreground, there must be no caller pause and no pending restart timer, and the banner must
     * be active and idle: not loading, not showing and not already loaded. For example, a loaded
     * banner waiting to be swapped in returns false, so it is not reloaded before it is shown.
     */
    private fun isBannerReady(banner: CachedBannerAd?): Boolean {
        return banner != null
                && AppForegroundChecker.isAppInForeground()
                && !customPaused
                && banner.isActive
                && !banner.getIsBannerLoading()
                && !precacheTimerStarted
                && !banner.getIsBannerShowing()
                && !banner.isLoaded
    }

    /**
     * When the params require segmentation the request is asynchronous, so the gates are checked
     * again in the callback, since state may have changed meanwhile. The waterfall name and
     * segment data are then passed to show. Without segmentation, show gets nulls.
     */
    private fun loadBannerWithAuction(banner: CachedBannerAd?) {
        val params = banner?.getParams()
        if (banner != null && params != null) {
            if (isSegmentationRequired(params.getBannerSegments())) {
                requestSegmentation(activity, params) { waterfallName, segmentData ->
                    if (activeLoad && isBannerReady(banner)) {
                        banner.show(waterfallName, segmentData)
                    } else {
                        logBannerState(banner)
                    }
                }
            } else {
                banner.show(null, null)
            }
        } else {
            FAdsLogger.instance.writeLog("[Precache banner] error: banner is not exist")
        }
    }

    /**
     * Загружает и показывает баннер после указанной паузы.
     *
     * @param banner Компонент баннера, назначенный для загрузки.
     */
    private fun loadAfterPause(banner: CachedBannerAd?) {
        if (activeLoad && isBannerReady(banner)) {
            FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")

            // Loads at once when the shown banner has finished its display time or itself still
            // needs loading. Otherwise it waits getTimeForRequest for the current banner's network
            // and checks the gates again, since pause, visibility or loading may change during the
            // wait.
            if (isCurrentReadyToShow || canLoadCurrent) {
                FAdsLogger.instance.writeLog("[Precache banner] try to load banner with auction")
                loadBannerWithAuction(banner)
            } else if (banner != null) {
                FAdsLogger.instance.writeLog("[Precache banner] try to load banner with auction with pause")
                taskExecutor.runOnBannerThreadDelayed({
                    if (activeLoad && isBannerReady(banner)) {
                        loadBannerWithAuction(banner)
                    } else {
                        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause state error after timer: %s", logBannerState(banner))
                    }
                }, precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkCustom()))
            }
        } else {
            FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause state error: ")
            if (banner != null) {
                logBannerState(banner)
            }
        }
    }

    /**
     * Called from each banner's successful load. When refresh is allowed, it first makes sure the
     * container holds a single child, then lets handleSwapState decide whether to swap.
     */
    private fun refreshIfReady(banner: CachedBannerAd) {
        if(isRefreshAllowed()) {
            resetLayout()
            handleSwapState(banner)
        }
    }

    /**
     * Заменяет текущее отображение layout, если текущий view не содержит только одного ребенка,
     * чтобы обеспечить корректное отображение одного баннера в любое время.
     */
    private fun resetLayout() {
        // For example, with 0 children or 2 (both banners attached), the container is emptied and
        // only currentBanner is re-added. With exactly 1 child nothing changes, whichever banner
        // that child belongs to.
        if (bannerContainer.childCount != 1) {
            FAdsLogger.instance.writeLog("[Precache banner] banner layout's children count: Resetting layout...%s",bannerContainer.childCount)
            bannerContainer.removeAllViews()
            addBannerView(currentBanner)
            if (bannerVisible) {
                currentBanner.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Logs each flag that isBannerReady and loadAfterPause depend on, to show why a load was
     * refused.
     */
    private fun logBannerState(banner: CachedBannerAd) {
        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause isActiveLoad %s ", activeLoad)
        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause banner isActive %s ", banner.isActive)
        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause getIsBannerLoading %s ", banner.getIsBannerLoading())
        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s ", precacheTimerStarted)
        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause getIsBannerShowing %s ", banner.getIsBannerShowing())
        FAdsLogger.instance.writeLog("[Precache banner] loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoaded)
    }

    /**
     * Combines shouldRefresh with the foreground check. It gates the layout reset and the swap
     * decision that follow each successful load.
     */
    private fun isRefreshAllowed(): Boolean {
        return shouldRefresh() && AppForegroundChecker.isAppInForeground()
    }

    /**
     * Starts a display period: the banner is marked swamped, set to start showing and made not
     * ready to swap. After getTimeToShow (read from the current banner when the timer is posted),
     * it becomes ready to swap, stops showing, and resume is called if refresh is still wanted,
     * which swaps if the other banner has loaded by then.
     */
    private fun scheduleLoadTimer(banner: CachedBannerAd) {
        banner.markSwamped()
        banner.isReadyToSwap = false
        banner.setStartShowing(true)
        taskExecutor.runOnBannerThreadDelayed({
            banner.isReadyToSwap = true
            banner.setStartShowing(false)
            if(shouldRefresh()) {
                resume()
            }
        }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkCustom()))
    }

    /**
     * All four must hold: refresh enabled by visibility, current banner VISIBLE, no caller pause,
     * and loading enabled. The foreground check is added separately by isRefreshAllowed.
     */
    private fun shouldRefresh(): Boolean {
        return autoRefresh && currentBanner.visibilityState == View.VISIBLE && !customPaused && activeLoad
    }

    /**
     * banner is the one that just loaded. A swap happens when it is not the current banner and
     * either the current one has served its display time or this is the first load; that swap
     * clears initialLoad. For example, at start the current banner is the primary, and if the
     * secondary loads first, resume swaps to it even though the primary was never shown. If the
     * current banner itself loads first while it is active, resume is called and, with no loaded
     * partner, starts its display timer.
     */
    private fun handleSwapState(banner: CachedBannerAd) {
        if(isRefreshAllowed()) {
            if ((currentBanner.isReadyToSwap || initialLoad) && banner != currentBanner) {
                initialLoad = false
                resume()
            } else if (!currentBanner.isReadyToSwap && initialLoad && currentBanner.isActive) {
                resume()
            }
        }
    }

    /**
     * The parameter shadows the field, and the field already holds the newly assigned current
     * banner, whose params are reloaded. If the new view has no parent, the container is cleared
     * and that view added, which removes the old banner's view. If the view is already attached,
     * nothing moves.
     */
    private fun replaceBannerView(currentBanner: CachedBannerAd?) {
        this.currentBanner.reloadParams()
        if(currentBanner?.getParentView() == null) {
            bannerContainer.removeAllViews()
            if(currentBanner != null) {
                bannerContainer.addView(currentBanner.getAdView())
            }
        }
    }

    /**
     * добавляет view в контейнер
     */
    private fun addMaxAdView() {
        val view = currentBanner.getAdView()
        if (view != null) {
            bannerContainer.addView(view)
        } else {
            FAdsLogger.instance.writeLog("[Precache banner] error addAllView, reason: view null")
        }
    }

    /**
     * Registers the callback on both banners, the non-current one first, and returns what the
     * current banner's setLabelCallback returns. Whichever banner is swapped in later therefore
     * already has the callback.
     */
    override fun resolveString(callback: SingleArgCallback<String?>?): String {
        if (currentBanner == primaryBanner) {
            secondaryBanner?.setLabelCallback(callback)
        } else {
            primaryBanner?.setLabelCallback(callback)
        }

        return currentBanner.setLabelCallback(callback)
    }

    /**
     * Order: pending banner-thread callbacks are removed before anything is destroyed. Then
     * loading is disabled through setMuted(false), both banners are deactivated and destroyed, the
     * tracker is cleared and dropped, the container is emptied, and the banners and activity are
     * released.
     */
    override fun prepare() {
        taskExecutor.removeBannerCallbacks()

        setMuted(false)

        primaryBanner?.isActive = false
        primaryBanner?.destroy()

        secondaryBanner?.isActive = false
        secondaryBanner?.destroy()

        bannerTracker?.clearViews()
        bannerTracker = null

        bannerContainer.removeAllViews()

        primaryBanner = null
        secondaryBanner = null
        activity = null
    }

    /**
     * Applies a visibility to the container and the current banner, then maps it to auto refresh.
     * VISIBLE turns refresh on, which may start a swap or a load through setAutoRefresh; any other
     * value turns it off. visibilityChanged is read before the change, so it compares against the
     * old state.
     */
    override fun setIndex(visibility: Int) {
        val visibilityChanged = visibility != currentBanner.visibilityState
        bannerContainer.visibility = visibility

        //Устанавливаем видимость текущего баннера
        currentBanner.setVisibility(visibility)
        currentBanner.checkAutoRefresh()

        if (visibility != View.VISIBLE) {
            setAutoRefresh(false)
            //Логируем, если видимость действительно изменилась
            if (visibilityChanged) {
                FAdsLogger.instance.writeLog("[Precache banner] banner hide with uuid = %s ", currentBanner.getUid())
            }
        } else {
            setAutoRefresh(true)
            if (visibilityChanged) {
                FAdsLogger.instance.writeLog("[Precache banner] banner hide with uuid = %s ", currentBanner.getUid())
            }
        }
    }

    override fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * The listener, ad unit and tag are each pushed to both banners alike, so swapping does not
     * change them.
     */
    override fun setApplovinListener(listener: FAdsApplovinMaxListener?) {
        primaryBanner?.setListener2(listener)
        secondaryBanner?.setListener2(listener)
    }

    override fun setAdUnitId(adUnitId: String?) {
        primaryBanner?.setPlacement(adUnitId)
        secondaryBanner?.setPlacement(adUnitId)
    }

    /**
     * Forwards to the current banner only. The touch blocker's callback from init arrives here, so
     * the event is reported under whichever banner is shown at that moment.
     */
    override fun logEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        currentBanner.sendSdkData(
            adValueEvent,
            keyOfBlockedZone,
            blockedZone
        )
    }

    /**
     * The argument becomes activeLoad: true enables loading, and false, as prepare passes,
     * disables it.
     */
    override fun setMuted(muted: Boolean) {
       activeLoad = muted
    }

    override fun getActivity(): Activity? = activity
    /**
     * Records whether visibility is VISIBLE, then applies it. setIndex alone does not change
     * bannerVisible, so when load2 hides the banner the flag stays true and setVisible can show it
     * again.
     */
    override fun setTimeout(visibility: Int) {
        this.bannerVisible = visibility == View.VISIBLE
        setIndex(visibility)
    }

    override fun setPlacement(placement: String?) {
        primaryBanner?.setTag(placement)
        secondaryBanner?.setTag(placement)
    }

    /**
     * Устанавливает паузу для автоматической загрузки рекламы.
     *
     * @param pause `true`, если нужно приостановить загрузку, иначе `false`.
     */
    override fun setAutoLoad(pause: Boolean) {
        customPaused = pause
        FAdsLogger.instance.writeLog("[Precache banner] setCustomPause: %s", pause)
    }

    /**
     * Same pattern as resolveString, for the swap callback: the non-current banner is registered
     * first, and the current banner's result is returned.
     */
    override fun evaluateFlag(autoRefreshCallback: SingleArgCallback<Boolean?>?): Boolean {
        if (currentBanner == primaryBanner) {
            secondaryBanner?.setSwapCallback(autoRefreshCallback)
        } else {
            primaryBanner?.setSwapCallback(autoRefreshCallback)
        }

        return currentBanner.setSwapCallback(autoRefreshCallback)
    }

    /**
     * Both delegate to the current banner: isLoading returns its isLoaded, and hasPlacement
     * returns its isDifferentAdUnit result.
     */
    override fun isLoading(): Boolean = currentBanner.isLoaded
    override fun hasPlacement(placement: String?): Boolean = currentBanner.isDifferentAdUnit(placement)

    /**
     * Lifts the caller pause and, if the last setTimeout asked for VISIBLE, reapplies VISIBLE.
     * This turns refresh back on and may restart the rotation.
     */
    override fun setVisible(timeout: Boolean) {
        customPaused = false
        if (bannerVisible) {
            setIndex(View.VISIBLE)
        }
    }

    /**
     * Only passes the container to the touch blocker; the banners are torn down in prepare.
     */
    override fun destroy() {
        bannerTracker?.updateLayout(bannerContainer)
    }

    /**
     * Указывает, стоят ли баннеры на паузе.
     *
     * @return `true`, если баннеры на паузе, иначе `false`.
     */
    override fun isReady(): Boolean {
        return customPaused
    }

    /**
     * Pauses rotation. It sets the caller pause, deactivates both banners so that isBannerReady
     * refuses them, and hides the current banner if it was visible, leaving bannerVisible
     * unchanged. setAutoRefresh and checkSpecialCase set isActive back to true.
     */
    override fun load2() {
        customPaused = true
        primaryBanner?.isActive = false
        secondaryBanner?.isActive = false

        if(bannerVisible) {
            setIndex(View.GONE)
        }
    }

    override fun pause() {
        bannerTracker?.attachToLayout(bannerContainer)
    }

    /**
     * The first two branches mirror each other. If the current banner is not showing and the other
     * one is loaded, the outgoing banner is marked not loaded, both lose isReadyToSwap, and the
     * other becomes current with its view replacing the old one. The outgoing banner is reloaded
     * after getTimeForRequest, and the new one gets a getTimeToShow display window, after which
     * resume runs again if refresh is still wanted. The third branch handles a loaded current
     * banner with no loaded partner.
     */
    override fun resume() {
        FAdsLogger.instance.writeLog("[Precache banner] swapBanners")

        if (!currentBanner.getIsBannerShowing() && currentBanner == primaryBanner && secondaryBanner != null && secondaryBanner!!.isLoaded) {

            // setLoaded(false) lets isBannerReady accept the outgoing primary, so the delayed
            // reload below can pass its gate.
            primaryBanner?.setLoaded(false)
            primaryBanner?.isReadyToSwap = false

            secondaryBanner?.isReadyToSwap = false

            FAdsLogger.instance.writeLog("[Precache banner] banner swap first uuid = %s to banner second uuid = %s ", primaryBanner?.getUid(), secondaryBanner?.getUid())
            if (secondaryBanner != null) {
                currentBanner = secondaryBanner!!
            }

            replaceBannerView(secondaryBanner)

            // The delay is read after currentBanner has changed, so it uses the incoming banner's
            // network.
            taskExecutor.runOnBannerThreadDelayed({
                if (activeLoad && isBannerReady(primaryBanner)) {
                    loadBannerWithAuction(primaryBanner)
                }
            }, precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkCustom()))

            // добавим задержку показа
            secondaryBanner?.setVisibility(View.VISIBLE)
            // The new banner stays not ready to swap until this timer sets isReadyToSwap. Until
            // then, handleSwapState will not swap it out unless initialLoad is still true.
            currentBanner.setStartShowing(true)
            taskExecutor.runOnBannerThreadDelayed({
                currentBanner.setStartShowing(false)
                currentBanner.isReadyToSwap = true

                if(shouldRefresh()) {
                    resume()
                }
            }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkCustom()))
            // markSwamped keeps the third branch of resume and scheduleDelayedClose from starting
            // a second display timer for this banner.
            currentBanner.markSwamped()
        } else if (!currentBanner.getIsBannerShowing() && currentBanner == secondaryBanner && primaryBanner != null && primaryBanner!!.isLoaded) {

            secondaryBanner?.setLoaded(false)
            secondaryBanner?.isReadyToSwap = false

            primaryBanner?.isReadyToSwap = false

            // Логируем информацию о переключении
            FAdsLogger.instance.writeLog("[Precache banner] banner swap first uuid = %s to banner second uuid = %s ", primaryBanner?.getUid(), secondaryBanner?.getUid())

            // Переключаем текущий баннер на primaryBanner
            if (primaryBanner != null) {
                currentBanner = primaryBanner!!
            }

            replaceBannerView(primaryBanner)
            primaryBanner?.setVisibility(View.VISIBLE)

            // Устанавливаем задержку на загрузку нового баннера
            taskExecutor.runOnBannerThreadDelayed({
                if (activeLoad && isBannerReady(secondaryBanner)) {
                    loadBannerWithAuction(secondaryBanner)
                }
            }, precacheTimeUseCase.getTimeForRequest(currentBanner.getNetworkCustom()))


            currentBanner.setStartShowing(true)
            taskExecutor.runOnBannerThreadDelayed({
                currentBanner.setStartShowing(false)
                currentBanner.isReadyToSwap = true

                if(shouldRefresh()) {
                    resume()
                }
            }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkCustom()))

            currentBanner.markSwamped()
        } else if (!currentBanner.getIsBannerShowing() && !currentBanner.isSwamped && currentBanner.isLoaded) {
            scheduleLoadTimer(currentBanner)
            loadAfterPause(if(currentBanner == primaryBanner) secondaryBanner else primaryBanner)
        }
    }

    override fun getAdInfo(): AdDisplayInfo? = adDisplayInfo

    /**
     * These getters only read state. isLoaded reports the last setTimeout visibility, isClicked
     * the current banner's showing flag, hasRewarded its adaptive flag, and isEnabled its
     * isReadyToSwap.
     */
    override fun isLoaded(): Boolean = bannerVisible
    /**
     * Tries to reload the current banner through the usual gates. The attempt is refused while
     * that banner is loaded, loading or showing.
     */
    override fun clear() {
        loadAfterPause(currentBanner)
    }

    override fun isClicked(): Boolean = currentBanner.getIsBannerShowing()
    override fun hasRewarded(): Boolean = currentBanner.isAdaptiveEnabled()

    override fun isEnabled(): Boolean = currentBanner.isReadyToSwap

}
