/*
 * Shows a single Banner in one FAdsCustomBannerViewGroup and reloads that same banner after each
 * show period. The banner is an anonymous Banner subclass whose onLoad and onFailed call back into
 * onLoadBanner and bannerLoadFailed. A successful load, with auto-refresh running, goes through
 * swapBanners, which shows it for getTimeToShow ms and then requests the next load. Loads are
 * gated by the shared flags isActiveLoad, pause, isRefresh and the single pending-retry flag, and
 * visibility changes turn refresh on or off.
 */
package com.almedex.applovinmax.banner.presentation

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.GenericCallback
import com.almedex.applovinmax.SystemDeviceManager
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.banner.domain.HeaderBiddingBanner
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Single-banner implementation of BannerAPI. Every query and setter goes straight to the one
 * banner.
 */
class FAdsPrecacheSingleBanner(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    fadsUserReportingAPI: FadsUserReportingCommonAPI?,
    private val fadsTaskExecutor: FadsTaskExecutor,
    fadsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : BannerAPI {

    private var activity: Activity? = activity
    /**
     * The click lambda only runs on a click, after construction has finished, so the banner it
     * uses has been initialised by then.
     */
    private var fAdsBannerClickZoneBlocker: FAdsBannerClickZoneBlocker? =
        FAdsBannerClickZoneBlocker(fAdsParams, featureFlagProvider) { blockedZone ->
            invokedBlockedZoneClickedEvent(
                "block_banner_touch",
                "block_banner_touch_side",
                blockedZone
            )
        }
    /**
     * Both of the banner's callbacks are routed into this class.
     */
    private val banner: Banner = object : Banner(
        activity,
        fAdsParams,
        fadsUserReportingAPI,
        fadsRevenueResolverUseCase,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsBannerExpandedUseCase,
        fAdsPrepareParamsForEventUseCase,
        fAdsJaldaVikProtectionUseCase,
        fAdsMibeFenWrapper
    ) {
        override fun onFailed() {
            bannerLoadFailed()
        }

        // readyToSwap is cleared so a freshly loaded banner is not seen as having finished
        // showing.
        override fun onLoad() {
            setReadyToSwap(false)
            onLoadBanner()
        }
    }.apply {
        // Uses the waterfall state value "manual_refresh".
        setSingleBannerView(false)
        setSequentialCachingDisabled()
        setWaterfallsStatesValue("manual_refresh")
    }

    private val fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase =
        fAdsBannerPrecacheTimeUseCase

    private var needOnScreen = false
    private var isRefresh = false
    private var isTimerRestartBannerStarted = false
    private var isActiveLoad = false
    private var pause = false

    private var fAdsBannerManualDelaysModel: FAdsBannerManualDelaysModel? = null

    /**
     * Runs after all property initialisers, so banner exists when placeBanner adds its view.
     */
    init {
        placeBanner(layout)
        fAdsBannerManualDelaysModel = fAdsParams.getFAdsBannerManualDelaysModel()
    }

    private fun addAllViews() {
        banner.view?.let {
            layout.addView(it)
        } ?: run {
            LogManager.writeLogs("[Precache single banner] error addAllView, reason: view null")
        }
    }

    /**
     * At most one retry timer is pending at a time, and it fires after the banner's own request
     * delay.
     */
    internal fun bannerLoadFailed() {
        if (isAllowLoadBanner(banner) && !isTimerRestartBannerStarted) {
            val delay = banner.readRequestDelay()
            LogManager.writeLogs("[Precache single banner] delay is: %s", delay)
            isTimerRestartBannerStarted = true
            this.fadsTaskExecutor.runOnUiThreadBanner({
                // Cleared before the check, because isAllowLoadBanner returns false while a retry
                // is pending.
                isTimerRestartBannerStarted = false
                if (isAllowLoadBanner(banner)) {
                    loadBannerWithAuction()
                } else {
                    LogManager.writeLogs(
                        "[Precache single banner] error restart banner load isAllowLoadBanner: %s",
                        false
                    )
                }
            }, delay)
        }
    }

    /**
     * Restarts the banner when it is not loading, the app is in the foreground and no retry is
     * pending. Unlike the two-banner version, the banner's loaded state is not checked.
     */
    private fun checkIfWfBannerPotentialStopped() {
        if (!banner.isBannerLoading && SystemDeviceManager.isAppInForegroundMode() && !isTimerRestartBannerStarted) {
            banner.isActive = true
            loadCurrentBannerAfterPause()
            LogManager.writeLogs("[Precache single banner] special case when WF banner is potential stopped")
        }
    }


    /**
     * True once the banner has finished its show period and is not showing.
     */
    private fun checkIsNeedRunColdLoadAfterShowing(): Boolean {
        return banner.isReadyToSwap && !banner.isBannerShowing
    }

    /**
     * True when loading is on and the banner is neither loading nor loaded.
     */
    private fun checkIsNeedRunColdLoadIfEmptyState(): Boolean {
        return isActiveLoad &&
                !banner.isBannerLoading &&
                !banner.isLoaded
    }

    /**
     * Auto-refresh counts as running only when refresh is enabled, the banner is VISIBLE, there is
     * no pause, and loading is active.
     */
    private fun checkIsRefresh(): Boolean {
        return isRefresh && banner.getVisibility() == View.VISIBLE && !pause && isActiveLoad
    }


    /**
     * A detached banner is re-added but kept GONE. The caller makes it visible if needOnScreen is
     * set.
     */
    private fun checkNeedAddViewWhenResettingLayout(currentBanner: Banner?) {
        currentBanner?.apply {
            if (parent == null) {
                layout.addView(view)
                setVisibility(View.GONE)
            }
        }
    }

    /**
     * Any child count other than one, including zero, clears the layout and re-adds the banner.
     */
    private fun checkNeedResettingLayout() {
        if (layout.childCount != 1) {
            LogManager.writeLogs(
                "banner layout's children count: Resetting layout...%s",
                layout.childCount
            )
            layout.removeAllViews()
            checkNeedAddViewWhenResettingLayout(banner)
            if (needOnScreen) {
                banner.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Runs forceCheckParams, then rebuilds the layout only when the banner's view has no parent.
     */
    private fun checkViews(currentBanner: Banner?) {
        banner.forceCheckParams()
        if (currentBanner?.parent == null) {
            layout.removeAllViews()
            currentBanner?.let {
                layout.addView(it.view)
            }
        }
    }

    /**
     * Unlike the two-banner gate, this one does not require the banner to be unloaded, so a loaded
     * banner that is not showing can still be reloaded.
     */
    private fun isAllowLoadBanner(banner: Banner?): Boolean {
        return banner != null &&
                SystemDeviceManager.isAppInForegroundMode() &&
                !pause &&
                banner.isActive &&
                !banner.isBannerLoading &&
                !isTimerRestartBannerStarted &&
                !banner.isBannerShowing
    }

    private fun isNotInPauseMode(): Boolean {
        return checkIsRefresh() && SystemDeviceManager.isAppInForegroundMode()
    }

    /**
     * Загрузка баннера: через аукцион header bidding, если он разрешён, иначе без него.
     * После аукциона загрузка выполняется только если она всё ещё разрешена.
     **/
    private fun loadBannerWithAuction() {
        LogManager.writeLogs("[Precache single banner] loadBannerWithAuction")
        banner.readFAdsParams()?.let { currentFAdsParams ->
            if (HeaderBiddingBanner.isAllowStartAuction(
                    currentFAdsParams.getBannerBidders()
                )
            ) {
                HeaderBiddingBanner.startAuction(activity, currentFAdsParams) { bModel, bParams ->
                    if (isActiveLoad) {
                        if (isAllowLoadBanner(banner)) {
                            banner.load(bModel, bParams)
                        } else {
                            printErrorState()
                        }
                    } else {
                        printErrorState()
                    }

                }
            } else {
                banner.load(null, null)
            }
        } ?: run {
            LogManager.writeLogs("[Precache single banner] error: banner is not exist")
        }
    }

    /**
     * Loads right away after a show period or when the layout is empty. Otherwise it waits
     * getTimeToShow for the cached network and then checks the gates again.
     */
    private fun loadCurrentBannerAfterPause() {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (checkIsNeedRunColdLoadAfterShowing() || checkIsNeedRunColdLoadIfEmptyState()) {
                LogManager.writeLogs("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                LogManager.writeLogs("[Precache single banner] try to load banner with auction with pause")
                fadsTaskExecutor.runOnUiThreadBanner({
                    if (isActiveLoad && isAllowLoadBanner(banner)) {
                        loadBannerWithAuction()
                    } else {
                        LogManager.writeLogs(
                            "[Precache single banner] loadCurrentBannerAfterPause state error after timer: %s",
                            printErrorState()
                        )
                    }
                }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(banner.getAdMaxNetworkInCachedCase()))
            }
        } else {
            LogManager.writeLogs("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            printErrorState()
        }
    }


    /**
     * A load result is acted on only while auto-refresh is running. Otherwise the loaded banner
     * waits until the next visibility change.
     */
    internal fun onLoadBanner() {
        if (isNotInPauseMode()) {
            checkNeedResettingLayout()
            swamBannerIfBothBannersAreReady()
        }
    }

    /**
     * The layout stays INVISIBLE until setVisibility is called. The view is added only when layout
     * params exist, and exceptions are logged.
     */
    private fun placeBanner(layout: FrameLayout) {
        layout.visibility = View.INVISIBLE
        try {
            layout.layoutParams?.let {
                addAllViews()
            } ?: run {
                LogManager.writeLogs("[Precache single banner] placeBanner error, getLayoutParams is empty")
            }
            LogManager.writeLogs(
                "placeBanner ok, first: %s %s ",
                banner.getLayoutParams()?.height,
                banner.getLayoutParams()?.width
            )
        } catch (e: Exception) {
            LogManager.writeLogs(
                "[Precache single banner] try to placeBanner error %s",
                e.localizedMessage
            )
        }
    }

    private fun printErrorState() {
        LogManager.writeLogs(
            "[Precache single banner] loadCurrentBannerAfterPause isActiveLoad %s",
            isActiveLoad
        )
        LogManager.writeLogs(
            "[Precache single banner] loadCurrentBannerAfterPause banner isActive %s",
            banner.isActive
        )
        LogManager.writeLogs(
            "[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading %s",
            banner.isBannerLoading
        )
        LogManager.writeLogs(
            "[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s",
            isTimerRestartBannerStarted
        )
        LogManager.writeLogs(
            "[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing %s",
            banner.isBannerShowing
        )
        LogManager.writeLogs(
            "[Precache single banner] loadCurrentBannerAfterPause banner isLoaded %s ",
            banner.isLoaded
        )
    }

    /**
     * The flag is stored even when nothing else happens. When refresh is on, the banner is marked
     * active and any stalled load is restarted.
     */
    private fun setAutoRefreshEnabled(isRefresh: Boolean) {
        if (isRefresh != this.isRefresh) {
            LogManager.writeLogs("[Precache single banner] auto refresh = %s", isRefresh)
            this.isRefresh = isRefresh
        }

        if (isActiveLoad || pause) {
            if (this.isRefresh) {
                LogManager.writeLogs(
                    "[Precache single banner] set auto refresh enabled. isRefresh: %s",
                    this.isRefresh
                )
                banner.isActive = true
                checkIfWfBannerPotentialStopped()
            }
        }
    }

    /**
     * With one banner there is nothing to pair, so any load while refresh is running and the
     * banner is active leads to swapBanners.
     */
    private fun swamBannerIfBothBannersAreReady() {
        if (isNotInPauseMode() && banner.isActive) {
            swapBanners()
        }
    }

    /**
     * Необходимо вызвать, чтобы остановить запросы на загрузку или просмотры рекламы,
     * которые находятся в работе и запланированы
     **/
    override fun destroy() {
        // Pending timers are cancelled before the banner is destroyed, so no queued load runs
        // afterwards.
        fadsTaskExecutor.removeMainThreadBanner()
        setActive(false)
        banner.isActive = false
        banner.destroy()
        fAdsBannerClickZoneBlocker?.onDestroy()
        fAdsBannerClickZoneBlocker = null
        layout.removeAllViews()
        activity = null
    }

    override fun disableBannerProtectionToAvoidMisClicks() {
        fAdsBannerClickZoneBlocker?.disableBannerProtectionToAvoidMisClicks(layout)
    }

    override fun enableBannerProtectionToAvoidMisClicks() {
        fAdsBannerClickZoneBlocker?.enableBannerProtectionToAvoidMisClicks(layout)
    }

    /**
     * Метод-геттер для получения текущего Activity, который используется в SDK
     **/
    override fun getCurrentActivity(): Activity? {
        return activity
    }

    /**
     * Метод-геттер для объекта {@link com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel}
     **/
    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? {
        return fAdsBannerManualDelaysModel
    }

    /**
     * Метод для логирования события по нажатию на заблокированную область
     **/
    override fun invokedBlockedZoneClickedEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        banner.invokedBlockedZoneClickedEvent(
            adValueEvent,
            keyOfBlockedZone,
            blockedZone
        )
    }

    /**
     * Метод для проверки, был ли изменен ad unit баннера
     **/
    override fun isBannerAdUnitChanged(newId: String?): Boolean {
        return banner.isBannerAdUnitChanged(newId)
    }

    /**
     * Метод для проверки, является ли баннер адаптивным
     **/
    override fun isBannerAdaptive(): Boolean {
        return banner.isEnabledAdaptiveBanner
    }

    /**
     * Метод для проверки, находится ли баннер на паузе
     **/
    override fun isBannerInPause(): Boolean {
        return pause
    }

    /**
     * Метод для проверки, находится ли баннер в данный момент на экране
     **/
    override fun isBannerShowing(): Boolean {
        return banner.isBannerShowing
    }

    /**
     * Метод для проверки, загружен ли баннер
     **/
    override fun isLoaded(): Boolean {
        return banner.isLoaded
    }

    /**
     * Метод для проверки, должен ли баннер быть на экране (видимость установлена в VISIBLE)
     **/
    override fun isNeedOnScreen(): Boolean {
        return needOnScreen
    }

    override fun isReadyToSwap(): Boolean {
        return banner.isReadyToSwap
    }

    /**
     * Метод для установки/сброса {@link com.almedex.applovinmax.GenericCallback} слушателя изменения состояния защиты баннера
     * @param isBlockerEnabled слушатель
     **/
    override fun listenerNeedChangeStateProtection(callback: GenericCallback<Boolean>?): Boolean {
        return banner.setListenerNeedChangeStateProtection(callback)
    }

    /**
     * Метод для установки слушателя сети, показавшей рекламу
     **/
    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        return banner.setListenerOnAdDisplayNetwork(callback)
    }

    /**
     * Метод для для загрузки баннера
     * Если у {@link Banner} в свойстве isActive установлено false, то баннер не загрузится
     **/
    override fun load() {
        loadCurrentBannerAfterPause()
    }

    /**
     * Метод для постановки баннера на паузу и его скрытия (если он был на экране)
     **/
    override fun onPause() {
        // Deactivating the banner stops loads. needOnScreen is kept, so onResume can show the
        // banner again.
        pause = true
        banner.isActive = false
        if (needOnScreen) {
            setVisibilityInternal(View.GONE)
        }
    }

    /**
     * Метод для снятия баннера с паузы и его показа (если он должен быть на экране)
     **/
    override fun onResume(isOnScreen: Boolean) {
        // The banner's active flag is set back to true through setVisibilityInternal and
        // setAutoRefreshEnabled, and only when the banner should be on screen.
        pause = false
        if (needOnScreen) {
            setVisibilityInternal(View.VISIBLE)
        }
    }

    /**
     * Метод для включения/выключения загрузки баннера
     * Если установлено false, значит кэш не будет обновлен
     **/
    override fun setActive(loadingEnabled: Boolean) {
        isActiveLoad = loadingEnabled
    }

    /**
     * Метод для установки кастомного тэга событий для проведения аналитики
     * @param tag кастомный тэг
     **/
    override fun setAnalyticsTag(tag: String?) {
        banner.setAnalyticsTag(tag)

    }

    /**
     * Метод для установки нового значения Activity
     **/
    override fun setCurrentActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Метод для установки кастомной паузы баннера
     * @param isPause true - баннер на паузе, false - нет
     **/
    override fun setCustomPause(isPause: Boolean) {
        pause = isPause
        LogManager.writeLogs("[Precache single banner] setCustomPause: %s", isPause)
    }

    /**
     * Метод для обновления конфигурационных параметров баннера
     * @param newFAdsParams новые параметры
     **/
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        banner.setFadsParamsUpdatedActiveBanner(newFAdsParams)
        LogManager.writeLogs("[Precache single banner] first setFadsParamsUpdated ok")
    }

    /**
     * Метод для установки слушателя событий баннера
     **/
    override fun setListener(adsApplovinMaxListener: FAdsApplovinMaxListener?) {
        banner.setListener(adsApplovinMaxListener)
    }

    /**
     * Метод для установки новой плейсмент/зоны для баннера
     * @param newPlacement новая плейсмент/зона
     **/
    override fun setPlacement(newPlacement: String?) {
        banner.setPlacement(newPlacement)
    }

    /**
     * Метод для присвоения одной из 3 констант в качестве значения в FrameLayout.visibility
     **/
    override fun setVisibility(visibility: Int) {
        needOnScreen = visibility == View.VISIBLE
        setVisibilityInternal(visibility)
    }

    /**
     * Метод для установки видимости layout и баннера и включения/выключения автообновления
     * */
    override fun setVisibilityInternal(visibility: Int) {
        // Taken before the change, and used only to decide whether to log. Unlike the two-banner
        // version, visibility is applied without checking for a blocked UID.
        val isChanged = visibility != banner.getVisibility()
        layout.setVisibility(visibility)
        banner.setVisibility(visibility)
        banner.checkAndSetAutoRefresh()
        if (visibility != View.VISIBLE) {
            setAutoRefreshEnabled(false)
            if (isChanged) {
                LogManager.writeLogs(
                    "[Precache single banner] hide with uuid = %s",
                    banner.getUID()
                )
            }
        } else {
            setAutoRefreshEnabled(true)
            if (isChanged) {
                LogManager.writeLogs(
                    "[Precache single banner] show with uuid = %s",
                    banner.getUID()
                )
            }
        }

    }


    /**
     * Shows the loaded banner for one period. It is marked not loaded and not ready, attached if
     * needed, made visible and flagged as showing. After getTimeToShow ms it becomes ready and a
     * new load starts if the gates pass, and that load leads back here through onLoadBanner.
     */
    override fun swapBanners() {
        LogManager.writeLogs("[Precache single banner] swapBanners")
        if (!banner.isBannerShowing && banner.isLoaded) {
            banner.isLoaded = false
            banner.setReadyToSwap(false)
            LogManager.writeLogs("[Precache single banner] banner swap")
            checkViews(banner)
            if (banner.getVisibility() != View.VISIBLE) {
                banner.setVisibility(View.VISIBLE)
            }
            banner.startShowing(true)
            this.fadsTaskExecutor.runOnUiThreadBanner({
                banner.startShowing(false)
                banner.setReadyToSwap(true)
                if (isActiveLoad && isAllowLoadBanner(banner)) {
                    loadBannerWithAuction()
                }
            }, fAdsBannerPrecacheTimeUseCase.getTimeToShow(banner.getAdMaxNetworkInCachedCase()))
            // Called after the timer is scheduled, so the banner counts as swamped while it shows.
            banner.onBannerSwamped()
        }
    }

}


/**
 * Holds the same waterfall state text that the banner is configured with.
 */
private const val WATERFALL_STATE = "manual_refresh"
