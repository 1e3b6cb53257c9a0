package banner

import adapter.BannerAdapter
import adview.BannerAdView
import android.app.Activity
import android.view.View
import pelroren.BannerExpandedUseCase
import pelroren.BannerPrecacheTimeUseCase
import pelroren.BannerPrecacheTimer
import pelroren.MaxRevenueBannerFinder
import com.lanbezo.applovinmax.AdParams
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.RevenueResolverUseCase
import com.lanbezo.applovinmax.SafeUtils
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.ValueAction
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import config.AdConfig
import failure.AdLoadFailureInfo
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import logging.Logger
import protection.BannerCtrProtectionUseCase
import usecase.AdImpressionUseCase
import usecase.BackgroundTimeTrackingUseCase
import usecase.BannerViewClickHandlerUseCase
import usecase.PrepareParamsForEventUseCase

/**
 * Fans every call out to the banners in BannerRegistry, but shows only one of them, currentBanner,
 * picked by highest revenue.
 */
internal class WaterfallBannerAdapter(
    activity: Activity,
    frameLayout: FAdsCustomBannerViewGroup,
    fAdsParams: AdParams,
    adConfig: AdConfig?,
    taskExecutor: TaskScheduler,
    fAdsRevenueResolverUseCase: RevenueResolverUseCase,
    fAdsAdImpressionUseCase: AdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBannerPrecacheTimeUseCase: BannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: BannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: BannerCtrProtectionUseCase,
    fAdsAdLoadFailureInfo: AdLoadFailureInfo,
    fAdsBannerViewClickHandlerUseCase: BannerViewClickHandlerUseCase
) : BannerAdapter, BannerStateListener {
    private val bannerContainer: FAdsCustomBannerViewGroup = frameLayout
    private val params: AdParams = fAdsParams
    private val featureFlags: FeatureFlagProvider = featureFlagProvider
    /**
     * The init block passes precacheTime to createBanners, so this lazy is always forced during
     * construction and every banner gets the same timer.
     */
    private val precacheTimeLazy = lazy { BannerPrecacheTimer() }
    private val precacheTime by precacheTimeLazy
    private var bannerWrapper: BannerTouchBlocker? = null
    private var currentBanner: BannerAdapter? = null
    /**
     * True only when the last setTimeout or setRefreshInterval call actually changed the
     * container's visibility. checkIfReadyToShow does nothing otherwise.
     */
    var visibilityChanged = false

    init {
        BannerRegistry.createBanners(
            activity,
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
        // A blocked touch reloads currentBanner with the blocked zone. It is dropped while no
        // banner has been chosen yet.
        bannerWrapper = BannerTouchBlocker(params, featureFlagProvider) { blockedZone: String ->
            onBannerBlocked(this, blockedZone)
        }
        // Starts hidden, so nothing is shown until a visibility call makes the container visible.
        frameLayout.visibility = View.INVISIBLE
        // Every banner's state change comes back through onBannerChanged into updateBannerState.
        BannerRegistry.banners.forEach {
            it.setEventListener(this)
        }
    }

    companion object {
        /**
         * With BLOCK_BANNER_TOUCH_SIZE on, blocker overlays are kept and only other children go.
         * With no wrapper, every child is removed.
         */
        private fun removeAllViewsFromParent(adapter: WaterfallBannerAdapter) {
            if (adapter.featureFlags.isFeatureEnabled(FeatureFlag.BLOCK_BANNER_TOUCH_SIZE)) {
                (0 until adapter.bannerContainer.childCount).map {
                    adapter.bannerContainer.getChildAt(it)
                }.forEach {
                    if (adapter.bannerWrapper?.isBlockerTag(it.tag) != true) {
                        Logger.i("[Banner adapter] removeAllViewsFromParentView, removeView")
                        adapter.bannerContainer.removeView(it)
                    }
                }
            } else {
                Logger.i("[Banner adapter] removeAllViewsFromParentView, removeAllViews")
                adapter.bannerContainer.removeAllViews()
            }
        }

        private fun addViewToParent(
            adapter: WaterfallBannerAdapter,
            it: View
        ) {
            // Index 0 puts the banner view before the blocker views that were kept in
            // removeAllViewsFromParent.
            if (adapter.featureFlags.isFeatureEnabled(FeatureFlag.BLOCK_BANNER_TOUCH_SIZE)) {
                adapter.bannerContainer.addView(it, 0)
            } else {
                adapter.bannerContainer.addView(it)
            }
            Logger.i("[Banner adapter] addViewIntoParent")
        }

        private fun onBannerBlocked(
            adapter: WaterfallBannerAdapter,
            blockedZone: String
        ) {
            adapter.loadAdWithKeys(
                adValueEvent = "block_banner_touch",
                keyOfBlockedZone = "block_banner_touch_side",
                blockedZone = blockedZone
            )
        }
    }

    /**
     * Recomputed from the registry on every read, so two reads in one method can differ.
     */
    private val loadedBanners: List<BannerAdapter>
        get() = BannerRegistry.banners.filter { it.isLoaded() }


    private fun isAnyLoading() = BannerRegistry.banners.any { it.isLoading() }

    /**
     * Means some banner is still bidding. While this holds, findBannerWithMaxRevenue returns null
     * rather than pick early.
     */
    private fun isAnyReadyToShow() = BannerRegistry.banners.any { it.isReady() && it.isBidding() }

    private fun checkIfReadyToShow() {
        // Acts only on a real change to a visible container. It updates when there is no current
        // banner, the current one was clicked, or it is not destroyed.
        if (visibilityChanged) {
            if (ViewVisibility.isViewVisible(bannerContainer)) {
                Logger.i("[Banner adapter] checkIfWFReadyToShowView")
                if (isAnyReadyToShow()) {
                    // While any banner is still loading, the choice waits for a later state
                    // change.
                    if (isAnyLoading()) {
                        Logger.i("[Banner adapter] checkIfWFReadyToShowView error, case TimeToWaitResponse")
                    } else {

                        val isFailedStateWF =
                            currentBanner?.isClicked() == true || currentBanner == null
                        if (isFailedStateWF || (currentBanner?.isDestroyed() == false)) {
                            Logger.i("[Banner adapter] checkIfWFReadyToShowView try to update banner, case TimeToWaitResponse")
                            updateBannerState(currentBanner)
                        } else {
                            Logger.i("[Banner adapter] checkIfWFReadyToShowView error, case TimeToWaitResponse")
                        }
                    }
                } else {
                    if (currentBanner?.isDestroyed() == false || currentBanner?.isClicked() == true || currentBanner == null) {
                        Logger.i("[Banner adapter] checkIfWFReadyToShowView try to update banner state")
                        updateBannerState(currentBanner)
                    } else {
                        Logger.i("[Banner adapter] checkIfWFReadyToShowView error")
                    }
                }

            }
        }
    }

    private fun handleWaitingResponses() {
        BannerRegistry.banners.forEach { adapter ->
            if (adapter.isReady()) {
                // Ready banners are resumed only once at least one banner has loaded.
                if (loadedBanners.isNotEmpty()) {
                    adapter.onResume()
                } else {
                    Logger.i("[Banner adapter] TimeToWaitResponse error in resultListOfLoadedItems")
                }
            } else {
                Logger.i("[Banner adapter] TimeToWaitResponse error in checkIsNeedTimerToWaitResponseFromAdapters")
            }
        }
    }

    private fun findBannerWithMaxRevenue(): BannerAdapter? {
        if (isAnyReadyToShow()) {
            Logger.i(
                "[Banner adapter] findLoadedBannerWithMaxRevenue error, enabled TimeToWaitResponse, size: %s",
                loadedBanners.size
            )
            return null
        } else {
            loadedBanners.forEach {
                Logger.i(
                    "[Banner adapter] findLoadedBannerWithMaxRevenue, item: %s, size: %s",
                    it.placementName,
                    loadedBanners.size
                )
            }
        }
        // Chooses among the loaded banners only, and passes the CMP flag through to the finder.
        val banner: BannerAdapter? = MaxRevenueBannerFinder.findMaxRevenue(loadedBanners, params.cmpEnabled)
        return banner
    }

    private fun removeViewsFromParent() {
        SafeUtils.trySafety { removeAllViewsFromParent(this) }
    }

    /**
     * The banner argument is used only for logging. The choice comes from
     * findBannerWithMaxRevenue.
     */
    private fun showFirstBanner(banner: BannerAdapter?) {
        val maxRevBanner = findBannerWithMaxRevenue()
        if (maxRevBanner != null) {
            Logger.i(
                "[Banner adapter] onBannerStateUpdated, case 1 %s %s ",
                maxRevBanner.networkName,
                maxRevBanner.networkName
            )
            currentBanner = maxRevBanner
            makeViewVisible(currentBanner)
            currentBanner?.setTimeout(View.VISIBLE)

            // Stops every banner except the one now shown, so only it keeps running.
            BannerRegistry.banners.forEach { item ->
                if (item != currentBanner) {
                    Logger.i(
                        "[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 1 %s ",
                        item.placementName
                    )
                    item.onStop()
                }
            }
        } else {
            Logger.i(
                "[Banner adapter] onBannerStateUpdated, error in case 1 %s %s ",
                banner?.networkName,
                currentBanner?.networkName
            )
        }
    }

    private fun addViewToParentAsync(it: View) {
        SafeUtils.trySafety {
            addViewToParent(this, it)
        }
    }

    /**
     * A null list is never equal to the cache.
     */
    private fun isRegistryEqual(list: List<BannerModel>?) =
        list != null && list == BannerRegistry.cachedBanners

    private fun makeViewVisible(currentBanner: BannerAdapter?) {
        return if (currentBanner != null) {
            // The old view is removed before the new one is added, so the container holds at most
            // one banner view. If the banner has no view, the container is left cleared.
            removeViewsFromParent()
            currentBanner.adContainer?.let {
                addViewToParentAsync(it)
            } ?: run {
                Logger.i("[Banner adapter] makeViewVisible error, banner view is null")
            }
        } else {
            Logger.i("[Banner adapter] makeViewVisible error, banner is null")
        }
    }

    private fun isRegistryEmpty(list: List<BannerModel>?): Boolean {

        // True only when the incoming list is null or empty while the cache still holds banners.
        val deprecatedCondition =
            ((list.isNullOrEmpty() == true) && (BannerRegistry.cachedBanners.isNullOrEmpty() != true))
        return deprecatedCondition
    }

    private fun updateBannerState(banner: BannerAdapter?) {
        // Waiting banners are handled first, but the state update still runs even while others
        // load.
        if (isAnyLoading()) {
            Logger.i(
                "[Banner adapter] onBannerStateUpdated, case TimeToWaitResponse %s %s ",
                banner?.networkName,
                currentBanner?.placementName
            )
            handleWaitingResponses()
        }
        if (ViewVisibility.isViewVisible(bannerContainer)) {
            if (currentBanner == null) {
                showFirstBanner(banner)
            } else if (currentBanner?.isClicked() == true) {
                loadedBanners.forEach {
                    if (it.isClicked()) {
                        it.resume()
                    }
                }
                val maxRevBanner = findBannerWithMaxRevenue()
                if (maxRevBanner != null) {
                    Logger.i(
                        "[Banner adapter] onBannerStateUpdated, case 2 %s, %s",
                        maxRevBanner.networkName,
                        maxRevBanner.placementName
                    )
                    currentBanner = maxRevBanner
                    makeViewVisible(currentBanner)
                    currentBanner?.setTimeout(View.VISIBLE)
                    BannerRegistry.banners.forEach { item ->
                        if (item != currentBanner) {
                            Logger.i(
                                "[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 2%s ",
                                item.placementName
                            )
                            item.onStop()
                        }
                    }
                } else {
                    Logger.i(
                        "[Banner adapter] onBannerStateUpdated, error in case 2 %s, %s ",
                        currentBanner?.networkName,
                        currentBanner?.placementName
                    )
                }
            } else {
                Logger.i(
                    "[Banner adapter] onBannerStateUpdated error %s, %s, %s ",
                    banner?.networkName,
                    currentBanner?.networkName,
                    currentBanner?.placementName
                )
                // currentBanner is non-null here. It is re-picked only when nothing is loading and
                // it is not destroyed.
                if (!isAnyLoading()) {
                    if (currentBanner?.isDestroyed() != false) {
                        Logger.i("[Banner adapter] onBannerStateUpdated, error to show banner, case the potential stop WF")

                    } else {
                        Logger.i("[Banner adapter] onBannerStateUpdated, try to show banner in case the potential stop WF")
                        showFirstBanner(banner)
                    }
                } else {
                    Logger.i("[Banner adapter] onBannerStateUpdated, error to show banner, case the potential stop WF")
                }

            }


        } else {
            Logger.i("[Banner adapter] onBannerStateUpdated error isVisible false %s ", banner?.networkName)
        }
    }

    override fun onBannerChanged(adapter: Any?) {
        // Callers must pass a BannerAdapter or null. Any other type throws ClassCastException.
        updateBannerState(adapter as BannerAdapter?)
    }

    override fun setPlacementId(adUnitId: String?) {
        BannerRegistry.banners.forEach {
            it.setPlacementId(adUnitId)
        }
    }

    override fun containsPlacement(placement: String?) = false


    override fun setPaused(paused: Boolean) {
        // Pausing also makes the container VISIBLE before the banners themselves are paused.
        if (paused) {
            setRefreshInterval(View.VISIBLE)
        }
        BannerRegistry.banners.forEach {
            it.setPaused(paused)
        }
    }

    override fun destroy() {
        // Banners are destroyed before clearAll, because afterwards the registry has nothing left
        // to iterate.
        BannerRegistry.banners.forEach {
            it.destroy()
        }
        BannerRegistry.clearAll()
        bannerWrapper?.reset()
        // With the wrapper gone, reset and onStart become no-ops.
        bannerWrapper = null
    }

    override fun getAdView(): BannerAdView? {
        // Returns the first primary or secondary banner's view, which need not be currentBanner.
        return BannerRegistry.banners.firstOrNull { it is PrimaryBannerAdapter || it is SecondaryBannerAdapter }?.adView
    }

    override fun load2() {
        BannerRegistry.banners.forEach {
            it.load2()
        }
    }

    override fun show() {
        // Does nothing until a banner has been chosen.
        currentBanner?.show()
    }

    override fun isShowing() =
        BannerRegistry.banners.any { it.isShowing() }

    override fun hide() {
        setRefreshInterval(View.GONE)
        BannerRegistry.banners.forEach {
            it.hide()
        }
    }

    override fun isInitialized() = BannerRegistry.banners.any { it.isInitialized() }

    override fun reset() {
        bannerWrapper?.scheduleUpdate(bannerContainer)
    }

    override fun onStart() {
        bannerWrapper?.removeBlockersAsync(bannerContainer)
    }

    override fun isEnabled() = BannerRegistry.banners.any { it.isEnabled() }

    /**
     * Examples: list [a] with cache [a] gives false. List [] with cache [a] gives true. A null
     * list with a null cache gives true.
     */
    override fun filterPlacements(list: List<BannerModel>?) = isRegistryEmpty(list) || !isRegistryEqual(list)

    override fun setVisible(isVisible: Boolean) {
        BannerRegistry.banners.forEach {
            it.setVisible(isVisible)
        }
    }

    override fun isAdAvailable(type: ValueAction?): Boolean {
        BannerRegistry.banners.forEach {
            it.isAdAvailable(type)
        }
        // Only currentBanner's answer is returned. It is false before one is chosen.
        return currentBanner?.isAdAvailable(type) ?: false
    }

    override fun setAutoRefresh(isRefreshEnabled: Boolean) {
        BannerRegistry.banners.forEach {
            it.setAutoRefresh(isRefreshEnabled)
        }
    }

    override fun setTimeout(visibility: Int) {
        // Compared before assigning, so this reflects whether the call changed anything.
        visibilityChanged = visibility != bannerContainer.visibility
        bannerContainer.visibility = visibility
        BannerRegistry.banners.forEach {
            it.setTestMode(visibility == View.VISIBLE)
        }

        Logger.i(
            "[Banner adapter] setVisibilityInternal VISIBLE %s %s",
            ViewVisibility.isViewVisible(bannerContainer),
            currentBanner == null
        )

        checkIfReadyToShow()

        // Forwarded after checkIfReadyToShow, so a banner that call just picked also receives the
        // value.
        currentBanner?.setTimeout(visibility)
    }

    override fun setRefreshInterval(visibility: Int) {
        visibilityChanged = visibility != bannerContainer.visibility
        bannerContainer.visibility = visibility

        BannerRegistry.banners.forEach {
            it.setTestMode(visibility == View.VISIBLE)
        }
        Logger.i(
            "[Banner adapter] setVisibility VISIBLE %s %s",
            ViewVisibility.isViewVisible(bannerContainer),
            currentBanner == null
        )

        checkIfReadyToShow()

        // Forwarded after checkIfReadyToShow, so a banner that call just picked also receives the
        // value.
        currentBanner?.setRefreshInterval(visibility)
    }

    override fun getAdUnitId(type: ValueAction?): String {
        BannerRegistry.banners.forEach {
            it.getAdUnitId(type)
        }
        // Empty string before a banner is chosen.
        return currentBanner?.getAdUnitId(type) ?: ""
    }

    /**
     * When several banners have an activity, the last one wins.
     */
    override fun getActivity() = BannerRegistry.banners.lastOrNull { it.activity != null }?.activity

    override fun attachActivity(activity: Activity) {
        BannerRegistry.banners.forEach {
            it.attachActivity(activity)
        }
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        BannerRegistry.banners.forEach {
            it.setListener(listener)
        }
    }

    override fun loadAdWithKeys(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        // Only the shown banner reloads. The call is dropped when there is none.
        currentBanner?.loadAdWithKeys(
            adValueEvent = adValueEvent,
            keyOfBlockedZone = keyOfBlockedZone,
            blockedZone = blockedZone
        )
    }

    override fun loadAd(adFormat: String?) {
        BannerRegistry.banners.forEach {
            it.loadAd(adFormat)
        }
    }


}
