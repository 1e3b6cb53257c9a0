/*
 * Runs several banner ads as one waterfall and shows whichever loaded one earns most. The
 * constructor has BannerRegistry build the banners and registers itself as their state listener.
 * When a banner changes state it calls onBannerChanged, which goes to updateBannerState. While the
 * container is VISIBLE, that method picks the top-revenue loaded banner through
 * BannerRevenueSelector, puts its view in the container and calls checkIfStopped on every other
 * banner. The two visibility setters set visibilityChanged and re-run checkIfReadyToShow, while
 * most other calls are forwarded to every registered banner, with currentBanner as the shared
 * state that marks what is on screen.
 */
package banner

import adapter.BannerRevenueSelector
import android.app.Activity
import android.view.View
import c.FAdsBannerListener
import c.BannerExtraWFTiming
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import com.lanbezo.applovinmax.trySafety
import e.BannerClickBlockers
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import logging.Logger
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase

/**
 * Only frameLayout, fAdsParams and featureFlagProvider are kept as fields; every other constructor
 * argument is only handed to BannerRegistry.createBanners.
 */
internal class WaterfallBannerAdapter(
    activity: Activity,
    frameLayout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    adConfig: FadsUserReportingCommonAPI?,
    taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    fAdsAdImpressionUseCase: FAdsImpressionUseCase,
    featureFlagProvider: FeatureChecker,
    fAdsBannerPrecacheTimeUseCase: BannerTimingProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerListener,
    fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
    fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase
) : BannerController, BannerStateListener {
    private val bannerContainer: FAdsCustomBannerViewGroup = frameLayout
    private val params: FAdsParams = fAdsParams
    private val featureFlags: FeatureChecker = featureFlagProvider
    /**
     * The init block reads precacheTime, so this lazy BannerExtraWFTiming is created during
     * construction and the same instance goes to createBanners.
     */
    private val precacheTimeLazy = lazy { BannerExtraWFTiming() }
    private val precacheTime by precacheTimeLazy
    /**
     * Set to null by destroy, after which enableClickProtection and disableClickProtection do
     * nothing.
     */
    private var bannerWrapper: BannerClickBlockers? = null
    /**
     * The banner whose view sits in the container; it stays null until showFirstBanner finds a
     * loaded banner, and sendEvent, applySize and the observe calls act only on it.
     */
    private var currentBanner: BannerController? = null
    /**
     * True only when the last setContainerVisibility or setBannerVisibility call actually changed the
     * container's visibility. checkIfReadyToShow does nothing otherwise.
     */
    var visibilityChanged = false

    init {
        // The banners must exist before the loop below can attach this adapter as their listener.
        BannerRegistry.createBanners(
            activity,
            frameLayout,
            fAdsParams,
            adConfig,
            taskExecutor,
            fAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase,
            featureFlagProvider,
            fAdsBannerPrecacheTimeUseCase,
            precacheTime,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase
        )
        // Blocked-touch reports go out through sendEvent, so they are dropped while no banner is
        // current.
        bannerWrapper = BannerClickBlockers(params, featureFlagProvider) { blockedZone: String ->
            onBannerBlocked(this, blockedZone)
        }
        // Starting INVISIBLE means the first VISIBLE call sets visibilityChanged to true, which is
        // what lets checkIfReadyToShow place the first banner.
        frameLayout.visibility = View.INVISIBLE
        BannerRegistry.getBanners().forEach {
            it.setStatesListener(this)
        }
    }

    companion object {
        /**
         * With BLOCK_BANNER_TOUCH_SIZE on, only children whose tag the wrapper does not recognise
         * as a blocker are removed. The children are first collected into a list so that removing
         * them does not shift the indices being read. If bannerWrapper is already null, the
         * comparison with true fails for every child, so all of them are removed.
         */
        private fun removeAllViewsFromParent(adapter: WaterfallBannerAdapter) {
            if (adapter.featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE)) {
                (0 until adapter.bannerContainer.childCount).map {
                    adapter.bannerContainer.getChildAt(it)
                }.forEach {
                    if (adapter.bannerWrapper?.isBlockerTag(it.tag) != true) {
                        Logger.printLog("[Banner adapter] removeAllViewsFromParentView, removeView")
                        adapter.bannerContainer.removeView(it)
                    }
                }
            } else {
                Logger.printLog("[Banner adapter] removeAllViewsFromParentView, removeAllViews")
                adapter.bannerContainer.removeAllViews()
            }
        }

        private fun addViewToParent(
            adapter: WaterfallBannerAdapter,
            it: View
        ) {
            if (adapter.featureFlags.isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE)) {
                // Index 0 puts the banner view beneath the blocker views kept by
                // removeAllViewsFromParent, so the blockers are drawn over it.
                adapter.bannerContainer.addView(it, 0)
            } else {
                adapter.bannerContainer.addView(it)
            }
            Logger.printLog("[Banner adapter] addViewIntoParent")
        }

        private fun onBannerBlocked(
            adapter: WaterfallBannerAdapter,
            blockedZone: String
        ) {
            adapter.sendEvent(
                adValueEvent = "block_banner_touch",
                keyOfBlockedZone = "block_banner_touch_side",
                blockedZone = blockedZone
            )
        }
    }

    /**
     * Recomputed from the registry on every read, so two reads within one method can see different
     * lists.
     */
    private val loadedBanners: List<BannerController>
        get() = BannerRegistry.getBanners().filter { it.isLoaded() }


    private fun isAnyLoading() = BannerRegistry.getBanners().any { it.isLoading() }

    /**
     * Despite its name, this is true while any banner has its wait-for-response timer enabled and
     * running; during that time findBannerWithMaxRevenue returns null.
     */
    private fun isAnyReadyToShow() = BannerRegistry.getBanners().any { it.isTimeToWaitResponseEnabled() && it.isTimeToWaitResponseTimerOn() }

    /**
     * Acts only right after a visibility call really changed the container and left it VISIBLE. If
     * a wait timer is running, it also waits until nothing is loading. In either branch it calls
     * updateBannerState when there is no current banner, or the current one is ready to swap or is
     * not showing. For example, going INVISIBLE to VISIBLE with currentBanner null ends in
     * showFirstBanner.
     */
    private fun checkIfReadyToShow() {
        if (visibilityChanged) {
            if ((bannerContainer.visibility == View.VISIBLE)) {
                Logger.printLog("[Banner adapter] checkIfWFReadyToShowView")
                if (isAnyReadyToShow()) {
                    if (isAnyLoading()) {
                        Logger.printLog("[Banner adapter] checkIfWFReadyToShowView error, case TimeToWaitResponse")
                    } else {

                        val isFailedStateWF =
                            currentBanner?.isReadyToSwap() == true || currentBanner == null
                        if (isFailedStateWF || (currentBanner?.isBannerShowing() == false)) {
                            Logger.printLog("[Banner adapter] checkIfWFReadyToShowView try to update banner, case TimeToWaitResponse")
                            updateBannerState(currentBanner)
                        } else {
                            Logger.printLog("[Banner adapter] checkIfWFReadyToShowView error, case TimeToWaitResponse")
                        }
                    }
                } else {
                    if (currentBanner?.isBannerShowing() == false || currentBanner?.isReadyToSwap() == true || currentBanner == null) {
                        Logger.printLog("[Banner adapter] checkIfWFReadyToShowView try to update banner state")
                        updateBannerState(currentBanner)
                    } else {
                        Logger.printLog("[Banner adapter] checkIfWFReadyToShowView error")
                    }
                }

            }
        }
    }

    /**
     * A banner's wait timer starts only if at least one banner has already loaded; otherwise only
     * a log line is written.
     */
    private fun handleWaitingResponses() {
        BannerRegistry.getBanners().forEach { adapter ->
            if (adapter.isTimeToWaitResponseEnabled()) {
                if (loadedBanners.isNotEmpty()) {
                    adapter.startTimerToWaitResponse()
                } else {
                    Logger.printLog("[Banner adapter] TimeToWaitResponse error in resultListOfLoadedItems")
                }
            } else {
                Logger.printLog("[Banner adapter] TimeToWaitResponse error in checkIsNeedTimerToWaitResponseFromAdapters")
            }
        }
    }

    /**
     * Refuses to choose while any wait timer runs; otherwise the choice among the current loaded
     * banners is left to BannerRevenueSelector.
     */
    private fun findBannerWithMaxRevenue(): BannerController? {
        if (isAnyReadyToShow()) {
            Logger.printLog(
                "[Banner adapter] findLoadedBannerWithMaxRevenue error, enabled TimeToWaitResponse, size: %s",
                loadedBanners.size
            )
            return null
        } else {
            loadedBanners.forEach {
                Logger.printLog(
                    "[Banner adapter] findLoadedBannerWithMaxRevenue, item: %s, size: %s",
                    it.getBannerId(),
                    loadedBanners.size
                )
            }
        }
        val banner: BannerController? = BannerRevenueSelector.getBannerWithMaxRevenue(loadedBanners, params.isLog)
        return banner
    }

    private fun removeViewsFromParent() {
        // Removal runs inside trySafety, as does addViewToParentAsync below.
        trySafety { removeAllViewsFromParent(this) }
    }

    /**
     * The banner argument is used only in log output; the banner shown is the revenue winner,
     * whichever one reported.
     */
    private fun showFirstBanner(banner: BannerController?) {
        val maxRevBanner = findBannerWithMaxRevenue()
        if (maxRevBanner != null) {
            Logger.printLog(
                "[Banner adapter] onBannerStateUpdated, case 1 %s %s ",
                maxRevBanner.networkName,
                maxRevBanner.networkName
            )
            currentBanner = maxRevBanner
            makeViewVisible(currentBanner)
            currentBanner?.setContainerVisibility(View.VISIBLE)

            // Every banner except the new current one is asked to check whether it has stopped.
            BannerRegistry.getBanners().forEach { item ->
                if (item != currentBanner) {
                    Logger.printLog(
                        "[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 1 %s ",
                        item.getBannerId()
                    )
                    item.checkIfStopped()
                }
            }
        } else {
            Logger.printLog(
                "[Banner adapter] onBannerStateUpdated, error in case 1 %s %s ",
                banner?.networkName,
                currentBanner?.networkName
            )
        }
    }

    private fun addViewToParentAsync(it: View) {
        trySafety {
            addViewToParent(this, it)
        }
    }

    /**
     * A null list never counts as equal; otherwise it is compared by == with the registry's cached
     * models.
     */
    private fun isRegistryEqual(list: List<FAdsBannerExtraWFModel>?) =
        list != null && list == BannerRegistry.getCachedBanners()

    private fun makeViewVisible(currentBanner: BannerController?) {
        return if (currentBanner != null) {
            removeViewsFromParent()
            // The old views are removed before the new view is added, and when the banner has no
            // view the container is left without one.
            currentBanner.getBannerView()?.let {
                addViewToParentAsync(it)
            } ?: run {
                Logger.printLog("[Banner adapter] makeViewVisible error, banner view is null")
            }
        } else {
            Logger.printLog("[Banner adapter] makeViewVisible error, banner is null")
        }
    }

    /**
     * True only when the incoming list is null or empty while the registry still caches models:
     * null with cached [a] gives true, and an empty list with an empty cache gives false.
     */
    private fun isRegistryEmpty(list: List<FAdsBannerExtraWFModel>?): Boolean {

        val deprecatedCondition =
            ((list.isNullOrEmpty() == true) && (BannerRegistry.getCachedBanners().isNullOrEmpty() != true))
        return deprecatedCondition
    }

    /**
     * If anything is loading, wait timers are started first. Nothing is shown unless the container
     * is VISIBLE. With no current banner, the first one is picked. If the current banner is ready
     * to swap, every loaded banner that is ready swaps and the revenue winner is chosen again.
     * Otherwise the current banner is re-shown through showFirstBanner only when nothing is
     * loading and it reports that it is not showing.
     */
    private fun updateBannerState(banner: BannerController?) {
        if (isAnyLoading()) {
            Logger.printLog(
                "[Banner adapter] onBannerStateUpdated, case TimeToWaitResponse %s %s ",
                banner?.networkName,
                currentBanner?.getBannerId()
            )
            handleWaitingResponses()
        }
        if ((bannerContainer.visibility == View.VISIBLE)) {
            if (currentBanner == null) {
                showFirstBanner(banner)
            } else if (currentBanner?.isReadyToSwap() == true) {
                // The swaps happen before the selection, so the revenue comparison runs on the
                // swapped banners.
                loadedBanners.forEach {
                    if (it.isReadyToSwap()) {
                        it.swapBanners()
                    }
                }
                val maxRevBanner = findBannerWithMaxRevenue()
                if (maxRevBanner != null) {
                    Logger.printLog(
                        "[Banner adapter] onBannerStateUpdated, case 2 %s, %s",
                        maxRevBanner.networkName,
                        maxRevBanner.getBannerId()
                    )
                    currentBanner = maxRevBanner
                    makeViewVisible(currentBanner)
                    currentBanner?.setContainerVisibility(View.VISIBLE)
                    BannerRegistry.getBanners().forEach { item ->
                        if (item != currentBanner) {
                            Logger.printLog(
                                "[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 2%s ",
                                item.getBannerId()
                            )
                            item.checkIfStopped()
                        }
                    }
                } else {
                    Logger.printLog(
                        "[Banner adapter] onBannerStateUpdated, error in case 2 %s, %s ",
                        currentBanner?.networkName,
                        currentBanner?.getBannerId()
                    )
                }
            } else {
                Logger.printLog(
                    "[Banner adapter] onBannerStateUpdated error %s, %s, %s ",
                    banner?.networkName,
                    currentBanner?.networkName,
                    currentBanner?.getBannerId()
                )
                if (!isAnyLoading()) {
                    // currentBanner is non-null in this branch, so this reads its isBannerShowing
                    // result directly.
                    if (currentBanner?.isBannerShowing() != false) {
                        Logger.printLog("[Banner adapter] onBannerStateUpdated, error to show banner, case the potential stop WF")

                    } else {
                        Logger.printLog("[Banner adapter] onBannerStateUpdated, try to show banner in case the potential stop WF")
                        showFirstBanner(banner)
                    }
                } else {
                    Logger.printLog("[Banner adapter] onBannerStateUpdated, error to show banner, case the potential stop WF")
                }

            }


        } else {
            Logger.printLog("[Banner adapter] onBannerStateUpdated error isVisible false %s ", banner?.networkName)
        }
    }

    override fun onBannerChanged(adapter: Any?) {
        // The listener interface passes Any?, so the argument is cast to BannerController? before
        // use.
        updateBannerState(adapter as BannerController?)
    }

    override fun setPlacement(placement: String?) {
        BannerRegistry.getBanners().forEach {
            it.setPlacement(placement)
        }
    }

    /**
     * Always false, whatever ad unit is passed.
     */
    override fun isAdUnitChanged(adUnit: String?) = false


    override fun setShown(shown: Boolean) {
        // true also makes the container VISIBLE before the banners themselves get the call.
        if (shown) {
            setBannerVisibility(View.VISIBLE)
        }
        BannerRegistry.getBanners().forEach {
            it.setShown(shown)
        }
    }

    override fun destroy() {
        // Each banner is destroyed before the registry is cleared, and the click-blocker wrapper
        // is released last.
        BannerRegistry.getBanners().forEach {
            it.destroy()
        }
        BannerRegistry.clearAll()
        bannerWrapper?.reset()
        bannerWrapper = null
    }

    override fun getManualDelaysModel(): FAdsBannerManualDelaysModel? {
        // Delegates to the first registered banner that is a BannerExtraController, and returns
        // null if there is none.
        return BannerRegistry.getBanners().firstOrNull { it is BannerExtraController }?.getManualDelaysModel()
    }

    override fun load() {
        BannerRegistry.getBanners().forEach {
            it.load()
        }
    }

    override fun applySize() {
        currentBanner?.applySize()
    }

    /**
     * The waterfall counts as paused as soon as any one banner is paused.
     */
    override fun isPaused() =
        BannerRegistry.getBanners().any { it.isPaused() }

    override fun pause() {
        // Hiding the container first also turns auto-refresh off for every banner before each one
        // is paused.
        setBannerVisibility(View.GONE)
        BannerRegistry.getBanners().forEach {
            it.pause()
        }
    }

    override fun isAdaptive() = BannerRegistry.getBanners().any { it.isAdaptive() }

    override fun enableClickProtection() {
        bannerWrapper?.scheduleUpdate(bannerContainer)
    }

    override fun disableClickProtection() {
        bannerWrapper?.removeBlockersAsync(bannerContainer)
    }

    override fun isNeedOnScreen() = BannerRegistry.getBanners().any { it.isNeedOnScreen() }

    /**
     * A null list always reports a change, because isRegistryEqual is false for null and the
     * negation makes the result true.
     */
    override fun isBannerExtraChanged(models: List<FAdsBannerExtraWFModel>?) = isRegistryEmpty(models) || !isRegistryEqual(models)

    override fun setCustomPause(pause: Boolean) {
        BannerRegistry.getBanners().forEach {
            it.setCustomPause(pause)
        }
    }

    override fun observeClickBlocking(callback: ValueAction?): Boolean {
        BannerRegistry.getBanners().forEach {
            it.observeClickBlocking(callback)
        }
        // Every banner gets the callback, but the result returned is the current banner's, or
        // false when none is shown.
        return currentBanner?.observeClickBlocking(callback) ?: false
    }

    override fun setEnabled(enabled: Boolean) {
        BannerRegistry.getBanners().forEach {
            it.setEnabled(enabled)
        }
    }

    override fun setContainerVisibility(visibility: Int) {
        // This comparison has to run before the assignment; INVISIBLE to VISIBLE sets the flag,
        // while VISIBLE to VISIBLE clears it and checkIfReadyToShow then does nothing.
        visibilityChanged = visibility != bannerContainer.visibility
        bannerContainer.visibility = visibility
        BannerRegistry.getBanners().forEach {
            // Auto-refresh stays on only while the container is VISIBLE; both INVISIBLE and GONE
            // turn it off.
            it.setAutoRefresh(visibility == View.VISIBLE)
        }

        Logger.printLog(
            "[Banner adapter] setVisibilityInternal VISIBLE %s %s",
            (bannerContainer.visibility == View.VISIBLE),
            currentBanner == null
        )

        // This runs before the forward below, so a banner that has just become current also
        // receives this visibility.
        checkIfReadyToShow()

        currentBanner?.setContainerVisibility(visibility)
    }

    /**
     * Same steps as setContainerVisibility, except that the current banner receives
     * setBannerVisibility instead.
     */
    override fun setBannerVisibility(visibility: Int) {
        visibilityChanged = visibility != bannerContainer.visibility
        bannerContainer.visibility = visibility

        BannerRegistry.getBanners().forEach {
            it.setAutoRefresh(visibility == View.VISIBLE)
        }
        Logger.printLog(
            "[Banner adapter] setVisibility VISIBLE %s %s",
            (bannerContainer.visibility == View.VISIBLE),
            currentBanner == null
        )

        checkIfReadyToShow()

        currentBanner?.setBannerVisibility(visibility)
    }

    override fun observeBlockedNetwork(callback: ValueAction?): String {
        BannerRegistry.getBanners().forEach {
            it.observeBlockedNetwork(callback)
        }
        // Returns an empty string when no banner is current.
        return currentBanner?.observeBlockedNetwork(callback) ?: ""
    }

    /**
     * Takes the last registered banner that still holds an activity, or null if none does.
     */
    override fun getActivity() = BannerRegistry.getBanners().lastOrNull { it.getActivity() != null }?.getActivity()

    override fun setActivity(activity: Activity) {
        BannerRegistry.getBanners().forEach {
            it.setActivity(activity)
        }
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        BannerRegistry.getBanners().forEach {
            it.setListener(listener)
        }
    }

    override fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        // Events are sent only through the current banner and are lost when there is none.
        currentBanner?.sendEvent(
            adValueEvent = adValueEvent,
            keyOfBlockedZone = keyOfBlockedZone,
            blockedZone = blockedZone
        )
    }

    override fun setCustomData(customData: String?) {
        BannerRegistry.getBanners().forEach {
            it.setCustomData(customData)
        }
    }


}
