/*
 * Coordinates a set of banner models held by FAdsBannerExtraWFFactory and shows one of them at a
 * time inside frameLayout. Lifecycle and configuration calls are passed on to every cached model.
 * Each model reports back through onBannerStateUpdated, which picks the loaded model with the
 * highest revenue through FAdsBannerPriceComparison, makes it currentBanner and swaps its view
 * into the container. State is shared through the factory's cached lists, which init fills and
 * destroy clears, together with currentBanner and isStateVisibilityChanged. A visibility change
 * re-runs the selection once the container is visible again.
 */
package com.almedex.applovinmax.banner.presentation

import android.app.Activity
import android.view.View

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.GenericCallback
import com.almedex.applovinmax.trySafety
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerExtraPrecacheTimeUseCaseImpl
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerPriceComparison
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Class for enabling WF for banner ads.
 */
class FAdsBannerWFAdapterImpl(
    activity: Activity,
    private val frameLayout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    api: FadsUserReportingCommonAPI?,
    taskExecutor: FadsTaskExecutor,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper
)
    : BannerAPI, FAdsBannerStatesListener<BannerAPI> {

    /**
     * Set by setVisibility and setVisibilityInternal to whether the requested value differs from
     * the container's previous visibility. checkIfWFReadyToShowViewAfterPause only acts while it
     * is true.
     */
    private var isStateVisibilityChanged = false
    /**
     * The model whose view sits in frameLayout, or null until the first selection. Blocked-zone
     * clicks, the listener return values and visibility forwarding all go to it.
     */
    private var currentBanner: BannerAPI? = null
    /**
     * Nullable so destroy can drop it; after that the protection methods and the null-check in
     * removeAllViewsFromParentView fall back to doing nothing or to false.
     */
    private var fAdsBannerClickZoneBlocker: FAdsBannerClickZoneBlocker? = null
    /**
     * The first read happens in init, where it is handed to the factory, so one instance is
     * created there and shared by every model the factory builds.
     */
    private val fAdsBannerExtraPrecacheTimeUseCase: FAdsBannerExtraPrecacheTimeUseCaseImpl by lazy {
        FAdsBannerExtraPrecacheTimeUseCaseImpl()
    }

    init {
        // Builds the banner models through the factory. From here on every member works on the
        // factory's cachedArrayOfAllTypeOfBannerWFModels rather than on a list of its own, so this
        // call has to come before the listener loop below.
        FAdsBannerExtraWFFactory.createArrayOfAllTypeOfBannerWFModels(
            activity = activity,
            fAdsParams = fAdsParams,
            api = api,
            taskExecutor = taskExecutor,
            fAdsRevenueResolverUseCase = fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase = fAdsCustomAdImpressionUseCase,
            featureFlagProvider = featureFlagProvider,
            fAdsBannerMainPrecacheTimeUseCase = fAdsBannerPrecacheTimeUseCase,
            fAdsBannerExtraPrecacheTimeUseCase = fAdsBannerExtraPrecacheTimeUseCase,
            fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase = fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase = fAdsJaldaVikProtectionUseCase,
            fAdsMibeFenWrapper = fAdsMibeFenWrapper
        )
        // A click in a blocked zone is reported as a block_banner_touch event through
        // invokedBlockedZoneClickedEvent, which reaches only currentBanner; before the first
        // selection the event is dropped by the safe call.
        fAdsBannerClickZoneBlocker = FAdsBannerClickZoneBlocker(
            fAdsParams, featureFlagProvider
        ) { blockedZone: String ->
            invokedBlockedZoneClickedEvent("block_banner_touch", "block_banner_touch_side", blockedZone)
        }
        // onBannerStateUpdated only places a banner while frameLayout.isVisible() is true, so with
        // this starting state nothing is shown until setVisibility or setVisibilityInternal is
        // called with VISIBLE.
        frameLayout.visibility = View.INVISIBLE
        // Registers this adapter with every model, so each model's state change comes back through
        // onBannerStateUpdated.
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.listenerFAdsBannerStates(this)
        }
    }

    private fun addViewIntoParent(view: View) {
        trySafety {
            // With the flag on, the banner view goes in at index 0, below the children that
            // removeAllViewsFromParentView keeps, so ViewGroup drawing order keeps those children
            // on top of the banner.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_SIZE)) {
                frameLayout.addView(view, 0)
            } else {
                frameLayout.addView(view)
            }
            LogManager.writeLogs("[Banner adapter] addViewIntoParent")
        }
    }

    /**
     * True while at least one model is in the middle of a load; used to hold back selection.
     */
    private fun checkIfAdaptersAreLoading(): Boolean =
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.any { it.isLoading() }

    /**
     * Runs after every visibility change, but acts only when the visibility really changed and the
     * container is now visible, for example onPause's GONE followed by onResume(true). It re-runs
     * selection when there is no current banner, the current one is not showing, or it is ready to
     * swap.
     */
    private fun checkIfWFReadyToShowViewAfterPause() {
        when {
            isStateVisibilityChanged && frameLayout.isVisible() -> {
                LogManager.writeLogs("[Banner adapter] checkIfWFReadyToShowView")
                val isTimeToWaitResponse = checkIsFeatureTimeToWaitResponseFromAdaptersEnabled()
                // While some model's wait timer is active, selection also needs every model to
                // have finished loading. Otherwise onBannerStateUpdated would reach
                // findLoadedBannerWithMaxRevenue, which returns null in that state anyway.
                if (isTimeToWaitResponse) {
                    when {
                        !checkIfAdaptersAreLoading() && (currentBanner?.isBannerShowing() == false ||
                                currentBanner?.isReadyToSwap() == true || currentBanner == null) -> {
                            LogManager.writeLogs("[Banner adapter] checkIfWFReadyToShowView try to update banner, case TimeToWaitResponse")
                            onBannerStateUpdated(currentBanner)
                        }
                        else -> {
                            LogManager.writeLogs("[Banner adapter] checkIfWFReadyToShowView error, case TimeToWaitResponse")
                        }
                    }
                } else {
                    when {
                        (currentBanner?.isBannerShowing() == false || currentBanner?.isReadyToSwap() == true || currentBanner == null) -> {
                            LogManager.writeLogs("[Banner adapter] checkIfWFReadyToShowView try to update banner state")
                            onBannerStateUpdated(currentBanner)
                        }
                        else -> {
                            LogManager.writeLogs("[Banner adapter] checkIfWFReadyToShowView error")
                        }
                    }
                }
            }
        }
    }

    /**
     * True when at least one model has both the feature and its timer enabled. While this holds,
     * findLoadedBannerWithMaxRevenue returns null, so no new banner is chosen.
     */
    private fun checkIsFeatureTimeToWaitResponseFromAdaptersEnabled(): Boolean =
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels
            .any { it.checkIsFeatureTimeToWaitResponseEnabled() && it.checkIsTimerFromFeatureTimeToWaitResponseEnabled() }

    /**
     * Starts the wait timer on each model that has the feature enabled, but only if at least one
     * model is already loaded. listOfLoadedBannersWF is rebuilt on each pass of the loop.
     */
    private fun checkIsNeedTimerToWaitResponseFromAdapters() {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            if (it.checkIsFeatureTimeToWaitResponseEnabled()) {
                if (listOfLoadedBannersWF.isNotEmpty()) {
                    it.startTimerToWaitResponse()
                } else {
                    LogManager.writeLogs("[Banner adapter] TimeToWaitResponse error in resultListOfLoadedItems")
                }
            } else {
                LogManager.writeLogs("[Banner adapter] TimeToWaitResponse error in checkIsNeedTimerToWaitResponseFromAdapters")
            }
        }
    }

    /**
     * Uses list equality, element by element through FAdsBannerExtraWFModel.equals, against the
     * cached extra models. A null new list never counts as equal.
     */
    private fun checkIsNewModelsAndCachedModelAreEquals(newArrayList: List<FAdsBannerExtraWFModel>?): Boolean =
        newArrayList != null
                && newArrayList == FAdsBannerExtraWFFactory.cachedArrayOfFAdsBannerExtraModel

    /**
     * True when the new list is null or empty while the cache still holds entries.
     */
    private fun checkIsNewModelsAreNullInCaseCachedModelsExists(newArrayList: List<FAdsBannerExtraWFModel>?): Boolean =
        newArrayList.isNullOrEmpty()
                && !FAdsBannerExtraWFFactory.cachedArrayOfFAdsBannerExtraModel.isNullOrEmpty()

    /**
     * Returns null whenever the wait-response timer check holds. Otherwise it hands the current
     * loaded models, in factory order, to the price comparison, which makes the choice.
     */
    private fun findLoadedBannerWithMaxRevenue(): BannerAPI? {
        when {
            checkIsFeatureTimeToWaitResponseFromAdaptersEnabled() -> {
                LogManager.writeLogs("[Banner adapter] findLoadedBannerWithMaxRevenue error, enabled TimeToWaitResponse, size: ${listOfLoadedBannersWF.size}")
                return null
            }
            else -> {
                val loadedBanners = listOfLoadedBannersWF
                loadedBanners.forEach {
                    LogManager.writeLogs("[Banner adapter] findLoadedBannerWithMaxRevenue, item: ${it.getBannerId()}, size: ${loadedBanners.size}")
                }
                return FAdsBannerPriceComparison.getBannerWithMaxRevenue(loadedBanners, fAdsParams.isLog)
            }
        }
    }

    /**
     * Rebuilt on every read as a fresh list of the cached models whose isLoaded() is true, so two
     * reads within one method can differ if a model changed state in between.
     */
    private val listOfLoadedBannersWF: List<BannerAPI>
        get() {
            val resultListOfLoadedItems = mutableListOf<BannerAPI>()
            FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
                if (it.isLoaded()) {
                    resultListOfLoadedItems.add(it)
                }
            }
            return resultListOfLoadedItems
        }

    /**
     * Selection path used when there is no current banner, or when the current one stopped showing
     * while nothing is loading. It makes the richest loaded model current, puts its view in the
     * container and shows it, then asks every other model to run
     * checkIsBannerStoppedInCaseLongCachedCallback. If no banner is found, the state is left
     * unchanged apart from a log line.
     */
    private fun invokeStrategyInCaseNewBannerIsReadyToShow(api: BannerAPI?) {
        val banner = findLoadedBannerWithMaxRevenue()
        if (banner != null) {
            LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, case 1 ${banner.getWFBannerId()} ${banner.getWFBannerId()} ")

            // Assigned before the view swap, so the visibility call that follows and later
            // blocked-zone events reach the new banner.
            currentBanner = banner
            removeAllViewsAndAddView(banner)
            currentBanner?.setVisibilityInternal(View.VISIBLE)
            // Starts the chosen banner's show timer; a model already showing ignores it.
            banner.swapBanners()

            // Every cached model except the one just chosen is checked; != compares with equals.
            FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
                if (it != currentBanner) {
                    LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 1 ${it.getBannerId()} ")
                    it.checkIsBannerStoppedInCaseLongCachedCallback()
                }
            }
        } else {
            LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, error in case 1 ${api?.getWFBannerId()} ${currentBanner?.getWFBannerId()} ")
        }
    }

    /**
     * Old views are removed before the new view is checked for null. With a null banner view, the
     * container is left without a banner view; with a null api nothing is touched.
     */
    private fun removeAllViewsAndAddView(api: BannerAPI?) {
        if (api != null) {
            removeAllViewsFromParentView()
            val nonNullView = api.getBannerView()
            if (nonNullView != null) {
                addViewIntoParent(nonNullView)
            } else {
                LogManager.writeLogs("[Banner adapter] makeViewVisible error, banner view is null")
            }
        } else {
            LogManager.writeLogs("[Banner adapter] makeViewVisible error, banner is null")
        }
    }

    private fun removeAllViewsFromParentView() {
        trySafety {
            // With the flag on, only children whose tag the click-zone blocker does not recognise
            // as a blocked zone are removed, so those zone views survive every banner swap. With
            // the flag off, all children go. If the blocker is null, the ?: false makes every
            // child removable.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BLOCK_BANNER_TOUCH_SIZE)) {
                // Snapshot the children first, views are removed while iterating
                (0 until frameLayout.childCount).map { frameLayout.getChildAt(it) }.forEach { view ->
                    val isViewDoNotHaveBlockedZone = !(fAdsBannerClickZoneBlocker?.checkIsTagContainsBlockedZone(view.tag) ?: false)
                    if (isViewDoNotHaveBlockedZone) {
                        LogManager.writeLogs("[Banner adapter] removeAllViewsFromParentView, removeView")
                        frameLayout.removeView(view)
                    }
                }
            } else {
                LogManager.writeLogs("[Banner adapter] removeAllViewsFromParentView, removeAllViews")
                frameLayout.removeAllViews()
            }
        }
    }

    /**
     * Models are destroyed before the factory is cleared, since clearing first would leave this
     * loop with nothing to iterate.
     */
    override fun destroy() {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.destroy()
        }
        FAdsBannerExtraWFFactory.clear()
        fAdsBannerClickZoneBlocker?.onDestroy()
        fAdsBannerClickZoneBlocker = null
    }

    override fun disableBannerProtectionToAvoidMisClicks() {
        fAdsBannerClickZoneBlocker?.disableBannerProtectionToAvoidMisClicks(frameLayout)
    }

    override fun enableBannerProtectionToAvoidMisClicks() {
        fAdsBannerClickZoneBlocker?.enableBannerProtectionToAvoidMisClicks(frameLayout)
    }

    /**
     * Returns the activity of the last model, in factory order, that has a non-null one, or null
     * if none has.
     */
    override fun getCurrentActivity(): Activity? {
        var currentActivity: Activity? = null
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            if (it.getCurrentActivity() != null) {
                currentActivity = it.getCurrentActivity()
            }
        }
        return currentActivity
    }

    /**
     * Delays come only from the first cached model that is a FAdsPrecacheMultipleBannerMain or a
     * FAdsPrecacheSingleBannerMain, and are null when there is none.
     */
    override fun getCurrentFAdsBannerManualDelaysModel(): FAdsBannerManualDelaysModel? =
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels
            .firstOrNull { it is FAdsPrecacheMultipleBannerMain || it is FAdsPrecacheSingleBannerMain }
            ?.getCurrentFAdsBannerManualDelaysModel()

    override fun invokedBlockedZoneClickedEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner?.invokedBlockedZoneClickedEvent(
            adValueEvent = adValueEvent, keyOfBlockedZone = keyOfBlockedZone, blockedZone = blockedZone
        )
    }

    /**
     * True if any model is adaptive; false for an empty cache.
     */
    override fun isBannerAdaptive(): Boolean {
        var isBannerAdaptive = false
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            if (it.isBannerAdaptive()) {
                isBannerAdaptive = it.isBannerAdaptive()
            }
        }
        return isBannerAdaptive
    }

    /**
     * True if any model reports being in pause.
     */
    override fun isBannerInPause(): Boolean {
        var isBannerInPause = false
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            if (it.isBannerInPause()) {
                isBannerInPause = it.isBannerInPause()
            }
        }
        return isBannerInPause
    }

    /**
     * A null new list always counts as updated, because the equality check fails on null. Example:
     * cache [A, B] and new [A, B] gives false || !true = false; new [A] gives !false = true.
     */
    override fun isBannerWFExtraParamsUpdated(newArrayList: List<FAdsBannerExtraWFModel>?): Boolean =
        checkIsNewModelsAreNullInCaseCachedModelsExists(newArrayList) || !checkIsNewModelsAndCachedModelAreEquals(newArrayList)

    /**
     * True if any model needs to be on screen.
     */
    override fun isNeedOnScreen(): Boolean {
        var isNeedOnScreen = false
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            if (it.isNeedOnScreen()) {
                isNeedOnScreen = it.isNeedOnScreen()
            }
        }
        return isNeedOnScreen
    }

    /**
     * This adapter always reports an unchanged ad unit, whatever is passed.
     */
    override fun isBannerAdUnitChanged(adUnit: String?): Boolean = false

    /**
     * Registers the callback on every model, then returns currentBanner's answer, or false when no
     * banner has been chosen yet.
     */
    override fun listenerNeedChangeStateProtection(cb: GenericCallback<Boolean>?): Boolean {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.listenerNeedChangeStateProtection(cb)
        }
        return currentBanner?.listenerNeedChangeStateProtection(cb) ?: false
    }

    /**
     * Same fan-out as above; the return value is the empty string when there is no current banner.
     */
    override fun listenerOnAdDisplayNetwork(cb: GenericCallback<String>?): String {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.listenerOnAdDisplayNetwork(cb)
        }
        return currentBanner?.listenerOnAdDisplayNetwork(cb) ?: ""
    }

    override fun load() {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.load()
        }
    }

    /**
     * Hiding with GONE first also turns auto refresh off on every model through setVisibility,
     * before each model is paused.
     */
    override fun onPause() {
        setVisibility(View.GONE)
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.onPause()
        }
    }

    /**
     * Only an autoRefresh resume makes the container VISIBLE, which can re-run selection before
     * the models resume. Without it the container keeps its current visibility.
     */
    override fun onResume(autoRefresh: Boolean) {
        if (autoRefresh) {
            setVisibility(View.VISIBLE)
        }
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.onResume(autoRefresh)
        }
    }

    override fun setActive(active: Boolean) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setActive(active)
        }
    }

    override fun setAnalyticsTag(tag: String?) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setAnalyticsTag(tag)
        }
    }

    override fun setCurrentActivity(activity: Activity) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setCurrentActivity(activity)
        }
    }

    override fun setCustomPause(pause: Boolean) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setCustomPause(pause)
        }
    }

    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setFadsParamsUpdated(newFAdsParams)
        }
    }

    override fun setListener(applovinListener: FAdsApplovinMaxListener?) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setListener(applovinListener)
        }
    }

    override fun setPlacement(placement: String?) {
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setPlacement(placement)
        }
    }

    /**
     * The previous visibility is read before the change so the flag reflects a real transition.
     * Auto refresh is on only for VISIBLE; both INVISIBLE and GONE turn it off. The ready check
     * runs before the value is passed on to currentBanner.
     */
    override fun setVisibility(visibility: Int) {
        val previousState = frameLayout.getVisibility()
        isStateVisibilityChanged = (visibility != previousState)
        frameLayout.setVisibility(visibility)
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setAutoRefresh(visibility == View.VISIBLE)
        }
        LogManager.writeLogs("[Banner adapter] setVisibility VISIBLE ${frameLayout.isVisible()} ${currentBanner == null}")
        checkIfWFReadyToShowViewAfterPause()
        currentBanner?.setVisibility(visibility)
    }

    /**
     * Identical to setVisibility except that currentBanner receives setVisibilityInternal instead.
     */
    override fun setVisibilityInternal(visibility: Int) {
        val previousState = frameLayout.getVisibility()
        isStateVisibilityChanged = (visibility != previousState)
        frameLayout.setVisibility(visibility)
        FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
            it.setAutoRefresh(visibility == View.VISIBLE)
        }
        LogManager.writeLogs("[Banner adapter] setVisibilityInternal VISIBLE ${frameLayout.isVisible()} ${currentBanner == null}")
        checkIfWFReadyToShowViewAfterPause()
        currentBanner?.setVisibilityInternal(visibility)
    }

    /**
     * Central callback from every model. It first starts the wait timers if any model is loading,
     * then acts only while the container is visible. With no current banner, it selects one. If
     * the current banner is ready to swap, it swaps every ready loaded model and selects again.
     * Otherwise it selects only when nothing is loading and the current banner is not showing.
     */
    override fun onBannerStateUpdated(api: BannerAPI?) {
        val isAdaptersLoading = checkIfAdaptersAreLoading()
        if (isAdaptersLoading) {
            LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, case TimeToWaitResponse ${api?.getWFBannerId()} ${currentBanner?.getBannerId()} ")
            checkIsNeedTimerToWaitResponseFromAdapters()
        }
        if (frameLayout.isVisible()) {
            if (currentBanner == null) {
                invokeStrategyInCaseNewBannerIsReadyToShow(api)
            } else if (currentBanner!!.isReadyToSwap()) {
                // Example: with loaded A ready to swap and loaded B not ready, only A's
                // swapBanners runs before the new choice is made.
                listOfLoadedBannersWF.forEach {
                    if (it.isReadyToSwap()) {
                        it.swapBanners()
                    }
                }

                // The choice may be the model that was already current; its view is then removed
                // and added again.
                val banner = findLoadedBannerWithMaxRevenue()
                if (banner != null) {
                    LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, case 2 ${banner.getWFBannerId()}, ${banner.getBannerId()}")
                    currentBanner = banner

                    removeAllViewsAndAddView(banner)
                    currentBanner?.setVisibilityInternal(View.VISIBLE)
                    // Same clean-up as in invokeStrategyInCaseNewBannerIsReadyToShow: every model
                    // other than the new current one is checked for a stop.
                    FAdsBannerExtraWFFactory.cachedArrayOfAllTypeOfBannerWFModels.forEach {
                        if (it != currentBanner) {
                            LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 2${it.getBannerId()} ")
                            it.checkIsBannerStoppedInCaseLongCachedCallback()
                        }
                    }
                } else {
                    LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, error in case 2 ${currentBanner?.getWFBannerId()}, ${currentBanner?.getBannerId()} ")
                }
            } else {
                LogManager.writeLogs("[Banner adapter] onBannerStateUpdated error ${api?.getWFBannerId()}, ${currentBanner?.getWFBannerId()}, ${currentBanner?.getBannerId()} ")
                // No adapter is loading and the current banner is not showing: try to show the best loaded banner
                when {
                    (!checkIfAdaptersAreLoading() && currentBanner?.isBannerShowing() == false) -> {
                        LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, try to show banner in case the potential stop WF")
                        invokeStrategyInCaseNewBannerIsReadyToShow(api)
                    }
                    else -> {
                        LogManager.writeLogs("[Banner adapter] onBannerStateUpdated, error to show banner, case the potential stop WF")
                    }
                }
            }
        } else {
            LogManager.writeLogs("[Banner adapter] onBannerStateUpdated error isVisible false ${api?.getWFBannerId()} ")
        }
    }
}
