/*
 * Combines the banner tasks held by BannerTasks into a single BannerAd and decides which loaded
 * banner's view fills a container. The constructor builds the task list, creates a touch blocker,
 * hides the container and registers this adapter as the listener of every task. Tasks call
 * updateBannerState when their state changes, and visibility calls reach the same logic through
 * checkReadyToShow. While any task is still waiting for a response, no banner is chosen. Otherwise
 * the loaded banner picked by MaxRevenueBannerFinder replaces the container's content and all
 * other tasks are stopped. Most of the remaining BannerAd methods forward their call to every
 * task.
 */
package banner

import android.app.Activity
import android.view.View
import ads.BannerAd
import pelroren.BannerFactory
import pelroren.FAdsBannerExpandedUseCase
import pelroren.FAdsBannerPrecacheTimeUseCase
import pelroren.MaxRevenueBannerFinder
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenuePaidEventUseCase
import com.almedex.applovinmax.SingleArgCallback
import com.almedex.applovinmax.ThreadScheduler
import com.almedex.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import com.almedex.applovinmax.runSafely
import featureflags.FeatureFlag
import featureflags.FeatureFlagProvider
import logging.Logger
import model.AdInfo
import model.RewardItem
import provider.FAdsFeatureFlagProvider
import segmentation.FAdsSegmentationWfUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsPrepareParamsForEventUseCase

