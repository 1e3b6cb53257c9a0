/*
 * Drives a single banner inside a fixed container through a hand-driven load, show and reload
 * cycle. The inner ControlledBannerAd is built with auto refresh and sequential caching off, and
 * its load and failure hooks call back into the controller. A successful load goes through
 * reloadIfActive and swapIfActive to resume, which attaches the view, opens a show window and
 * schedules the next auction after getTimeToShow. A failure goes through startPrecacheTimer, which
 * retries after the banner's refresh timeout. Loads are gated by isBannerLoadable (foreground, no
 * custom pause, active idle banner, no pending retry, no open show window) and on most paths also
 * by isActiveLoad, while prepare tears everything down.
 */
package pelroren

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import bannerusecase.BannerExpandedUseCase
import bannerusecase.BannerPrecacheTimeUseCase
import bannerusecase.BannerSegmentation
import com.almedex.applovinmax.AdsParams
import com.almedex.applovinmax.AppForegroundChecker
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.RevenuePaidEventUseCase
import com.almedex.applovinmax.SingleArgCallback
import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import controller.BannerController
import featureflag.FeatureFlagProvider
import logging.Logger
import model.AdInfoListener
import precachetime.PrecacheTimeManipulator
import segmentation.SegmentationWfUseCase
import usecase.BackgroundTimeTrackingUseCase
import usecase.CustomAdImpressionUseCase
import usecase.PrepareParamsForEventUseCase

