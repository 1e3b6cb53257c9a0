/*
 * Runs two banner ad controllers in one container, loading one while the other is on screen and
 * swapping them after each show time, or a single controller when the params ask for one view.
 * Load and failure callbacks from the nested PrimaryBanner and SecondaryBanner come back into
 * onBannerReady and scheduleDelayedLoad, which start swaps and retries. Those paths share the
 * manager flags (paused, isActiveLoad, isAutoRefresh, delayTimerRunning, pendingSwap) and
 * currentBanner, and each runs its delayed steps through taskExecutor.runOnUiThreadBanner. Nothing
 * loads until setActive(true) and then load() are called, and swaps only run while the current
 * banner view is VISIBLE and the app is in the foreground.
 */
package com.almedex.admobmediation.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsCustomBannerViewGroup
import com.almedex.admobmediation.FAdsUtils.writeLogs
import com.almedex.admobmediation.GenericCallback
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FadsTaskExecutor
import com.almedex.admobmediation.SystemDeviceManager
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.reporting.FadsUserReportingCommonAPI
import com.almedex.admobmediation.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.admobmediation.usecases.FAdsCustomAdImpressionUseCase

/**
 * Implements BannerAPI by delegating to two BannerAdController instances built in init; the
 * controllers hold a reference back to this manager and call its private methods from their hooks.
 */