class BannerAdapter(
    activity: Activity,
    frameLayout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    adsFeatureFlagProvider: FAdsFeatureFlagProvider?,
    taskExecutor: ThreadScheduler,
    fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
    fAdsBannerPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase
) : BannerAd, BannerStateListener<BannerAd> {

    /**
     * The task whose view is currently in the container. It is null until the first successful
     * selection, and the shown code never sets it back to null, not even in prepare.
     */
    private var currentBanner: BannerAd? = null
    /**
     * Set by setTimeout and setIndex, and true only when that call changed the container's
     * visibility. checkReadyToShow requires it, so repeating the same visibility value does not
     * run the selection again.
     */
    private var visibilityChanged = false
    /**
     * Set to null in prepare, after which pause and destroy do nothing because of the safe calls.
     */
    private var viewManager: BannerTouchBlocker? = null
    private val bannerContainer: FAdsCustomBannerViewGroup = frameLayout
    private val adParams: FAdsParams = fAdsParams
    private val featureFlags = featureFlagProvider
    /**
     * The first access happens in init, where the factory is passed to BannerTasks.buildTasks.
     */
    private val bannerFactory: BannerFactory by lazy { BannerFactory() }

    init {
        // Must run before getTaskList at the end of init, or the listener registration would
        // iterate a list that buildTasks has not filled yet.
        BannerTasks.buildTasks(
            activity,
            fAdsParams,
            adsFeatureFlagProvider,
            taskExecutor,
            fAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCase,
            fAdsBannerPrecacheTimeUseCase,
            bannerFactory,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase
        )
        // The blocked side is reported through logEvent, which only reaches currentBanner, so
        // blocks that happen before any banner is selected are not logged.
        viewManager = BannerTouchBlocker(fAdsParams, featureFlagProvider) { side ->
            logEvent(
                "block_banner_touch",
                "block_banner_touch_side",
                side
            )
        }

        // The container starts invisible. Nothing is shown until a call sets a different
        // visibility, because only then does visibilityChanged become true.
        frameLayout.visibility = View.INVISIBLE
        BannerTasks.getTaskList().forEach { ads -> ads.setAdListener(this) }
    }

    /**
     * Runs only right after a visibility change while the container is visible. If a response is
     * pending, it updates only when no task is in the time-to-wait state and the current banner is
     * not both clicked and disabled. Otherwise it updates unless the current banner is both
     * clicked and disabled. With a null currentBanner, the update always proceeds.
     */
    private fun checkReadyToShow() {
        if (visibilityChanged && bannerContainer.isVisible()) {
            Logger.writeLog("[Banner adapter] checkIfWFReadyToShowView")
            if (hasPendingResponse()) {
                if (!hasAnyReadyBanner() && (currentBanner?.isClicked() != true || currentBanner?.isEnabled() == true)) {
                    Logger.writeLog("[Banner adapter] checkIfWFReadyToShowView try to update banner, case TimeToWaitResponse")
                    updateBannerState(currentBanner)
                } else {
                    Logger.writeLog("[Banner adapter] checkIfWFReadyToShowView error, case TimeToWaitResponse")
                }
            } else if (currentBanner != null && currentBanner?.isClicked() == true && currentBanner?.isEnabled() != true) {
                Logger.writeLog("[Banner adapter] checkIfWFReadyToShowView error")
            } else {
                Logger.writeLog("[Banner adapter] checkIfWFReadyToShowView try to update banner state")
                updateBannerState(currentBanner)
            }
        }
    }

    /**
     * True when at least one task both uses the wait-response timer and is still waiting.
     */
    private fun hasPendingResponse(): Boolean {
        //Проверяем, выполняем ли мы таймаут в любом из баннеров
        return BannerTasks.getTaskList().any { ads -> ads.isWaitResponseTimerNeeded() && ads.isWaitingForResponse() }
    }

    /**
     * The loaded-banner check covers all tasks, not the task being looped over. So a single loaded
     * banner anywhere stops the timer of every task that uses one.
     */
    private fun handleWaitResponseTimeout() {
        //Проверяем, есть ли загруженные баннеры, и прерываем ожидание ответа
        BannerTasks.getTaskList().forEach { ads ->
            if (ads.isWaitResponseTimerNeeded()) {
                if (getLoadedBanners().isNotEmpty()) {
                    ads.stopWaitResponseTimer()
                } else {
                    Logger.writeLog("[Banner adapter] TimeToWaitResponse error in resultListOfLoadedItems")
                }
            } else {
                Logger.writeLog("[Banner adapter] TimeToWaitResponse error in checkIsNeedTimerToWaitResponseFromAdapters")
            }
        }
    }

    /**
     * Returns null while any response is pending, so the displayed banner never switches mid-wait.
     * Otherwise it passes the loaded tasks, possibly an empty list, to MaxRevenueBannerFinder.
     */
    private fun findBestLoadedBanner(): BannerAd? {
        return if (hasPendingResponse()) {
            val list = getLoadedBanners()
            Logger.writeLog(
                "[Banner adapter] findLoadedBannerWithMaxRevenue error, enabled TimeToWaitResponse, size: %s",
                list.size
            )
            null
        } else {
            val list = getLoadedBanners()
            list.forEach {
                Logger.writeLog(
                    "[Banner adapter] findLoadedBannerWithMaxRevenue, item: %s, size: %s",
                    it.getAdUnitIdValue(), list.size
                )
            }
            MaxRevenueBannerFinder.find(list, adParams.isLog())
        }
    }

    /**
     * Keeps the order of the task list.
     */
    private fun getLoadedBanners(): List<BannerAd> {
        return BannerTasks.getTaskList().filter { ads ->
            ads.isBannerLoaded()
        }
    }

    /**
     * With the flag on, only views whose tag the blocker does not recognise are removed, so the
     * blocker's views survive. The children are first collected into a list and then removed, so
     * removals cannot shift the indices still being read.
     */
    private fun removeStaleViews() {
        runSafely {
            if (featureFlags.isEnabled(FeatureFlag.BLOCK_BANNER_TOUCH_SIZE)) {
                (0 until bannerContainer.childCount)
                    .map { index -> bannerContainer.getChildAt(index) }
                    .forEach { view ->
                        if (!(viewManager?.isBlockerTag(view.tag) == true)) {
                            Logger.writeLog("[Banner adapter] removeAllViewsFromParentView, removeView")
                            bannerContainer.removeView(view)
                        }
                    }
            } else {
                Logger.writeLog("[Banner adapter] removeAllViewsFromParentView, removeAllViews")
                bannerContainer.removeAllViews()
            }
        }
    }

    /**
     * True only for a non-null list that equals the pending items element by element. A null list
     * gives false.
     */
    private fun matchesCachedList(list: List<RewardItem>?): Boolean {
        return list?.let {
            list == BannerTasks.getPendingItems()
        } ?: false
    }

    /**
     * True when the incoming list is null or empty but cached pending items exist.
     */
    private fun shouldUseCache(list: List<RewardItem>?) =
        (list.isNullOrEmpty() && !BannerTasks.getPendingItems().isNullOrEmpty())

    private fun addViewToParent(view: View) {
        runSafely {
            // Index 0 puts the banner first in child order. Under default drawing order, the
            // blocker views kept by removeStaleViews therefore stay drawn above it.
            if (featureFlags.isEnabled(FeatureFlag.BLOCK_BANNER_TOUCH_SIZE)) {
                bannerContainer.addView(view, 0)
            } else {
                bannerContainer.addView(view)
            }
            Logger.writeLog("[Banner adapter] addViewIntoParent")
        }
    }

    private fun makeViewVisible(banner: BannerAd?) = banner?.let {
        // The container is cleared before the banner's view is checked, so a null view leaves it
        // empty, or holding only blocker views when the flag is on.
        removeStaleViews()
        banner.getAdView()?.let {
            addViewToParent(it)
        } ?: Logger.writeLog("[Banner adapter] makeViewVisible error, banner view is null")
    } ?: Logger.writeLog("[Banner adapter] makeViewVisible error, banner is null")

    /**
     * True when any task reports isTimeToWaitResponse.
     */
    private fun hasAnyReadyBanner(): Boolean {
        return BannerTasks.getTaskList().any { ads -> ads.isTimeToWaitResponse() }
    }

    override fun updateBannerState(ad: BannerAd?) {
        if (hasAnyReadyBanner()) {
            Logger.writeLog(
                "[Banner adapter] onBannerStateUpdated, case TimeToWaitResponse %s %s ",
                ad?.getStatus(),
                currentBanner?.getAdUnitIdValue()
            )
            // Timers are handled first so that tasks whose timer was stopped no longer block
            // findBestLoadedBanner below.
            handleWaitResponseTimeout()
        }
        if (bannerContainer.isVisible()) {
            // There is no banner yet, so the first-selection path runs.
            if (currentBanner == null) {
                onBannerStateUpdated(ad)
            } else if (currentBanner?.isEnabled() == true) {
                // The current banner is enabled: every loaded, enabled task is refreshed before
                // choosing. The refresh happens even when no banner ends up selected.
                getLoadedBanners().filter {
                    it.isEnabled()
                }.forEach {
                    it.refresh()
                }
                val bestLoadedBanner = findBestLoadedBanner()
                if (bestLoadedBanner != null) {
                    Logger.writeLog(
                        "[Banner adapter] onBannerStateUpdated, case 2 %s, %s",
                        bestLoadedBanner.getStatus(),
                        bestLoadedBanner.getAdUnitIdValue()
                    )
                    currentBanner = bestLoadedBanner
                    makeViewVisible(bestLoadedBanner)
                    currentBanner?.setIndex(View.VISIBLE)
                    // The comparison uses equals, so every task other than the new choice is
                    // stopped, including the previous banner if it lost.
                    BannerTasks.getTaskList().filter { items ->
                        items != currentBanner
                    }.forEach { fAds ->
                        Logger.writeLog(
                            "[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 2%s ",
                            fAds.getAdUnitIdValue()
                        )
                        fAds.stop()
                    }
                } else {
                    Logger.writeLog(
                        "[Banner adapter] onBannerStateUpdated, error in case 2 %s, %s ",
                        currentBanner?.getStatus(),
                        currentBanner?.getAdUnitIdValue()
                    )
                }
            } else {
                Logger.writeLog(
                    "[Banner adapter] onBannerStateUpdated error %s, %s, %s ",
                    ad?.getStatus(),
                    currentBanner?.getStatus(),
                    currentBanner?.getAdUnitIdValue()
                )
                // The current banner is disabled. Selection is retried only when no task is in the
                // time-to-wait state and the current banner was not clicked. The null check comes
                // before the !! so it cannot throw.
                if (!hasAnyReadyBanner() && (currentBanner != null && !currentBanner!!.isClicked())) {
                    Logger.writeLog("[Banner adapter] onBannerStateUpdated, try to show banner in case the potential stop WF")
                    onBannerStateUpdated(ad)
                } else {
                    Logger.writeLog("[Banner adapter] onBannerStateUpdated, error to show banner, case the potential stop WF")
                }
            }
        } else {
            // While the container is hidden, state updates change nothing.
            Logger.writeLog(
                "[Banner adapter] onBannerStateUpdated error isVisible false %s ", ad?.getStatus()
            )
        }
    }

    /**
     * Shared selection path. Unlike the enabled-banner case, it does not refresh tasks before
     * choosing.
     */
    private fun onBannerStateUpdated(ad: BannerAd?) {
        findBestLoadedBanner()?.let { newBanner ->
            Logger.writeLog(
                "[Banner adapter] onBannerStateUpdated, case 1 %s %s ",
                newBanner.getStatus(),
                newBanner.getStatus()
            )
            currentBanner = newBanner
            makeViewVisible(newBanner)
            currentBanner?.setIndex(View.VISIBLE)
            BannerTasks.getTaskList().filter { items ->
                items != currentBanner
            }.forEach { newAd ->
                Logger.writeLog(
                    "[Banner adapter] onBannerStateUpdated, checkIsBannerStopped case 1 %s ",
                    newAd.getAdUnitIdValue()
                )
                newAd.stop()
            }
        } ?: Logger.writeLog(
            "[Banner adapter] onBannerStateUpdated, error in case 1 %s %s ",
            ad?.getStatus(),
            currentBanner?.getStatus()
        )
    }

    /**
     * Treats the argument as a View visibility value. For example, with the container INVISIBLE, a
     * call with VISIBLE sets visibilityChanged to true and may select a banner; a second call with
     * VISIBLE sets it to false and skips the selection. Debug is turned on for tasks only for
     * VISIBLE.
     */
    override fun setTimeout(timeout: Int) {
        visibilityChanged = (timeout != bannerContainer.visibility)
        bannerContainer.visibility = timeout
        BannerTasks.getTaskList().forEach { ads -> ads.setDebug(timeout == View.VISIBLE) }
        Logger.writeLog(
            "[Banner adapter] setVisibility VISIBLE %s %s",
            bannerContainer.isVisible(),
            currentBanner == null
        )
        checkReadyToShow()
        // Runs after checkReadyToShow, so a banner selected there also receives the value.
        currentBanner?.setTimeout(timeout)
    }

    /**
     * Example: a null list always gives true because it never matches the cache. A non-empty list
     * equal to the pending items gives false.
     */
    override fun evaluateRewards(rewardsList: List<RewardItem>?): Boolean {
        return shouldUseCache(rewardsList) || !matchesCachedList(rewardsList)
    }

    override fun resolveString(callback: SingleArgCallback<String>?): String {
        // Every task receives the callback, and then currentBanner receives it a second time for
        // the return value. If there is no current banner, the result is an empty string.
        BannerTasks.getTaskList().forEach { ads -> ads.resolveString(callback) }
        return currentBanner?.resolveString(callback) ?: ""
    }

    /**
     * Tasks are prepared before BannerTasks is cleared. Later calls that fan out only iterate
     * whatever getTaskList returns after the clear.
     */
    override fun prepare() {
        BannerTasks.getTaskList().forEach { ads -> ads.prepare() }
        BannerTasks.clear()
        viewManager?.clearViews()
        viewManager = null
    }

    override fun evaluateFlag(block: SingleArgCallback<Boolean>?): Boolean {
        // Same pattern as resolveString: the current banner is called twice, and false is returned
        // when there is none.
        BannerTasks.getTaskList().forEach { ads -> ads.evaluateFlag(block) }
        return currentBanner?.evaluateFlag(block) ?: false
    }

    /**
     * Behaves the same as setTimeout: it compares, sets visibility, toggles debug, checks
     * readiness and forwards the value.
     */
    override fun setIndex(index: Int) {
        visibilityChanged = (index != bannerContainer.visibility)
        bannerContainer.visibility = index
        BannerTasks.getTaskList().forEach { ads -> ads.setDebug(index == View.VISIBLE) }
        Logger.writeLog(
            "[Banner adapter] setVisibilityInternal VISIBLE %s %s",
            bannerContainer.isVisible(),
            currentBanner == null
        )
        checkReadyToShow()
        currentBanner?.setIndex(index)
    }

    override fun hasPlacement(placement: String?): Boolean {
        // Always false, whatever the placement.
        return false
    }

    override fun attachActivity(activity: Activity) {
        BannerTasks.getTaskList().forEach { ads -> ads.attachActivity(activity) }
    }

    override fun getActivity(): Activity? {
        var activity: Activity? = null
        // If several tasks have an activity, the last one in the list wins.
        BannerTasks.getTaskList().forEach { ads ->
            if (ads.getActivity() != null) {
                activity = ads.getActivity()
            }
        }
        return activity
    }

    override fun setVisible(visible: Boolean) {
        // Only true changes the container, through setTimeout(View.VISIBLE). False is only
        // forwarded to the tasks.
        if (visible) {
            setTimeout(View.VISIBLE)
        }
        BannerTasks.getTaskList().forEach { ads -> ads.setVisible(visible) }
    }

    override fun destroy() {
        // Only the blocker updates the container. No task is destroyed here.
        viewManager?.updateLayout(bannerContainer)
    }

    override fun setPlacement(placement: String?) {
        BannerTasks.getTaskList().forEach { ads -> ads.setPlacement(placement) }
    }

    override fun setMuted(mute: Boolean) {
        BannerTasks.getTaskList().forEach { ads -> ads.setMuted(mute) }
    }

    override fun hide() {
        // Makes the container GONE through setTimeout before hiding each task.
        setTimeout(View.GONE)
        BannerTasks.getTaskList().forEach { ads -> ads.hide() }
    }

    override fun pause() {
        // Only attaches the blocker to the container. Tasks are not paused.
        viewManager?.attachToLayout(bannerContainer)
    }

    override fun getAdInfo(): AdInfo? {
        // Uses the first task of either type and ignores the rest. Returns null when there is
        // none.
        return BannerTasks.getTaskList().firstOrNull {
            it is DefaultBannerAd || it is ExtendedBannerAd
        }?.getAdInfo()
    }

    override fun resume() {
        BannerTasks.getTaskList().forEach { ads -> ads.resume() }
    }

    override fun setApplovinListener(applovinListener: FAdsApplovinMaxListener?) {
        BannerTasks.getTaskList().forEach { ads -> ads.setApplovinListener(applovinListener) }
    }

    override fun logEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        // Events are dropped while no banner is selected.
        currentBanner?.logEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun setAutoLoad(autoLoad: Boolean) {
        BannerTasks.getTaskList().forEach { ads -> ads.setAutoLoad(autoLoad) }
    }

    override fun setAdUnitId(adUnitId: String?) {
        BannerTasks.getTaskList().forEach { ads -> ads.setAdUnitId(adUnitId) }
    }

    /**
     * True if any task is ready. The loop visits every task without stopping early, and isReady is
     * called twice on each ready task.
     */
    override fun isReady(): Boolean {
        var isReady = false
        BannerTasks.getTaskList().forEach { ads ->
            if (ads.isReady()) {
                isReady = ads.isReady()
            }
        }
        return isReady
    }

    /**
     * True if any task is loaded. The loop visits every task, the same as isReady.
     */
    override fun isLoaded(): Boolean {
        var isLoaded = false
        BannerTasks.getTaskList().forEach { ads ->
            if (ads.isLoaded()) {
                isLoaded = ads.isLoaded()
            }
        }
        return isLoaded
    }

    /**
     * True if any task reports hasRewarded. The loop visits every task.
     */
    override fun hasRewarded(): Boolean {
        var hasRewarded = false
        BannerTasks.getTaskList().forEach { ads ->
            if (ads.hasRewarded()) {
                hasRewarded = ads.hasRewarded()
            }
        }
        return hasRewarded
    }
}