class PrecacheBannerController(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    fAdsParams: AdsParams,
    precacheTimeManipulator: PrecacheTimeManipulator?,
    taskExecutor: ThreadScheduler,
    fAdsRevenuePaidEventUseCase: RevenuePaidEventUseCase,
    fAdsCustomAdImpressionUseCase: CustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCase: SegmentationWfUseCase,
    fAdsBannerPrecacheTimeUseCase: BannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: BannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
) : BannerController {
    /**
     * Nullable because prepare clears it. attachActivity can set it again, and
     * loadBannerWithAuction passes it unchanged to segment resolution.
     */
    private var activity: Activity?

    /**
     * Рекламный контейнер, в который производится замена вида
     */
    private val bannerLayout: FAdsCustomBannerViewGroup

    /**
     * Данные для загрузки баннера
     */
    private val adParams: AdsParams

    /**
     * Текущий баннер
     */
    private var currentBanner: BannerAd
    /**
     * Created in init with a callback that reports blocked touch zones through logEvent. prepare
     * sets it to null, after which pause and destroy do nothing.
     */
    private var blockedZoneHandler: BlockedZoneHandler? = null
    /**
     * Supplies getTimeToShow, which is used both as the delay before a load after pause and as the
     * length of the show window in resume.
     */
    private var precacheTimeUseCase: BannerPrecacheTimeUseCase
    private val taskExecutor: ThreadScheduler
    /**
     * True while a failure retry from startPrecacheTimer is pending. isBannerLoadable returns
     * false while it is set, so it blocks every other load until the retry runs.
     */
    private var isPrecacheTimerStarted = false

    /**
     * Флаг отображения баннера
     */
    private var isVisible = false

    /**
     * Флаг включения авто-обновления баннера
     */
    private var isAutoRefreshEnabled = false

    /**
     * Флаг активной загрузки
     */
    private var isActiveLoad = false

    /**
     * Флаг ручной паузы
     */
    private var isCustomPaused = false
    /**
     * Read once in init from the params' getInterstitialListener and exposed unchanged through
     * adInfo.
     */
    private var adInfoListener: AdInfoListener?

    init {
        this.activity = activity
        this.bannerLayout = layout
        this.adParams = fAdsParams
        this.taskExecutor = taskExecutor
        blockedZoneHandler = BlockedZoneHandler(fAdsParams, featureFlagProvider) { blockedZone ->
            logEvent(
                "block_banner_touch",
                "block_banner_touch_side",
                blockedZone
            )
        }
        // Must be assigned before placeBanner runs, because placeBanner reads this banner's view.
        // Passing this lets the banner's load and failure hooks reach the controller's private
        // methods.
        currentBanner = ControlledBannerAd(
            activity,
            precacheTimeManipulator,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            this,
            fAdsParams
        )
        // The controller schedules every follow-up load itself, through startPrecacheTimer, resume
        // and loadCurrentBannerAfterPause.
        currentBanner.setAutoRefresh(false)
        currentBanner.disableSequentialCaching()
        currentBanner.setWaterfallKey("manual_refresh")
        precacheTimeUseCase = fAdsBannerPrecacheTimeUseCase
        // Leaves the container INVISIBLE until setIndex applies a visibility.
        placeBanner(layout)
        adInfoListener = fAdsParams.getInterstitialListener()
    }

    private fun startPrecacheTimer() {
        // Only one retry may be pending. A banner that is loading, inside a show window, inactive,
        // custom paused or in the background gets no retry.
        if (!isBannerLoadable(currentBanner) || isPrecacheTimerStarted) {
            return
        }
        // The retry delay comes from the banner itself, unlike the show delay, which comes from
        // precacheTimeUseCase.
        val delay = currentBanner.getRefreshTimeout()
        Logger.writeLog("[Precache single banner] delay is: %s", delay)
        isPrecacheTimerStarted = true
        taskExecutor.runOnBannerThreadDelayed({
            // Cleared before the check below because isBannerLoadable returns false while this
            // flag is true. Without this, the check would always reject the retry.
            isPrecacheTimerStarted = false
            if (isBannerLoadable(currentBanner)) {
                loadBannerWithAuction()
            } else {
                Logger.writeLog(
                    "[Precache single banner] error restart banner load isAllowLoadBanner: %s",
                    false
                )
            }
        }, delay)
    }

    /**
     * Перезапускает загрузку, если баннер водопада мог остановиться
     */
    private fun checkSpecialWfCase() {
        // Restarts loading only when nothing is in flight: the banner is not loading, the app is
        // in the foreground and no retry is pending. setActive(true) comes first because
        // isBannerLoadable requires an active banner.
        if (!currentBanner.isBannerLoading()
            && AppForegroundChecker.isAppInForeground()
            && !isPrecacheTimerStarted
        ) {
            currentBanner.setActive(true)
            loadCurrentBannerAfterPause()
            Logger.writeLog("[Precache single banner] special case when WF banner is potential stopped")
        }
    }

    /**
     * return false если нет текущего баннера на показе
     */
    private fun isBannerShowing(): Boolean {
        // True once a shown ad's show window has ended. resume sets startShowing and clears
        // readyToSwap, and its timer reverses both. onLoadedSideEffects also clears readyToSwap
        // for a fresh ad.
        return (currentBanner.isReadyToSwap()
                && ! currentBanner.isStartShowing())
    }

    /**
     * Флаг, активны ли новые запросы к баннеру
     */
    private fun isBannerActiveLoading(): Boolean {
        // True when loading is allowed and the banner is idle, neither loading nor holding a
        // loaded ad.
        return (isActiveLoad && ! currentBanner.isBannerLoading()
                && ! currentBanner.isLoaded())
    }

    /**
     * return если в активном состоянии установлен auto refresh
     */
    private fun isAutoRefreshAllowed(): Boolean {
        // Requires the banner's own visibility state to be VISIBLE, which setIndex sets. A custom
        // pause or a cleared isActiveLoad stops auto refresh even while it is enabled.
        return (isAutoRefreshEnabled && currentBanner.getVisibilityState() == View.VISIBLE
                && ! isCustomPaused && isActiveLoad)
    }

    /**
     * Метод пересоздает содержимое контейнера, если в нем не один дочерний вью
     */
    private fun resetLayout() {
        // The banner view is expected to be the only child. Zero children or several children
        // trigger a rebuild.
        if (bannerLayout.childCount != 1) {
            Logger.writeLog(
                "banner layout's children count: Resetting layout...%s",
                bannerLayout.childCount
            )
            // удаляем все вью баннерного контейнера
            bannerLayout.removeAllViews()

            // устанавливаем вью баннера и восстанавливаем видимость
            addBannerView(currentBanner)
            // addBannerView adds the view only when it has no parent and leaves it GONE. The
            // visibility recorded by setTimeout is restored here.
            if (isVisible) {
                currentBanner.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Флаг на возможность загрузки, когда активен авторефреш и приложение на переднем плане
     */
    private fun canLoadAfterPause(): Boolean {
        // Adds foreground state to the auto refresh conditions. Both reloadIfActive and
        // swapIfActive check it.
        return (isAutoRefreshAllowed() && AppForegroundChecker.isAppInForeground())
    }

    private fun loadBannerWithAuction() {
        Logger.writeLog("[Precache single banner] loadBannerWithAuction")
        // With null params nothing can be requested, so the call ends with a log.
        val adParams = currentBanner.getParams()
        if (adParams != null) {
            // With segmentation, the show happens in resolveSegment's callback. That callback
            // re-checks isActiveLoad and isBannerLoadable at that point and logs the state instead
            // of showing if either fails.
            if (BannerSegmentation.shouldSegment(adParams.getBannerSegments())) {
                BannerSegmentation.resolveSegment(activity, adParams) { segmentName, segmentValue ->
                    if (isActiveLoad && isBannerLoadable(currentBanner)) {
                        currentBanner.show(segmentName, segmentValue)
                    } else {
                        logBannerState()
                    }
                }
            } else {
                // Without segmentation, the show starts immediately with no segment name or value.
                currentBanner.show(null, null)
            }
        } else {
            Logger.writeLog("[Precache single banner] error: banner is not exist")
        }
    }

    private fun loadCurrentBannerAfterPause() {
        // Both gates must pass. Otherwise only the state is logged and nothing is scheduled.
        if (isActiveLoad && isBannerLoadable(currentBanner)) {
            Logger.writeLog("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            // In this branch the banner is not loading, not inside a show window and isActiveLoad
            // is set. So the delayed path is taken only when the banner holds a loaded ad with
            // readyToSwap false; an idle banner, or one with readyToSwap true, loads at once.
            if (!isBannerShowing() && !isBannerActiveLoading()) {
                Logger.writeLog("[Precache single banner] try to load banner with auction with pause")
                taskExecutor.runOnBannerThreadDelayed({
                    // Re-checked because flags and foreground state can change during the
                    // getTimeToShow wait.
                    if ( isActiveLoad && isBannerLoadable( currentBanner ) ) {
                        loadBannerWithAuction()
                    } else {
                        Logger.writeLog(
                            "[Precache single banner] loadCurrentBannerAfterPause state error after timer: %s",
                            logBannerState()
                        )
                    }
                },
                    precacheTimeUseCase.getTimeToShow( currentBanner.getNetworkCustom( ) ) )
            } else {
                Logger.writeLog("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            }
        } else {
            Logger.writeLog("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            logBannerState()
        }
    }

    /**
     * Метод, проверяющий состояние баннера перед свапом.
     */
    private fun reloadIfActive() {
        // Reached from onLoadedSideEffects. resetLayout runs first so the container holds exactly
        // the banner view before resume replaces it.
        if (canLoadAfterPause()) {
            resetLayout()
            swapIfActive()
        }
    }

    /**
     * Writes each flag that gates a load, to show why a load was skipped.
     */
    private fun logBannerState(): Unit = Logger.run {
        writeLog("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad %s", isActiveLoad)
        writeLog("[Precache single banner] loadCurrentBannerAfterPause banner isActive %s", currentBanner.isActive())
        writeLog("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading %s", currentBanner.isBannerLoading())
        writeLog("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s", isPrecacheTimerStarted)
        writeLog("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing %s", currentBanner.isStartShowing())
        writeLog("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded %s ", currentBanner.isLoaded())
    }

    /**
     * Метод, вызов которого знаменует возобновление автоматического свапа баннеров.
     */
    private fun swapIfActive() {
        // Checks canLoadAfterPause again and skips the swap for an inactive banner.
        if (canLoadAfterPause()) {
            if (!currentBanner.isActive()) return
            resume()
        }
    }

    /**
     * Метод, который подготавливает контейнер для работы
     *
     * @param layout - контейнер
     */
    private fun placeBanner(layout: FrameLayout) {
        // Hidden until setIndex runs. The view is added only when the container already has layout
        // params, and any exception is logged so that construction continues.
        layout.visibility = View.INVISIBLE
        try {
            layout.layoutParams?.let {
                addMaxAdView()
            } ?: Logger.writeLog("[Precache single banner] placeBanner error, getLayoutParams is empty")
            Logger.writeLog(
                "placeBanner ok, first: %s %s ",
                currentBanner.getLayoutParams()?.height, currentBanner.getLayoutParams()?.width
            )
        } catch (e: Exception) {
            Logger.writeLog("[Precache single banner] try to placeBanner error %s", e.localizedMessage)
        }
    }

    /**
     * Метод вставки вью в рекламный контейнер
     */
    private fun addBannerView(banner: BannerAd?) {
        banner?.let {
            // A view that already has a parent is left alone. A newly added view starts GONE.
            if (it.getParentView() == null) {
                bannerLayout.addView(it.getAdView())
                it.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Метод заменяет вью в рекламном контейнере
     */
    private fun replaceBannerView(banner: BannerAd?) {
        // Params are reloaded on every call, even when the view is already attached and nothing
        // else changes.
        currentBanner.reloadParams()
        // The view is swapped in only if it is detached. A null banner also passes this check and
        // just empties the container.
        if (banner?.getParentView() == null) {
            bannerLayout.removeAllViews()
            banner?.let {
                bannerLayout.addView(it.getAdView())
            }
        }
    }

    /**
     * Метод окончательной проверки возможности загрузки баннера
     */
    private fun isBannerLoadable(banner: BannerAd?): Boolean {
        // All seven conditions must hold: a non-null banner, app in the foreground, no custom
        // pause, banner active, not loading, no pending retry timer and no open show window.
        return if (banner != null && AppForegroundChecker.isAppInForeground() &&
                  ! isCustomPaused && banner.isActive() && ! banner.isBannerLoading() &&
                  ! isPrecacheTimerStarted && ! banner.isStartShowing()
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Метод смены значения авто-обновления баннера
     * @param isRefresh - значение для параметра авто-обновления
     */
    private fun updateAutoRefresh(isRefresh: Boolean) {
        // The flag is written only when the value differs. The reactivation below still runs on
        // every call while auto refresh is on.
        if (isRefresh != isAutoRefreshEnabled) {
            Logger.writeLog("[Precache single banner] auto refresh = %s", isRefresh)
            isAutoRefreshEnabled = isRefresh
        }
        // While a custom pause is set, this path only reactivates the banner, because
        // isBannerLoadable later fails and just the state is logged.
        if (isActiveLoad || isCustomPaused) {
            if (isAutoRefreshEnabled) {
                Logger.writeLog(
                    "[Precache single banner] set auto refresh enabled. isRefresh: %s",
                    isRefresh
                )
                currentBanner.setActive(true)
                checkSpecialWfCase()
            }
        }
    }

    /**
     * Add max ad view to our view container
     */
    private fun addMaxAdView() {
        // A null view is logged and nothing is added.
        currentBanner.getAdView()?.let {
            bannerLayout.addView(it)
        } ?: Logger.writeLog("[Precache single banner] error addAllView, reason: view null")
    }

    override fun resolveString(callback: SingleArgCallback<String>?): String {
        // Forwards the callback to the banner and returns the banner's string.
        return currentBanner.setListenerOnAdDisplayNetwork(callback)
    }

    /**
     * Метод завершения работы баннера
     */
    override fun prepare() {
        // Pending banner-thread tasks are removed before the banner is destroyed. isActiveLoad is
        // also cleared, which stops the resume and after-pause load paths.
        taskExecutor.removeBannerCallbacks()
        setMuted(false)
        currentBanner.setActive(false)
        currentBanner.destroy()
        if (blockedZoneHandler != null) {
            blockedZoneHandler!!.clearViews()
        }
        blockedZoneHandler = null
        bannerLayout.removeAllViews()
        activity = null
    }

    /**
     * Метод скрытия баннера в зависимости от параметра
     *
     * @param visibility - параметр видимости баннера
     */
    override fun setIndex(visibility: Int) {
        // Compared before the banner's visibility is set, so it tells whether this call changes
        // it. It affects only logging.
        val needUpdate = visibility != currentBanner.getVisibilityState()
        // The container and the banner both get the same visibility.
        bannerLayout.visibility = visibility
        with(currentBanner) {
            setVisibility(visibility)
            checkAutoRefresh()
        }
        // Any visibility other than VISIBLE disables auto refresh. VISIBLE enables it and may
        // restart loading through checkSpecialWfCase.
        if (visibility != View.VISIBLE) {
            updateAutoRefresh(false)
            if (needUpdate) {
                Logger.writeLog("[Precache single banner] hide with uuid = %s", currentBanner.getUid())
            }
        } else {
            updateAutoRefresh(true)
            if (needUpdate) {
                Logger.writeLog(
                    "[Precache single banner] show with uuid = %s",
                    currentBanner.getUid()
                )
            }
        }
    }

    /**
     * Метод устанавливает активность для дальнейшей загрузки и показа баннеров
     */
    override fun attachActivity(activity: Activity) {
        // Replaces the activity, including after prepare has cleared it.
        this.activity = activity
    }

    /**
     * Метод, который устанавливает listener на баннер
     *
     * @param listener - коллбек, который будет принимать события по типу MAX
     */
    override fun setApplovinListener(listener: FAdsApplovinMaxListener?) {
        // Passes the listener straight to the banner.
        currentBanner.setListener2(listener)
    }

    /**
     * Метод для плейсмента, на который производится запрос
     *
     * @param placement - плейсмент
     */
    override fun setAdUnitId(placement: String?) {
        // Passes the placement to the banner's setPlacement.
        currentBanner.setPlacement(placement)
    }

    override fun logEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        // Forwards the event to the banner. The BlockedZoneHandler callback set in init also goes
        // through here.
        currentBanner.sendSdkData(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * Устанавливает флаг активной загрузки
     *
     * @param isMuted - значение флага активной загрузки
     */
    override fun setMuted(isMuted: Boolean) {
        // The only setter of isActiveLoad besides prepare. false stops every load path that checks
        // the flag.
        this.isActiveLoad = isMuted
    }

    /**
     * @return current activity
     */
    override fun getActivity(): Activity? = activity

    /**
     * Method on which banner's visibility is set
     *
     * @param visibility - desired visibility index
     * (0 - VISIBLE, 4 - INVISIBLE, 8 - GONE)
     */
    override fun setTimeout(visibility: Int) {
        // The only place isVisible is recorded. setIndex alone, as used by load2 and setVisible,
        // leaves it unchanged, so the requested visibility can be restored later.
        isVisible = visibility == View.VISIBLE
        setIndex(visibility)
    }

    override fun setPlacement(placement: String?) {
        // Passes the placement to the banner's setTag.
        currentBanner.setTag(placement)
    }

    /**
     * Sets the custom pause flag
     *
     * @param enable - flag of custom pause
     */
    override fun setAutoLoad(enable: Boolean) {
        // Only records the flag. Unlike load2, it neither deactivates the banner nor hides it.
        this.isCustomPaused = enable
        Logger.writeLog("[Precache single banner] setCustomPause: %s", enable)
    }

    /**
     * Забираем флаг со стороны адаптера
     *
     * @param listener
     */
    override fun evaluateFlag(listener: SingleArgCallback<Boolean>?): Boolean {
        // Hands the callback to the banner and returns its result.
        return currentBanner.setSwapCallback(listener)
    }

    /**
     * Returns whether the banner is loaded
     */
    override fun isLoading(): Boolean = currentBanner.isLoaded()

    override fun hasPlacement(placement: String?): Boolean {
        // Returns the banner's isDifferentAdUnit result for the placement.
        return currentBanner.isDifferentAdUnit(placement)
    }

    override fun setVisible(visible: Boolean) {
        // Lifts the custom pause. When setTimeout last recorded VISIBLE, it applies VISIBLE again,
        // which re-enables auto refresh and can restart loading.
        isCustomPaused = false
        if (isVisible) {
            setIndex(View.VISIBLE)
        }
    }

    override fun destroy() {
        // Does nothing once prepare has nulled the handler.
        blockedZoneHandler?.updateLayout(bannerLayout)
    }

    /**
     * Reports the custom pause flag.
     */
    override val isReady: Boolean
        get() = isCustomPaused

    /**
     * Метод выключения режима автоматической загрузки, постановки на паузу
     */
    override fun load2() {
        // Pauses but keeps the recorded visibility. The banner is deactivated and hidden with
        // GONE, while isVisible stays true so that setVisible can show it again.
        this.isCustomPaused = true
        currentBanner.setActive(false)
        if (isVisible) {
            setIndex(View.GONE)
        }
    }

    override fun pause() {
        // Does nothing once prepare has nulled the handler.
        blockedZoneHandler?.attachToLayout(bannerLayout)
    }

    override fun resume() {
        Logger.writeLog("[Precache single banner] swapBanners")
        with(currentBanner) {
            // A swap happens only for a loaded ad outside a show window. Otherwise the call does
            // nothing.
            if (!isStartShowing() && isLoaded()) {
                // Clearing loaded and readyToSwap keeps the same ad from being swapped twice and
                // keeps isBannerShowing false during the window.
                setLoaded(false)
                setReadyToSwap(false)
                Logger.writeLog("[Precache single banner] banner swap")
                // отображаем баннер
                replaceBannerView(currentBanner)
                // если баннер был скрыт, то делаем его видимым
                if (getVisibilityState() != View.VISIBLE) {
                    setVisibility(View.VISIBLE)
                }

                // While startShowing is set, isBannerLoadable fails and loads are blocked for the
                // getTimeToShow window. The task below closes the window and, if allowed, starts
                // the next auction.
                setStartShowing(true)
                taskExecutor.runOnBannerThreadDelayed({
                    currentBanner.setStartShowing(false)
                    currentBanner.setReadyToSwap(true)
                    if (isActiveLoad && isBannerLoadable(currentBanner)) {
                        loadBannerWithAuction()
                    }
                }, precacheTimeUseCase.getTimeToShow(currentBanner.getNetworkCustom()))
                currentBanner.markSwamped()
            }
        }
    }

    /**
     * Returns the listener read in init.
     */
    override val adInfo: AdInfoListener? get() = adInfoListener

    /**
     * Reports the visibility last recorded by setTimeout.
     */
    override val isLoaded: Boolean
        get() = isVisible

    override fun clear() {
        // Starts the after-pause load path with its gates and possible delay.
        loadCurrentBannerAfterPause()
    }

    /**
     * Reports whether the banner is inside a show window.
     */
    override val isClicked: Boolean
        get() = currentBanner.isStartShowing()

    override val hasRewarded: Boolean get() = currentBanner.isAdaptiveEnabled()

    /**
     * Reports the banner's readyToSwap flag, which the timer in resume sets when a show window
     * ends.
     */
    override val isEnabled: Boolean
        get() = currentBanner.isReadyToSwap()

    /**
     * Banner subclass that routes its load outcome to the owning controller. Failures start the
     * retry timer, and successes try to swap the new ad in.
     */
    internal class ControlledBannerAd(
        activity: Activity?,
        precacheTimeManipulator: PrecacheTimeManipulator?,
        fAdsRevenuePaidEventUseCase: RevenuePaidEventUseCase,
        fAdsCustomAdImpressionUseCase: CustomAdImpressionUseCase,
        fAdsFeatureFlagProvider: FeatureFlagProvider,
        fAdsSegmentationWfUseCase: SegmentationWfUseCase,
        fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase: BannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        private val owner: PrecacheBannerController,
        fAdsParams: AdsParams
    )
        : BannerAd(
            activity,
            fAdsParams,
            precacheTimeManipulator,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            fAdsFeatureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
        ) {
        public override fun onFailureSideEffects() {
            // startPrecacheTimer returns early if a retry is already pending or the banner cannot
            // load.
            owner.startPrecacheTimer()
        }

        public override fun onLoadedSideEffects() {
            // Cleared before reloadIfActive so the fresh ad counts as not yet shown. If no swap
            // happens now, loadCurrentBannerAfterPause later takes its delayed path for this ad.
            setReadyToSwap(false)
            owner.reloadIfActive()
        }
    }
}