internal class AdBannerManager(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    reporter: FadsUserReportingCommonAPI?,
    private val taskExecutor: FadsTaskExecutor,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase
) : BannerAPI {

    /**
     * Caller-requested visibility, written only by setVisibility, so onPause can hide the views
     * and onResume can restore them.
     */
    private var bannerVisible = false
    /**
     * Manager-level auto refresh, set from setVisibilityInternal in two-view mode; each controller
     * also has its own isAutoRefresh flag, which the load gate checks separately.
     */
    private var isAutoRefresh = false
    /**
     * Set by onPause, onResume and setCustomPause; while true, isBannerLoadAllowed and
     * isAutoRefreshNeeded both return false.
     */
    private var paused = false
    /**
     * True while a failure retry is posted, so at most one retry is pending for both banners
     * together; isBannerLoadAllowed also refuses while it is set.
     */
    private var delayTimerRunning = false
    /**
     * Changed only through setActive; loads, swaps and the posted callbacks all check it again.
     */
    private var isActiveLoad = false
    private val container = layout
    private val params = fAdsParams
    private var currentActivity: Activity? = activity
    /**
     * Starts true so that the first banner to finish loading can replace the initial current
     * banner before that banner's show time has ended; tryAutoSwap clears it and
     * setFadsParamsUpdated sets it again on a switch to two-view mode.
     */
    private var pendingSwap = true
    /**
     * Nullable because destroy clears both controllers; every use goes through ?. or let.
     */
    private var firstBanner: BannerAdController? = null
    private var secondBanner: BannerAdController? = null
    /**
     * Read from the params in init and updated by setFadsParamsUpdated; in single mode retries,
     * swaps and view rotation are all skipped.
     */
    private var singleBanner = false
    /**
     * Always refers to either firstBanner or secondBanner; destroy does not clear it.
     */
    private var currentBanner: BannerAdController

    /**
     * Order matters: both controllers must exist before they get report and timeout settings, and
     * currentBanner must be assigned before placeBanner, because addBannerViews reads it in single
     * mode.
     */
    init {
        firstBanner =
            PrimaryBanner(
                activity,
                reporter,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsBackgroundTimeTrackingUseCase,
                this,
                fAdsParams
            )
        secondBanner =
            SecondaryBanner(
                activity,
                reporter,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsBackgroundTimeTrackingUseCase,
                this,
                fAdsParams
            )
        singleBanner = fAdsParams.isSingleViewBanner()
        firstBanner?.setReportEvents(singleBanner)
        secondBanner?.setReportEvents(singleBanner)
        setTimeouts(fAdsParams.getBannerDelayLoad(), fAdsParams.getBannerShowTime())
        // firstBanner was assigned a few lines above, so the non-null assertion holds.
        currentBanner = firstBanner!!
        placeBanner(layout)
    }

    /**
     * Reports a failed load as a delayed retry and a finished load as a swap candidate;
     * SecondaryBanner has the same body, and the manager tells the two apart only by reference.
     */
    class PrimaryBanner(
        activity: Activity,
        reporter: FadsUserReportingCommonAPI?,
        fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
        featureFlagProvider: FeatureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
        private val manager: AdBannerManager,
        fAdsParams: FAdsParams
    ) : BannerAdController(
        activity,
        fAdsParams,
        reporter,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase
    ) {
        override fun onAdFailedHook() {
            manager.scheduleDelayedLoad(this)
        }

        override fun onAdLoadedHook() {
            // Clears the flag that the manager sets true only when a banner's show-time hold ends,
            // so a freshly loaded banner does not count as having finished its turn.
            isVisible = false
            manager.onBannerReady(this)
        }
    }

    /**
     * Mirror of PrimaryBanner for the second slot; the same hooks call back into the manager with
     * this instance.
     */
    class SecondaryBanner(
        activity: Activity,
        reporter: FadsUserReportingCommonAPI?,
        fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
        featureFlagProvider: FeatureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
        private val manager: AdBannerManager,
        fAdsParams: FAdsParams
    ) : BannerAdController(
        activity,
        fAdsParams,
        reporter,
        fAdsCustomAdImpressionUseCase,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase
    ) {
        override fun onAdFailedHook() {
            manager.scheduleDelayedLoad(this)
        }

        override fun onAdLoadedHook() {
            isVisible = false
            manager.onBannerReady(this)
        }
    }

    /**
     * Both controllers always get the same load delay and show time from the params.
     */
    private fun setTimeouts(bannerDelayLoad: Long, bannerShowTime: Long) {
        firstBanner?.setLoadAndShowMillis(bannerDelayLoad, bannerShowTime)
        secondBanner?.setLoadAndShowMillis(bannerDelayLoad, bannerShowTime)
    }

    /**
     * The container starts INVISIBLE and is shown only through setVisibilityInternal; any
     * exception while adding views is caught and logged, so construction goes on without views.
     */
    private fun placeBanner(layout: FrameLayout) {
        layout.visibility = View.INVISIBLE
        try {
            // Views are added only when the container already has layout params; otherwise it just
            // logs and stays empty until resetLayoutIfNeeded or reattachBanners adds them.
            layout.layoutParams?.also {
                addBannerViews()
            } ?: writeLogs("placeBanner error, getLayoutParams is empty")
            writeLogs(
                "placeBanner ok, first: ${firstBanner?.layoutParams?.height} / ${firstBanner?.layoutParams?.width}" +
                        ", second: ${secondBanner?.layoutParams?.height} / ${secondBanner?.layoutParams?.width}"
            )
            val marginFirst = (firstBanner?.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin
            val marginSecond = (secondBanner?.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin
            writeLogs("placeBanner ok, first bottomMargin: $marginFirst; second bottomMargin: $marginSecond")
        } catch (e: Exception) {
            writeLogs("try to placeBanner error ${e.localizedMessage}")
        }
    }

    /**
     * Never retries in single mode; after a failure the retry waits getRefreshInterval of the
     * failed banner and re-checks the load gate at run time.
     */
    private fun scheduleDelayedLoad(banner: BannerAdController) {
        if (singleBanner || !isBannerLoadAllowed(banner)) return
        if (!delayTimerRunning) {
            writeLogs("banner delay is: ${banner.getRefreshInterval()}")
            delayTimerRunning = true
            taskExecutor.runOnUiThreadBanner({
                // Must be cleared before the check below, because isBannerLoadAllowed returns
                // false while delayTimerRunning is true.
                delayTimerRunning = false
                if (isBannerLoadAllowed(banner)) {
                    showBanner(banner)
                } else {
                    writeLogs("banner error restart banner load isAllowLoadBanner: false")
                }
            }, banner.getRefreshInterval())
        }
    }

    /**
     * Entry point for starting a load on the given banner; it needs isActiveLoad and the full load
     * gate, and otherwise only logs the state.
     */
    private fun loadCurrentBannerAfterPause(banner: BannerAdController?) {
        if (isActiveLoad && isBannerLoadAllowed(banner)) {
            writeLogs("loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            // Loads at once if the current banner has finished its show time and is not held, or
            // if the current banner is not loading; otherwise it waits computeLoadDelay and checks
            // both gates again.
            if (isCurrentBannerLoadable() || isReadyForLoad()) {
                writeLogs("try to load banner with auction")
                showBanner(banner)
            } else {
                banner?.let { banner ->
                    writeLogs("try to load banner with auction with pause")
                    // The posted task checks isActiveLoad and the load gate again, because pause,
                    // destroy or another load may have happened during the delay.
                    taskExecutor.runOnUiThreadBanner({
                        if (isActiveLoad && isBannerLoadAllowed(banner)) {
                            showBanner(banner)
                        } else {
                            writeLogs("loadCurrentBannerAfterPause state error after timer: ${logBannerState(banner)}")
                        }
                    }, banner.computeLoadDelay())
                }
            }
        } else {
            writeLogs("loadCurrentBannerAfterPause state error: ")
            banner?.let { banner ->
                logBannerState(banner)
            }
        }
    }

    /**
     * startLoading runs only when getCurrentParams returns a non-null value; a null banner or null
     * params only produces a log line.
     */
    private fun showBanner(banner: BannerAdController?) {
        banner?.getCurrentParams()?.let {
            banner.startLoading()
        } ?: writeLogs("banner error, banner is not exist")
    }

    /**
     * Refreshes the current banner, then rebuilds the container only if either banner view is
     * detached; re-adding never duplicates a view because each one is added only when
     * getParentView is null.
     */
    private fun reattachBanners() {
        currentBanner.refresh()
        when {
            firstBanner?.getParentView() != null && secondBanner?.getParentView() != null -> {
                // both banners are already attached
            }
            else -> {
                container.removeAllViews()
                firstBanner?.let {
                    if (it.getParentView() == null)
                        container.addView(it.getAdView())
                }
                secondBanner?.let {
                    if (it.getParentView() == null)
                        container.addView(it.getAdView())
                }
            }
        }
    }

    /**
     * Adds a detached banner view as GONE; callers make the current one VISIBLE afterwards.
     */
    private fun attachBanner(banner: BannerAdController?) {
        if (banner != null && banner.getParentView() == null) {
            container.addView(banner.getAdView())
            banner.visibility = View.GONE
        }
    }

    /**
     * Example with loading active and not paused: current is firstBanner and secondBanner is
     * loaded, so it swaps; if secondBanner is not loaded and firstBanner is loaded and not
     * loading, it starts a load on secondBanner; otherwise it restarts whichever slot is empty.
     */
    private fun setAutoRefresh(autoRefresh: Boolean) {
        if (autoRefresh != isAutoRefresh) {
            writeLogs("auto refresh = $autoRefresh")
            isAutoRefresh = autoRefresh
        }
        // Only the flag is updated unless loading is active and not paused.
        if (!isActiveLoad || paused)
            return
        if (isAutoRefresh) {
            writeLogs("set auto refresh enabled. isRefresh: $isAutoRefresh")
            // Each branch first turns on auto refresh for the current controller, which
            // isBannerLoadAllowed requires.
            if (currentBanner == secondBanner) {
                secondBanner?.isAutoRefresh = true
                if (firstBanner?.isLoaded == true) {
                    swapBanners()
                } else {
                    reloadIfNeeded(currentBanner)
                    // Reached only when the other banner is not loaded; the other one is loaded
                    // only if the current one is loaded and not still loading.
                    if (!currentBanner.isPendingLoad() && secondBanner?.isLoaded == true) {
                        firstBanner?.isAutoRefresh = true
                        loadCurrentBannerAfterPause(firstBanner)
                    } else {
                        // Picks the current banner when its view has no children and the other
                        // banner otherwise, so the empty slot gets restarted.
                        handleStoppedBanner(if (secondBanner?.getChildCount() == 0) secondBanner else firstBanner)
                    }
                }
            } else if (currentBanner == firstBanner) {
                firstBanner?.isAutoRefresh = true
                if (secondBanner?.isLoaded == true) {
                    swapBanners()
                } else {
                    reloadIfNeeded(currentBanner)
                    if (!currentBanner.isPendingLoad() && firstBanner?.isLoaded == true) {
                        secondBanner?.isAutoRefresh = true
                        loadCurrentBannerAfterPause(secondBanner)
                    } else {
                        handleStoppedBanner(if (firstBanner?.getChildCount() == 0) firstBanner else secondBanner)
                    }
                }
            }
        }
    }

    /**
     * Runs after a banner finishes loading; nothing happens unless auto refresh is needed and the
     * app is in the foreground.
     */
    private fun onBannerReady(banner: BannerAdController) {
        if (canSwapBanners()) {
            resetLayoutIfNeeded()
            tryAutoSwap(banner)
        }
    }

    // Re-adds the banner views when the container holds an unexpected number of children.
    private fun resetLayoutIfNeeded() {
        // Example: in two-view mode with one child, the container is cleared, both views are added
        // as GONE, and the current one is made VISIBLE again if the caller asked for visibility.
        if (container.childCount != 2 && !singleBanner) {
            writeLogs("banner layout's children count: ${container.childCount} \nResetting layout...")
            container.removeAllViews()
            attachBanner(firstBanner)
            attachBanner(secondBanner)
            if (bannerVisible) {
                currentBanner.visibility = View.VISIBLE
            }
        } else if (container.childCount != 1 && singleBanner) {
            writeLogs("banner layout's children count: ${container.childCount} \nResetting layout...")
            container.removeAllViews()
            attachBanner(currentBanner)
            if (bannerVisible) {
                currentBanner.visibility = View.VISIBLE
            }
        }
    }

    /**
     * canSwapBanners is checked again here even though onBannerReady already checked it, so this
     * method can be called on its own.
     */
    private fun tryAutoSwap(banner: BannerAdController?) {
        if (canSwapBanners()) {
            // The first branch swaps to a newly loaded other banner once the current one has
            // finished its show time, or once for the initial current banner, and clears
            // pendingSwap. The else-branch runs while pendingSwap is still set and the current
            // controller has auto refresh; there it swaps before the current banner has finished
            // its show time.
            if ((currentBanner.isVisible || pendingSwap) && banner != currentBanner) {
                pendingSwap = false
                swapBanners()
            } else if (!currentBanner.isVisible && pendingSwap && currentBanner.isAutoRefresh) {
                swapBanners()
            }
        }
    }

    /**
     * Equivalent to isAutoRefreshNeeded() && isAppInForeground.
     */
    private fun canSwapBanners(): Boolean {
        return when {
            isAutoRefreshNeeded() && isAppInForeground -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Restarts a banner that is neither loaded nor loading while the current one is idle; it does
     * nothing if the current one is still loading, the app is in the background, or a failure
     * retry is pending.
     */
    private fun handleStoppedBanner(banner: BannerAdController?) {
        if (!currentBanner.isPendingLoad()) {
            if (banner != null && !banner.isLoaded &&
                isAppInForeground && !delayTimerRunning
            ) {
                banner.isAutoRefresh = true
                loadCurrentBannerAfterPause(banner)
                writeLogs("special case when WF banner is potential stopped, " +
                        "banner is: ${when (banner) {
                            firstBanner -> 1
                            secondBanner -> 2
                            else -> 0
                        }}"
                )
            }
        }
    }

    /**
     * Holds the current banner only if it is loaded, not yet marked shown, not held and has not
     * finished its show time, so a running hold is never restarted.
     */
    private fun reloadIfNeeded(banner: BannerAdController) {
        if (!banner.isVisible && banner.isLoaded && !banner.isHeld &&
            !banner.isShown()) {
            reloadBanner(banner)
        }
    }

    // Holds the banner for its show time, then releases it and swaps if allowed.
    private fun reloadBanner(banner: BannerAdController) {
        // Clearing isVisible and setting isHeld during the hold blocks isCurrentBannerLoadable and
        // swapBanners until the timer fires; example: with a show time of 30000 ms, both stay
        // blocked for 30 seconds.
        banner.markShown()
        banner.isVisible = false
        banner.isHeld = true
        // When the hold ends, the banner counts as having finished its show time, and a swap is
        // tried only if auto refresh is still needed.
        taskExecutor.runOnUiThreadBanner({
            banner.isVisible = true
            banner.isHeld = false
            if (isAutoRefreshNeeded()) {
                swapBanners()
            }
        }, banner.getShowTimeMillis())
    }

    /**
     * Checks the current banner's own view visibility, so a hidden banner stops all chained swaps
     * even while isAutoRefresh stays true.
     */
    private fun isAutoRefreshNeeded() =
        isAutoRefresh && currentBanner.visibility == View.VISIBLE && !paused && isActiveLoad

    /**
     * Read again on each access, so every gate sees the foreground state at that moment.
     */
    private val isAppInForeground
        get() = SystemDeviceManager.isAppInForegroundMode()

    /**
     * In two-view mode the second view is added first and set GONE, so the first view, which is
     * the initial current banner, is the one shown.
     */
    private fun addBannerViews() {
        when (singleBanner) {
            true -> {
                container.addView(currentBanner.getAdView())
            }
            false -> {
                container.addView(secondBanner?.getAdView())
                container.addView(firstBanner?.getAdView())
                secondBanner?.visibility = View.GONE
            }
        }
    }

    /**
     * Every condition must hold; the !isLoaded term keeps a banner that is loaded and waiting to
     * be swapped in from being loaded again.
     */
    private fun isBannerLoadAllowed(banner: BannerAdController?) =
        banner != null && isAppInForeground && !paused &&
                banner.isAutoRefresh && !banner.isPendingLoad() && !delayTimerRunning &&
                !banner.isHeld && !banner.isLoaded

    /**
     * isVisible here is the flag that is set when a show-time hold ends, not the view visibility.
     */
    private fun isCurrentBannerLoadable() =
        currentBanner.isVisible && !currentBanner.isHeld

    /**
     * isActiveLoad is already checked by the only caller, so in practice this reduces to the
     * current banner not loading.
     */
    private fun isReadyForLoad() =
        isActiveLoad && !currentBanner.isPendingLoad()

    private fun logBannerState(banner: BannerAdController) {
        writeLogs("loadCurrentBannerAfterPause isActiveLoad $isActiveLoad")
        writeLogs("loadCurrentBannerAfterPause banner isActive ${banner.isAutoRefresh}")
        writeLogs("loadCurrentBannerAfterPause getIsBannerLoading ${banner.isPendingLoad()}")
        writeLogs("loadCurrentBannerAfterPause isTimerRestartBannerStarted $delayTimerRunning")
        writeLogs("loadCurrentBannerAfterPause getIsBannerShowing ${banner.isHeld}")
        writeLogs("loadCurrentBannerAfterPause banner isLoaded ${banner.isLoaded}")
    }

    /**
     * In two-view mode it switches to the other banner only when that one is loaded and the
     * current one is not held. If neither branch applies, it holds a loaded current banner and
     * starts loading the other. In single mode it only resets the current banner's flags.
     */
    private fun swapBanners() {
        writeLogs("swapBanners")
        if (!singleBanner) {
            // Branch from first to second: the outgoing banner is marked not loaded so the load
            // gate lets it load again, and its next load is posted before the views are switched.
            if (!currentBanner.isHeld && currentBanner == firstBanner) {
                if (secondBanner?.isLoaded == true) {
                    firstBanner?.isLoaded = false
                    firstBanner?.isVisible = false
                    secondBanner?.isVisible = false
                    // The delay argument is evaluated before currentBanner is reassigned, so it
                    // uses the outgoing banner's computeLoadDelay.
                    taskExecutor.runOnUiThreadBanner({
                        if (isActiveLoad && isBannerLoadAllowed(firstBanner)) {
                            showBanner(firstBanner)
                        }
                    },
                        currentBanner.computeLoadDelay()
                    )
                    reattachBanners()
                    if (firstBanner?.getParentView() != null) {
                        firstBanner?.visibility = View.GONE
                        secondBanner?.visibility = View.VISIBLE
                    }
                    writeLogs("banner swap uuid = ${firstBanner?.requestId} to banner uuid = ${secondBanner?.requestId}")
                    // If secondBanner is null, currentBanner keeps pointing at the outgoing
                    // banner.
                    secondBanner?.let { currentBanner = it }
                    currentBanner.isHeld = true
                    // The posted task reads currentBanner when it runs, not when it is posted, so
                    // it releases whichever banner is current at that time and may chain into
                    // another swap.
                    taskExecutor.runOnUiThreadBanner({
                        currentBanner.isHeld = false
                        currentBanner.isVisible = true
                        if (isAutoRefreshNeeded()) {
                            swapBanners()
                        }
                    }, currentBanner.getShowTimeMillis()
                    )
                    currentBanner.markShown()
                    return
                }
            }
            // Mirror branch from second to first; the first branch returns when it runs, so only
            // one of the two runs per call.
            if (!currentBanner.isHeld && currentBanner == secondBanner) {
                if (firstBanner?.isLoaded == true) {
                    secondBanner?.isLoaded = false
                    secondBanner?.isVisible = false
                    firstBanner?.isVisible = false
                    taskExecutor.runOnUiThreadBanner({
                        if (isActiveLoad && isBannerLoadAllowed(secondBanner)) {
                            showBanner(secondBanner)
                        }
                    },
                        currentBanner.computeLoadDelay()
                    )
                    reattachBanners()
                    if (secondBanner?.getParentView() != null) {
                        secondBanner?.visibility = View.GONE
                        firstBanner?.visibility = View.VISIBLE
                    }
                    writeLogs("banner swap uuid = ${secondBanner?.requestId} to banner uuid = ${firstBanner?.requestId}")
                    firstBanner?.let { currentBanner = it }
                    currentBanner.isHeld = true
                    taskExecutor.runOnUiThreadBanner({
                        currentBanner.isHeld = false
                        currentBanner.isVisible = true
                        if (isAutoRefreshNeeded()) {
                            swapBanners()
                        }
                    },
                        currentBanner.getShowTimeMillis()
                    )
                    currentBanner.markShown()
                    return
                }
            }

            // Fallback when the other banner is not ready: keep a loaded current banner on screen
            // for another show time and start loading the other one.
            if (!currentBanner.isHeld && !currentBanner.isShown() && currentBanner.isLoaded) {
                reloadBanner(currentBanner)
                loadCurrentBannerAfterPause(if (currentBanner == firstBanner) secondBanner else firstBanner)
            }
        } else {
            currentBanner.isLoaded = false
            currentBanner.isVisible = false
            currentBanner.isHeld = false
        }
    }

    //region interface section

    override fun load() {
        // Starts the load cycle for the current banner; it does nothing unless setActive(true) was
        // called first and the load gate passes.
        loadCurrentBannerAfterPause(currentBanner)
    }

    /**
     * Sets the callback on both controllers, but returns only the string from the current one.
     */
    override fun listenerOnAdDisplayNetwork(callback: GenericCallback<String>?): String {
        if (currentBanner == firstBanner) {
            secondBanner?.setAdapterNameCallback(callback)
        } else {
            firstBanner?.setAdapterNameCallback(callback)
        }
        return currentBanner.setAdapterNameCallback(callback)
    }

    /**
     * Posted banner tasks are removed first so that no pending retry, load or hold runs against
     * destroyed controllers; the controller references are then dropped, but currentBanner still
     * points at one of them.
     */
    override fun destroy() {
        taskExecutor.removeMainThreadBanner()
        setActive(false)
        firstBanner?.isAutoRefresh = false
        firstBanner?.destroy()
        secondBanner?.isAutoRefresh = false
        secondBanner?.destroy()
        container.removeAllViews()
        firstBanner = null
        secondBanner = null
        currentActivity = null
    }

    /**
     * hasChanged is computed before the assignments below and only controls the log lines. The
     * container and the current banner get the same visibility; the other banner view is not
     * touched.
     */
    override fun setVisibilityInternal(visibility: Int) {
        val hasChanged = visibility != currentBanner.visibility
        container.visibility = visibility
        currentBanner.visibility = visibility
        when (visibility) {
            View.VISIBLE -> {
                // In single mode the manager-level auto refresh is never changed here.
                if (!singleBanner)
                    setAutoRefresh(true)
                if (hasChanged)
                    writeLogs("banner show with uuid = ${currentBanner.requestId}")
            }
            else -> {
                if (!singleBanner)
                    setAutoRefresh(false)
                if (hasChanged)
                    writeLogs("banner hide with uuid = ${currentBanner.requestId}")
            }
        }
    }

    override fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Forwards the same listener to both controllers, so events come from whichever one is
     * showing.
     */
    override fun setListener(listener: FAdsAdmobMediationListener?) {
        (firstBanner)?.setEventListener(listener)
        (secondBanner)?.setEventListener(listener)
    }

    /**
     * hasChanged compares the old mode with the new one before singleBanner is overwritten.
     */
    override fun setFadsParamsUpdated(newFAdsParams: FAdsParams) {
        val hasChanged = singleBanner != newFAdsParams.isSingleViewBanner()
        singleBanner = newFAdsParams.isSingleViewBanner()
        when (singleBanner) {
            true -> {
                currentBanner.updateParams(newFAdsParams)
                currentBanner.setReportEvents(singleBanner)
                writeLogs("single banner view setFadsParamsUpdated ok")
            }
            // In two-view mode both controllers keep the new params as pending, and only the
            // current one applies them at once; the other one is not touched while it may be
            // loading.
            false -> {
                firstBanner?.let {
                    it.setPendingParams(newFAdsParams)
                    if (currentBanner == it) {
                        it.applyNewParams(newFAdsParams)
                    }
                    it.setReportEvents(singleBanner)
                    writeLogs("banner first setFadsParamsUpdated ok")
                }
                secondBanner?.let {
                    it.setPendingParams(newFAdsParams)
                    if (currentBanner == it) {
                        it.applyNewParams(newFAdsParams)
                    }
                    it.setReportEvents(singleBanner)
                    writeLogs("banner second setFadsParamsUpdated ok")
                }
            }
        }
        if (hasChanged) when (singleBanner) {
            false -> {
                // After switching to two-view mode, pendingSwap lets the next loaded banner
                // replace the current one at once, and the hold on the current banner is released.
                pendingSwap = true
                currentBanner.isHeld = false
            }
            // After switching to single mode, the posted banner tasks are removed, the retry flag
            // is cleared so later loads are not blocked, and the view that is not current is
            // hidden.
            true -> {
                taskExecutor.removeMainThreadBanner()
                delayTimerRunning = false
                if (currentBanner == firstBanner) {
                    secondBanner?.visibility = View.GONE
                } else if (currentBanner == secondBanner) {
                    firstBanner?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only the current banner reports this event.
     */
    override fun invokedBlockedZoneClickedEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        currentBanner.reportSdkData(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * Only stores the flag; a load has to be started separately with load().
     */
    override fun setActive(active: Boolean) {
        this.isActiveLoad = active
    }

    /**
     * Only the current banner's ad unit is compared.
     */
    override fun isBannerAdUnitChanged(adUnitId: String?): Boolean {
        return currentBanner.isAdUnitChanged(adUnitId)
    }

    override fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    /**
     * Turning off auto refresh on each controller also fails the load gate for them. The views are
     * hidden through setVisibilityInternal, so bannerVisible stays true and onResume can restore
     * them.
     */
    override fun onPause() {
        paused = true
        firstBanner?.isAutoRefresh = false
        firstBanner?.pause()
        secondBanner?.isAutoRefresh = false
        secondBanner?.pause()
        if (bannerVisible)
            setVisibilityInternal(View.GONE)
    }

    override fun setPlacement(placement: String?) {
        firstBanner?.setPlacement(placement)
        secondBanner?.setPlacement(placement)
    }

    override fun isBannerAdaptive(): Boolean {
        return currentBanner.isAdaptiveEnabled()
    }

    /**
     * Records the requested visibility before applying it; onPause and onResume call
     * setVisibilityInternal directly so the recorded value is kept.
     */
    override fun setVisibility(visibility: Int) {
        bannerVisible = visibility == View.VISIBLE
        setVisibilityInternal(visibility)
    }

    override fun setAnalyticsTag(analyticsTag: String?) {
        firstBanner?.setTag(analyticsTag)
        secondBanner?.setTag(analyticsTag)
    }

    /**
     * Only sets the manager flag; unlike onPause, it does not pause the controllers, clear their
     * auto refresh or hide the views.
     */
    override fun setCustomPause(pause: Boolean) {
        paused = pause
        writeLogs("setCustomPause: $paused")
    }

    override fun isBannerInPause(): Boolean = paused

    /**
     * Restoring VISIBLE calls setAutoRefresh(true) in two-view mode, which turns auto refresh back
     * on for the controllers and can start a load or a swap.
     */
    override fun onResume() {
        paused = false
        firstBanner?.resume()
        secondBanner?.resume()
        if (bannerVisible)
            setVisibilityInternal(View.VISIBLE)
    }

    /**
     * Returns the requested visibility, which can be true while onPause has the views hidden.
     */
    override fun isNeedOnScreen(): Boolean = bannerVisible

    //endregion
}
