package precache

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import banner.AmazonAuction
import banner.BannerExpandedUseCase
import banner.BannerPrecacheTimeUseCase
import com.lanbezo.applovinmax.AdsParams
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.LifecycleHelper
import com.lanbezo.applovinmax.MathUtils
import com.lanbezo.applovinmax.RevenueResolverUseCase
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.TimeUtils
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import controller.BannerController
import failure.AdLoadFailureInfo
import feature.FeatureFlag
import feature.FeatureFlagProvider
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import logging.AdsLogger
import model.BannerConfig
import model.ShowTimeBounds
import protection.BannerCTRProtectionUseCase
import tracking.AdsTracker
import usecase.AdImpressionUseCase
import usecase.AdUnitRotationResolver
import usecase.BackgroundTimeTrackingUseCase
import usecase.BannerViewClickHandlerUseCase
import usecase.PrepareParamsForEventUseCase

class DoubleBannerController(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val adParams: AdsParams,
    adsTracker: AdsTracker,
    private val taskExecutor: TaskScheduler,
    revenueResolverUseCase: RevenueResolverUseCase,
    adImpressionUseCase: AdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    bannerPrecacheUseCase: BannerPrecacheTimeUseCase,
    bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    bannerExpandedUseCase: BannerExpandedUseCase,
    prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
    ctrProtectionUseCase: BannerCTRProtectionUseCase,
    val adUnitId: String?,
    val adLoadFailureInfo: AdLoadFailureInfo,
    bannerClickUseCase: BannerViewClickHandlerUseCase
) : BannerController {
    private var activity: Activity? = activity
    private val featureFlagProvider: FeatureFlagProvider = featureFlagProvider
    private var isCustomPaused = false
    private var precacheTimeUseCase: BannerPrecacheTimeUseCase = bannerPrecacheUseCase
    private var currentBanner: PrecacheBanner
    private var primaryBanner: PrecacheBanner? = null
    private var secondaryBanner: PrecacheBanner? = null
    private var listener: CascadeListener? = null
    private var isFirstLoad = true
    private var bannerType: String? = null
    private var isAutoRefresh = false
    private var isActiveLoad = false
    private var isBannerVisible = false
    /**
     * Starts at defaultRefreshTime() on first access and is changed by updateDynamicShowTime() and
     * getDynamicShowDelay().
     */
    private val dynamicShowTimeLazy = lazy { AtomicLong(defaultRefreshTime()) }
    /**
     * Backs getRestartAllowed(). It starts false, so under cascade floor restarts are skipped
     * until setRestartAllowed(true).
     */
    private val loadingFlagLazy = lazy { AtomicBoolean() }
    /**
     * Backs getPrecacheAllowed(). It starts false, so under cascade floor precache loads are
     * skipped until setPrecacheAllowed(true).
     */
    private val pendingFlagLazy = lazy { AtomicBoolean() }
    /**
     * Counts load failures of either banner. It grows even while rotation is off, so the index
     * used once rotation is on includes earlier failures.
     */
    private val adUnitRotationCount = AtomicInteger(0)
    private var adParamsTypeHolder: BannerConfig? = null
    private var isTimerRestartStarted = false
    private var bannerFactoryHandler: TouchBlocker? = null

    constructor(
        activity: Activity,
        layout: FAdsCustomBannerViewGroup,
        adParams: AdsParams,
        adsTracker: AdsTracker,
        taskExecutor: TaskScheduler,
        revenueResolverUseCase: RevenueResolverUseCase,
        adImpressionUseCase: AdImpressionUseCase,
        featureFlagProvider: FeatureFlagProvider,
        bannerPrecacheUseCase: BannerPrecacheTimeUseCase,
        bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: BannerExpandedUseCase,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        ctrProtectionUseCase: BannerCTRProtectionUseCase,
        adLoadFailureInfo: AdLoadFailureInfo,
        bannerClickUseCase: BannerViewClickHandlerUseCase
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

    init {
        bannerFactoryHandler = TouchBlocker(adParams, featureFlagProvider) { blockedZone ->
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
        // Both banners have their own refresh and precache turned off; this controller drives all
        // timing.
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

        // primaryBanner was just assigned, so it is non-null here. currentBanner must be set
        // before placeBanner(), which adds currentBanner's view.
        currentBanner = primaryBanner!!

        placeBanner()

        // getBannerConfig() returns this value read at construction, while rotateAdUnit() reads
        // adParams.getBannerConfig() on each call.
        adParamsTypeHolder = adParams.getBannerConfig()
    }

    /**
     * Both banners get the listener, the non-current one first. Only the current banner's result
     * is returned.
     */
    override fun setListenerOnAdDisplay(listener: ValueAction?): Boolean {
        if (currentBanner == primaryBanner) {
            secondaryBanner?.setListenerOnAdDisplay(listener)
        } else {
            primaryBanner?.setListenerOnAdDisplay(listener)
        }
        return currentBanner.setListenerOnAdDisplay(listener)
    }

    override fun setExtensionValue(extensionValue: String?) {
        primaryBanner?.setExtensionValue(extensionValue)
        secondaryBanner?.setExtensionValue(extensionValue)
    }

    override fun addBannersIntoView() {
        placeBannerLayout(layout)
        AdsLogger.writer.write("[Precache banner] addBannersIntoView.")
    }

    override fun setCurrentListenerOnAdDisplayNetwork(listener: ValueAction?): String {
        return currentBanner.setListenerOnAdDisplayNetwork(listener)
    }

    /**
     * Swaps only when the current banner is not showing and the other one is loaded. After a swap
     * two timers start: after the precache delay the banner just hidden is reloaded. After the
     * show delay the new current banner becomes replaceable and may swap back.
     */
    override fun swapBanners() {
        AdsLogger.writer.write("[Precache banner] swapBanners")

        when {
            !currentBanner.getIsBannerShowing() && currentBanner == primaryBanner && secondaryBanner?.isLoaded() == true -> {
                primaryBanner?.setSelected(false)
                primaryBanner?.setReplaceable(false)
                secondaryBanner?.setReplaceable(false)
                AdsLogger.writer.write(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    primaryBanner?.getUuid(),
                    secondaryBanner?.getUuid()
                )

                // currentBanner switches before swapLayoutViews(), so prepareForSwap() and both
                // delays below act on the newly current banner.
                secondaryBanner?.let { currentBanner = it }
                swapLayoutViews(secondaryBanner)

                taskExecutor.postToMainDelayed({
                        onSwapTimerFirst()
                    },
                    getPrecacheDelay(currentBanner.getPlacementType())
                )

                secondaryBanner?.setViewVisibility(View.VISIBLE)
                currentBanner.setInShowTime(true)
                taskExecutor.postToMainDelayed({
                        onSwapBannerDoneSecond()
                    }, getDynamicShowDelay(currentBanner.getPlacementType()))

                currentBanner.display()
                return
            }

            !currentBanner.getIsBannerShowing() && currentBanner == secondaryBanner && primaryBanner?.isLoaded() == true -> {
                secondaryBanner?.setSelected(false)
                secondaryBanner?.setReplaceable(false)
                primaryBanner?.setReplaceable(false)
                AdsLogger.writer.write(
                    "[Precache banner] banner swap first uuid = %s to banner second uuid = %s ",
                    primaryBanner?.getUuid(),
                    secondaryBanner?.getUuid()
                )

                primaryBanner?.let { currentBanner = it }
                swapLayoutViews(primaryBanner)

                primaryBanner?.setViewVisibility(View.VISIBLE)
                taskExecutor.postToMainDelayed({
                        onSwapTimerSecond()
                    },
                    getPrecacheDelay(currentBanner.getPlacementType())
                )

                currentBanner.setInShowTime(true)
                taskExecutor.postToMainDelayed({ onSwapBannerDoneSecond() }, getDynamicShowDelay(currentBanner.getPlacementType()))

                currentBanner.display()
                return
            }

            // The current banner is busy, locked or not loaded, so nothing swaps and only its
            // state is logged.
            currentBanner.getIsBannerShowing() || currentBanner.isDisplayLocked() || !currentBanner.isLoaded() -> {
                logBannerState(currentBanner)
            }

            else -> {
                // The current banner is loaded and idle but the other is not loaded. The current
                // one is displayed again and the other is loaded, after the precache delay when
                // needed.
                startBannerLoad(currentBanner)
                loadCurrentBannerAfterPause(getNextBanner())
            }
        }

        // Each swap attempt while the current banner is shown lengthens the dynamic show time by
        // one step; onBannerShown() shortens it.
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_DYN_SHOW_TIME) && currentBanner.isShown()) {
            updateDynamicShowTime(true)
        }
    }

    /**
     * The scheduler is quit before the banners are released and nulled. currentBanner keeps its
     * reference afterwards, while primaryBanner and secondaryBanner become null, so later calls
     * through them are skipped.
     */
    override fun destroy() {
        taskExecutor.quit()

        setActiveLoad(false)

        primaryBanner?.let {
            it.setActive(false)
            it.release()
        }
        secondaryBanner?.let {
            it.setActive(false)
            it.release()
        }

        bannerFactoryHandler?.release()
        bannerFactoryHandler = null
        layout.removeAllViews()
        primaryBanner = null
        secondaryBanner = null
        activity = null
    }

    override fun getBannerConfig(): BannerConfig? {
        return adParamsTypeHolder
    }

    override fun setCurrentListenerOnAdDisplay(listener: ValueAction?): Boolean {
        return currentBanner.setListenerOnAdDisplay(listener)
    }

    override fun loadAfterPause() {
        loadCurrentBannerAfterPause(currentBanner)
    }

    override fun resetBanners() {
        primaryBanner?.reset()
        secondaryBanner?.reset()
    }

    /**
     * Without cascade floor the state is always "double_views". With it, an Amazon setup gives
     * "Amazon". Otherwise bannerType "top" with primary displayed and secondary cached gives
     * "top:DisplayedCached"; a null bannerType appends "null".
     */
    override fun getRequestState(): String {
        var requestStateStr = "double_views"
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            val sb = StringBuilder()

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
        return currentBanner.isLoaded()
    }

    override fun isBannerShowing(): Boolean {
        return currentBanner.getIsBannerShowing()
    }

    override fun removeBannerViews() {
        layout.removeAllViews()
    }

    override fun isCustomPause(): Boolean {
        return isCustomPaused
    }

    /**
     * isBannerVisible is left unchanged so onResume() can restore visibility. Under cascade floor
     * visibility is kept, but both banners still become inactive.
     */
    override fun onPause() {
        isCustomPaused = true
        primaryBanner?.setActive(false)
        secondaryBanner?.setActive(false)
        if (!featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            if(isBannerVisible){
                applyVisibility(View.GONE)
            }
        }
        else{
            AdsLogger.writer.write("[Precache banner] disabled onPause in case cascade floor.")
        }
    }

    override fun isAdAvailable(): Boolean {
        return currentBanner.isAdAvailable()
    }

    fun setBannerType(type: String) {
        bannerType = type
    }

    fun setCascadeListener(listener: CascadeListener) {
        this.listener = listener
    }

    fun setPrecacheAllowed(allowed: Boolean) {
        getPrecacheAllowed().set(allowed)
    }

    override fun isShown(): Boolean {
        return currentBanner.isShown()
    }

    override fun attachTouchBlocker() {
        bannerFactoryHandler?.attach(layout)
    }

    override fun getBannerAdUnit(): String {
        return adUnitId ?: ""
    }

    override fun detachTouchBlocker() {
        bannerFactoryHandler?.detach(layout)
    }

    override fun isVisible(): Boolean {
        return isBannerVisible
    }

    override fun setScreenSide(screenSide: String?) {
        primaryBanner?.setScreenSide(screenSide)
        secondaryBanner?.setScreenSide(screenSide)
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setMaxListener(listener: FAdsApplovinMaxListener?) {
        primaryBanner?.setMaxListener(listener);
        secondaryBanner?.setMaxListener(listener)
    }

    override fun setBannerVisibility(visibility: Int) {
        isBannerVisible = visibility == View.VISIBLE
        applyVisibility(visibility)
    }

    /**
     * visibilityChanged is read before the banner view is updated. VISIBLE turns auto refresh on,
     * which can swap or start loads at once; any other value turns it off.
     */
    override fun applyVisibility(visibility: Int) {
        val visibilityChanged = visibility != currentBanner.getViewVisibility()

        layout.visibility = visibility
        currentBanner.setViewVisibility(visibility)
        currentBanner.onVisibilityChanged()

        if (visibility != View.VISIBLE) {
            setAutoRefresh(false)
            if (visibilityChanged) {
                AdsLogger.writer.write("[Precache banner] banner hide with uuid = %s ", currentBanner.getUuid())
            }
        } else {
            setAutoRefresh(true)
            if (visibilityChanged) {
                AdsLogger.writer.write("[Precache banner] banner hide with uuid = %s ", currentBanner.getUuid())
            }
        }
    }

    override fun setActiveLoad(isActive: Boolean) {
        isActiveLoad = isActive
    }

    override fun setRestartAllowed(allowed: Boolean) {
        getRestartAllowed().set(allowed)
    }

    override fun setListenerOnAdDisplayNetwork(listener: ValueAction?): String {
        if (currentBanner == primaryBanner) {
            secondaryBanner?.setListenerOnAdDisplayNetwork(listener)
        } else {
            primaryBanner?.setListenerOnAdDisplayNetwork(listener)
        }
        return currentBanner.setListenerOnAdDisplayNetwork(listener)
    }

    override fun setCustomPause(paused: Boolean) {
        isCustomPaused = paused
        AdsLogger.writer.write("[Precache banner] setCustomPause: %s", paused)
    }

    override fun applyCustomValue(extensionValue: String?): Boolean {
        return currentBanner.applyCustomValue(extensionValue)
    }

    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.sendEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun onResume(resumed: Boolean) {
        isCustomPaused = false
        if (!featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            if(isBannerVisible){
                applyVisibility(View.VISIBLE)
            }
        }
        else{
            AdsLogger.writer.write("[Precache banner] disabled onResume in case cascade floor.")
        }
    }

    /**
     * Загрузка баннера: с аукционом Amazon, если он доступен, иначе обычный запрос
     */
    private fun loadBannerWithAuction(banner: PrecacheBanner?) {
        // A null banner or a missing package only logs. The auction callback re-checks
        // isActiveLoad and isAllowLoadBanner() because the banner's state can change while the
        // auction runs.
        banner?.getPackage()?.let { adData ->
            /* Auction */
            if (AmazonAuction.hasAmazonNetwork(adData.getNetworks())) {
                AmazonAuction.startAuction(
                    activity,
                    adData
                ) { slot, response ->
                    if (isActiveLoad && isAllowLoadBanner(banner)) {
                        banner.startRequest(slot, response)
                    } else {
                        logBannerState(banner)
                    }
                }
            } else {
                /* Request without auction */
                banner.startRequest(null, null)
            }
        } ?: AdsLogger.writer.write("[Precache banner] error: banner is not exist")
    }

    /**
     * The load starts at once when the current banner is shown but no longer showing, or when
     * loading is active and the current banner is neither loading nor loaded. Otherwise it waits
     * the precache delay and re-checks, because pause, visibility or banner state can change
     * meanwhile.
     */
    private fun loadCurrentBannerAfterPause(banner: PrecacheBanner?) {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")

            if (!isLoadBlocked() && !shouldLoadAfterRefresh()) {
                if (banner != null) {
                    AdsLogger.writer.write("[Precache banner] try to load banner with auction with pause");
                    taskExecutor.postToMainDelayed({
                            // Under cascade floor the load also needs getPrecacheAllowed(), which
                            // starts false. onPrecacheFinished() fires whether or not a load
                            // started.
                            if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
                                if (getPrecacheAllowed().get() && isActiveLoad && isAllowLoadBanner(banner)) {
                                    loadBannerWithAuction(banner)
                                }
                                listener?.onPrecacheFinished()
                            } else if (isActiveLoad && isAllowLoadBanner(banner)) {
                                loadBannerWithAuction(banner)
                            } else {
                                AdsLogger.writer.write(
                                    "[Precache banner] loadCurrentBannerAfterPause state error after timer: %s",
                                    logBannerState(banner)
                                )
                            }
                        }, getPrecacheDelay(currentBanner.getPlacementType()))
                }
            } else {
                AdsLogger.writer.write("[Precache banner] try to load banner with auction");
                loadBannerWithAuction(banner)
            }
        } else {
            AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause state error: ")
            if (banner != null) {
                logBannerState(banner)
            }
        }
    }

    /**
     * Any single failed condition blocks loading, and a pending restart timer blocks loads of both
     * banners.
     */
    private fun isAllowLoadBanner(banner: PrecacheBanner?): Boolean {
        return  (
                banner != null
                && LifecycleHelper.isAppInForeground()
                && !this.isCustomPaused
                && banner.isActive()
                && !banner.getIsBannerLoading()
                && !this.isTimerRestartStarted
                && !banner.getIsBannerShowing()
                && !banner.isLoaded()
            );
     }

    private fun logBannerState(banner: PrecacheBanner) {
        AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause isActiveLoad %s ", isActiveLoad)
        AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause banner isActive %s ", banner.isActive())
        AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause getIsBannerLoading %s ", banner.getIsBannerLoading())
        AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted %s ", isTimerRestartStarted)
        AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause getIsBannerShowing %s ", banner.getIsBannerShowing())
        AdsLogger.writer.write("[Precache banner] loadCurrentBannerAfterPause banner isLoaded %s ", banner.isLoaded())

    }

    private fun addAllViews() {
        val view = currentBanner.getAdView()
        if (view != null) {
            layout.addView(view)
        } else {
            AdsLogger.writer.write("[Precache banner] error addAllView, reason: view null")
        }
    }

    /**
     * The new ad unit goes to the banner that is not current, so it applies on that banner's next
     * load. It is set only if the MAX SDK initialized that ad unit.
     */
    private fun rotateAdUnit() {
        adUnitRotationCount.incrementAndGet()
        if(featureFlagProvider.isEnabled(FeatureFlag.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION)){
            val nextBanner =
                (if (currentBanner == secondaryBanner) primaryBanner else secondaryBanner)
            val nextAd: String =
                AdUnitRotationResolver.resolveAdUnit(
                    adParams.getBannerConfig()?.getRotationSettings(),
                    adUnitRotationCount.get(),
                    adParams.adUnitBanner
                )
            if(AppLovinSdkWrapper.isAdUnitInitialized(nextAd)){
                nextBanner?.setAdUnit(nextAd)
            }
            else{
                AdsLogger.writer.write("[Precache banner] [AdUnit rotation] It is not possible to change the adunit, as it was not passed during MAX initiation (selective init)")
            }
        }
    }

    private fun isAmazonBanner(): Boolean {
        return  (AmazonAuction.isEnabled() && AmazonAuction.hasAmazonNetwork(adParams.getNetworks()));
    }

    private fun placeBanner() {
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            val adList = adParams.getCascadeConfig()?.getFloors()

            if (!adList.isNullOrEmpty() && adList.any { it.getAdUnit() == adUnitId }) {
                placeBannerLayout(layout)
            } else {
                AdsLogger.writer.write("[Precache banner] placeBanner error, feature banner cascade is on.")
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
     * True when the current banner has been shown but is no longer in its showing state.
     */
    private fun isLoadBlocked() = currentBanner.isShown() && !currentBanner.getIsBannerShowing()

    private fun shouldLoadAfterRefresh() = isActiveLoad && !currentBanner.getIsBannerLoading() && !currentBanner.isLoaded()

    /**
     * The fallbacks here and in updateDynamicShowTime() and getDynamicShowDelay() apply only when
     * getDynamicShowTimeConfig() is null.
     */
    private fun defaultRefreshTime() = adParams.getDynamicShowTimeConfig()?.let {
        TimeUtils.toMillis(it.getDefaultTime(), 1_000)
    } ?: TimeUtils.toMillis(15.0)

    /**
     * Timer callbacks use this check; canAutoRefresh() also requires the app to be in the
     * foreground.
     */
    private fun isReadyToAutoRefresh() = isAutoRefresh && currentBanner.getViewVisibility() == View.VISIBLE && !isCustomPaused && isActiveLoad

    fun canAutoRefresh(): Boolean {
        return isReadyToAutoRefresh() && LifecycleHelper.isAppInForeground()
    }

    /**
     * The layout is expected to hold exactly one child. attachBannerView() sets the view GONE, so
     * it is made visible again when the banner should be visible.
     */
    private fun resetLayoutIfNeeded() {
        if (layout.childCount != 1) {
            AdsLogger.writer.write("[Precache banner] banner layout's children count: Resetting layout...%s",layout.childCount)
            layout.removeAllViews()
            attachBannerView(currentBanner)
            if (isBannerVisible) {
                currentBanner.setViewVisibility(View.VISIBLE)
            }
        }
    }

    private fun onPrimaryTimerDone() {
        rotateAdUnit()
    }

    private fun onBannerReady(banner: PrecacheBanner) {
        scheduleRestartBanner(banner)
    }

    private fun onBannerExpired(banner: PrecacheBanner) {
        onBannerShown(banner)
    }

    /**
     * Reached from either banner's onBannerLoaded(). The dynamic show time shrinks only when the
     * current banner is showing and this is not the first load.
     */
    private fun onBannerShown(banner: PrecacheBanner) {
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_DYN_SHOW_TIME)) {
            if (currentBanner.getIsBannerShowing() && !isFirstLoad) {
                updateDynamicShowTime(false)
            }
        }

        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            listener?.onBannerReady(this)
        }

        if(canAutoRefresh()){
            resetLayoutIfNeeded()
            checkSwapAfterLoad(banner)
        }
    }

    /**
     * With an old value of 15 000 and a step of 2 500, an increase gives 17 500 and a decrease
     * gives 12 500. The result is then clamped to ShowTimeBounds.
     */
    fun updateDynamicShowTime(isIncrease: Boolean) {
        val increase = adParams.getDynamicShowTimeConfig()?.let { TimeUtils.toMillis(it.getStep()) } ?: TimeUtils.toMillis(2.5)
        val oldRefresh = getDynamicShowTime().get()
        // увеличиваем или уменьшаем значение и ограничиваем его в рамках пределов
        val newRefresh = if (isIncrease) increase + oldRefresh else oldRefresh - increase
        val resultRefresh = MathUtils.clamp(
            newRefresh,
            ShowTimeBounds.getMin(),
            ShowTimeBounds.getMax()
        )
        AdsLogger.writer.write("[Precache banner] updateDynamicShowTime, isIncrease: %s, oldValue: %s, newValue: %s, resultValue: %s ",isIncrease,oldRefresh,newRefresh,resultRefresh)
        getDynamicShowTime().set(resultRefresh)
    }

    /**
     * The layout is set INVISIBLE until applyVisibility() shows it. Views are added only when
     * layoutParams exist, and exceptions are logged, not rethrown.
     */
    private fun placeBannerLayout(layout: FrameLayout) {
        layout.visibility = View.INVISIBLE

        try {
            if (layout.layoutParams != null) {
                addAllViews()
            } else {
                AdsLogger.writer.write("[Precache banner] placeBanner error, getLayoutParams is empty")
            }
            AdsLogger.writer.write(
                "placeBanner ok, first: %s %s ",
                primaryBanner?.getLayoutParams()?.height,
                primaryBanner?.getLayoutParams()?.width
            )
            AdsLogger.writer.write(
                "placeBanner ok, first: %s %s ",
                secondaryBanner?.getLayoutParams()?.height, secondaryBanner?.getLayoutParams()?.width
            )
        } catch (exception: java.lang.Exception) {
            AdsLogger.writer.write(
                "[Precache banner] try to placeBanner error %s",
                exception.localizedMessage
            )
        }
    }

    /**
     * Перезапуск загрузки баннера через заданную задержку
     */
    private fun scheduleRestartBanner(banner: PrecacheBanner) {
        // The cascade listener is told even when no restart timer is started.
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            listener?.onRestartScheduled()
        }

        // While isTimerRestartStarted is true, isAllowLoadBanner() returns false for both banners.
        // Every load path waits until this single restart timer fires.
        if (isAllowLoadBanner(banner) && !isTimerRestartStarted) {
            val delay: Long = banner.getRestartDelay()
            AdsLogger.writer.write("[Precache banner] delay is: %s", delay)

            isTimerRestartStarted = true
            taskExecutor.postToMainDelayed({
                restartBannerLoad(banner)
            }, delay)
        }
    }

    /**
     * The restart flag is cleared before the check because isAllowLoadBanner() refuses every load
     * while it is set. Swapping these two steps would make the check always fail.
     */
    private fun restartBannerLoad(banner: PrecacheBanner) {
        isTimerRestartStarted = false
        if (isAllowLoadBanner(banner)) {
            if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
                // Under cascade floor the restart also needs getRestartAllowed(); otherwise the
                // skip is reported to the listener.
                if (getRestartAllowed().get()) {
                    loadBannerWithAuction(banner)
                } else {
                    listener?.onRestartSkipped()
                }
            } else {
                loadBannerWithAuction(banner)
            }
        } else {
            AdsLogger.writer.write("[Precache banner] error restart banner load isAllowLoadBanner: %s", false)
        }
    }

    /**
     * Restarts a banner that is not loaded while nothing is loading and no restart timer is
     * pending. It is reactivated first because isAllowLoadBanner() requires an active banner. A
     * banner that is neither of the two logs as 0.
     */
    private fun handleWfStoppedBanner(banner: PrecacheBanner?) {
        if (!this.currentBanner.getIsBannerLoading() && banner != null && !banner.isLoaded() && LifecycleHelper.isAppInForeground() && !this.isTimerRestartStarted) {
            banner.setActive(true)
            loadCurrentBannerAfterPause(banner)
            val bannerNumber = if (banner == primaryBanner) 1 else if (banner == secondaryBanner) 2 else 0
            AdsLogger.writer.write("[Precache banner] special case when WF banner is potential stopped, banner is: %s ", bannerNumber)
        }
    }

    private fun attachBannerView(banner: PrecacheBanner?) {
        banner?.let {
            // The view is added only if it has no parent, since Android's addView() throws for a
            // child that already has one.
            if (it.getParentView() == null) {
                layout.addView(it.getAdView())
                it.setViewVisibility(View.GONE)
            }
        }
    }

    /**
     * Redisplays a banner that is loaded but not yet shown, idle and not locked.
     */
    private fun onSwapBannerDone(banner: PrecacheBanner) {
        if (!banner.isShown() &&
            banner.isLoaded() &&
            !banner.getIsBannerShowing() &&
            !banner.isDisplayLocked()
        ) {
            startBannerLoad(banner);
        }
    }

    /**
     * Displays the banner and keeps it non-replaceable for the show delay, taken from
     * currentBanner's placement type. Afterwards it becomes replaceable and a swap is tried.
     */
    fun startBannerLoad(banner: PrecacheBanner) {
        banner.display()
        banner.setReplaceable(false)
        banner.setInShowTime(true)
        taskExecutor.postToMainDelayed({
            banner.setReplaceable(true)
            banner.setInShowTime(false)
            if(isReadyToAutoRefresh()){
                swapBanners()
            }
        }, getDynamicShowDelay(currentBanner.getPlacementType()))
    }

    fun checkSwapAfterLoad(banner: PrecacheBanner?) {
        if (canAutoRefresh()) {
            // Let A be "current not shown and not first load, or banner is current". When A holds,
            // a swap happens only on the first load with an unshown, active current banner.
            // Otherwise the loaded banner is the other one while the current is shown or this is
            // the first load, so isFirstLoad is cleared and a swap is tried.
            if (!currentBanner.isShown() && !isFirstLoad || banner == currentBanner) {
                if (!currentBanner.isShown() && isFirstLoad && currentBanner.isActive()) {
                    swapBanners()
                }
            } else {
                isFirstLoad = false
                swapBanners()
            }
        }
    }

    /**
     * If the target view already has a parent, the layout is left alone. Otherwise the layout is
     * cleared and holds only the target view.
     */
    fun swapLayoutViews(banner: PrecacheBanner?) {
        currentBanner.prepareForSwap()

        banner?.getParentView() ?: run {
            layout.removeAllViews()
            banner?.let { layout.addView(it.getAdView()) }
        }
    }

    /**
     * With dynamic show time on, the precache delay derives from the stored dynamic value and the
     * default refresh time.
     */
    fun getPrecacheDelay(type: String?) =
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_DYN_SHOW_TIME)) {
            precacheTimeUseCase.getDynamicPrecacheTime(
                getDynamicShowTime().get(),
                defaultRefreshTime(),
                type
            )
        } else {
            precacheTimeUseCase.getPrecacheTime(type)
        }

    /**
     * This has side effects. The stored dynamic show time is clamped into [min, max], then raised
     * to the network minimum show time, and the stored value is returned. With min 5 000, max 60
     * 000 and a stored 3 000, 5 000 is stored; a network minimum of 8 000 then lifts it to 8 000.
     */
    fun getDynamicShowDelay(type: String?): Long {
        if (!featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_DYN_SHOW_TIME)) {
            return precacheTimeUseCase.getShowTime(currentBanner.getPlacementType())
        }

        val minDelay =
            TimeUtils.toMillis(adParams.getDynamicShowTimeConfig()?.getMinTime() ?: 5.0)
        val maxDelay =
            TimeUtils.toMillis(adParams.getDynamicShowTimeConfig()?.getMaxTime() ?: 60.0)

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
        // This is applied after the max clamp, so a network minimum above maxDelay leaves the
        // stored value above maxDelay.
        val delayNetworkTimeShow: Long? = precacheTimeUseCase.getNetworkShowTime(type)?.getMinShowTime()

        delayNetworkTimeShow?.let {
            if (newDynamicValue < it) {
                getDynamicShowTime().set(it)
            }
        }
        AdsLogger.writer.write(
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
     * Runs as the precache timer after a swap to secondaryBanner and reloads primaryBanner. Under
     * cascade floor onPrecacheFinished() fires whether or not a load started.
     */
    private fun onSwapTimerFirst() {
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
            if (getPrecacheAllowed()
                    .get() && isActiveLoad && isAllowLoadBanner(primaryBanner)
            ) {
                loadBannerWithAuction(primaryBanner)
            }
            listener?.onPrecacheFinished()
        } else {
            if (isActiveLoad && isAllowLoadBanner(primaryBanner)) {
                loadBannerWithAuction(primaryBanner)
            }
        }
    }

    /**
     * Runs as the precache timer after a swap to primaryBanner and reloads secondaryBanner, with
     * the same cascade floor rule.
     */
    private fun onSwapTimerSecond() {
        if (featureFlagProvider.isEnabled(FeatureFlag.IS_BANNER_CASCADE_FLOOR)) {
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
        // Used after both swap directions; it ends the show time of whichever banner is current
        // when it fires.
        currentBanner.setInShowTime(false)
        currentBanner.setReplaceable(true)
        if (isReadyToAutoRefresh()) {
            swapBanners()
        }
    }

    /**
     * Continues past the first return only while load is active or custom-paused, and then only
     * with auto refresh on. The current banner is reactivated. If the other is loaded they swap;
     * otherwise the current is redisplayed and either the other is loaded or a stalled banner is
     * restarted.
     */
    fun setAutoRefresh(autoRefresh: Boolean) {
        if (autoRefresh != isAutoRefresh) {
            AdsLogger.writer.write("[Precache banner] auto refresh = %s", autoRefresh)
            this.isAutoRefresh = autoRefresh
        }

        if (!this.isActiveLoad && !this.isCustomPaused) return

        if (!this.isAutoRefresh) return

        AdsLogger.writer.write("[Precache banner] set auto refresh enabled. isRefresh = %s", autoRefresh)
        if (currentBanner == secondaryBanner) {
            secondaryBanner?.setActive(true)
            if (primaryBanner?.isLoaded() == true) {
                swapBanners()
            } else {
                onSwapBannerDone(currentBanner)

                if (!currentBanner.getIsBannerLoading() &&
                    secondaryBanner?.isLoaded() == true
                ) {
                    primaryBanner?.setActive(true)
                    loadCurrentBannerAfterPause(primaryBanner)
                } else {
                    // Restarts the current banner if it has never sent a request, otherwise the
                    // other one.
                    handleWfStoppedBanner(
                        if (secondaryBanner != null &&
                            secondaryBanner!!.getRequestCount() == 0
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
            if (secondaryBanner?.isLoaded() == true) {
                swapBanners()
            } else {
                onSwapBannerDone(currentBanner)

                if (!currentBanner.getIsBannerLoading() &&
                    primaryBanner?.isLoaded() == true
                ) {
                    secondaryBanner?.setActive(true)
                    loadCurrentBannerAfterPause(secondaryBanner)
                } else {
                    handleWfStoppedBanner(
                        if (primaryBanner != null &&
                            primaryBanner!!.getRequestCount() == 0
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
     * The first matching state wins, in this order. A null banner or no match gives "Idle", and
     * WaitingRequest also needs active loading.
     */
    fun getWaterfallStateValue(banner: PrecacheBanner?): String {
        var requestState = "Idle"
        if (banner != null) {
            AdsLogger.writer.write("[Precache banner] createWaterfallsStatesValue = %s", banner)
            if (banner.isDisplayed()) {
                requestState = "Displayed"
            } else if (isBannerWaiting(banner)) {
                requestState = "WaitingDisplay"
            } else if (isCachedBanner(banner)) {
                requestState = "Cached"
            } else if (banner.getIsBannerLoading()) {
                requestState = "Caching"
            } else if (banner.isWaitingRequest() && isActiveLoad) {
                requestState = "WaitingRequest"
            }
        }
        return requestState
    }

    private fun isCachedBanner(banner: PrecacheBanner?): Boolean {
        return banner != null &&
                banner.isLoaded() &&
                !banner.isShown() &&
                !banner.getIsBannerShowing() &&
                !banner.isExpired
    }

    /**
     * Проверка, находится ли баннер в состоянии ожидания отображения
     */
    fun isBannerWaiting(banner: PrecacheBanner?): Boolean {
        return banner != null && banner.isLoaded() &&
                !banner.isDisplayLocked() &&
                !banner.isShown() &&
                !banner.getIsBannerShowing() &&
                !banner.isExpanded()
    }

    /**
     * FirstBanner and SecondBanner behave the same. A load failure in either rotates the ad unit
     * of the banner that is not current.
     */
    private inner class FirstBanner(
        activity: Activity,
        adsTracker: AdsTracker,
        revenueResolverUseCase: RevenueResolverUseCase,
        adImpressionUseCase: AdImpressionUseCase,
        bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: BannerExpandedUseCase,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        ctrProtectionUseCase: BannerCTRProtectionUseCase,
        bannerClickUseCase: BannerViewClickHandlerUseCase,
        adParams: AdsParams,
        featureFlagProvider: FeatureFlagProvider,
        adUnitId: String?,
        adLoadFailureInfo: AdLoadFailureInfo
    ) :
        PrecacheBanner(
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
        override fun onBannerLoaded() {
            setReplaceable(false)
            onBannerExpired(this)
        }

        override fun onBannerDisplayed() {
            onBannerReady(this)
        }

        override fun onBannerLoadFailed() {
            onPrimaryTimerDone()
        }
    }

    private inner class SecondBanner(
        activity: Activity,
        adsTracker: AdsTracker,
        revenueResolverUseCase: RevenueResolverUseCase,
        adImpressionUseCase: AdImpressionUseCase,
        bannerBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        bannerExpandedUseCase: BannerExpandedUseCase,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        ctrProtectionUseCase: BannerCTRProtectionUseCase,
        bannerClickUseCase: BannerViewClickHandlerUseCase,
        adParams: AdsParams,
        featureFlagProvider: FeatureFlagProvider,
        adUnitId: String?,
        adLoadFailureInfo: AdLoadFailureInfo
    ) :
        PrecacheBanner(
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
        override fun onBannerLoaded() {
            setReplaceable(false)
            onBannerExpired(this)
        }

        override fun onBannerDisplayed() {
            onBannerReady(this)
        }

        override fun onBannerLoadFailed() {
            onPrimaryTimerDone()
        }
    }

    private fun onBannerTouchBlocked(blockedZone: String) {
        sendEvent("block_banner_touch", "block_banner_touch_side", blockedZone)
    }

    fun getDynamicShowTime() = dynamicShowTimeLazy.value

    fun getPrecacheAllowed() = pendingFlagLazy.value

    fun getRestartAllowed() = loadingFlagLazy.value
}
