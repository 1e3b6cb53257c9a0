/*
 * Keeps two BannerView slots inside one hidden FrameLayout root, so one banner can be on screen
 * while the next loaded banner waits in the other. Loaded banners arrive through a
 * BannerLoadingStateListener subscribed on the water-flow use case: fetchBannerViews drops each
 * into an empty slot, and changeBanners flips which slot is active and visible. When a shown
 * banner with a nonzero liid is reported as an impression, a TimerTask holds back the next swap
 * and water-flow restart for getBannerDelayShowMillis. While that task is set, new arrivals are
 * only stored. visible and hide toggle the root, and isNeedShowBanner records whether a later load
 * should reshow it automatically.
 */
package com.almedex.fadskit.sdk.banner

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.almedex.fadskit.sdk.common.BannerEnabledStateListener
import com.almedex.fadskit.sdk.common.BannerLoadingStateListener
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.invisible
import com.almedex.fadskit.sdk.common.isEmptyChild
import com.almedex.fadskit.sdk.common.isInvisible
import com.almedex.fadskit.sdk.common.isNotEmptyChild
import com.almedex.fadskit.sdk.common.isVisible
import com.almedex.fadskit.sdk.common.safeLet
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.common.visible
import com.almedex.fadskit.sdk.common.system.DisplayManager
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.keys.KEY_BANNER_MAX_PHONE_HEIGHT
import com.almedex.fadskit.sdk.keys.KEY_BANNER_MAX_PHONE_WIDTH
import com.almedex.fadskit.sdk.keys.KEY_BANNER_MAX_TABLET_HEIGHT
import com.almedex.fadskit.sdk.keys.KEY_BANNER_MAX_TABLET_WIDTH
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BannerState
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.LoadingState
import com.almedex.fadskit.sdk.waterflows.BannerWaterFlowUseCase
import com.almedex.fadskit.sdk.waterflows.WaterFlowState
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The activity is read only during construction: the views are built from its base context, and no
 * reference to it is kept as a field.
 */
class BannerPreCacheManager internal constructor(
    activity: WeakReference<Activity>?,
    private val taskExecutor: TaskExecutor,
    private val displayManager: DisplayManager,
    private val bannerWaterFlowUseCase: BannerWaterFlowUseCase
) {

    /**
     * Pixel size computed by setUpSize from the dp maximums. It is null until setUpSize runs, and
     * it is exposed through adBannerSize.
     */
    private var bannerSize: FadsBannerSize? = null
    // Two banner views: one is shown while the other holds the next loaded banner.
    private var firstBanner: BannerView? = null
    private var secondBanner: BannerView? = null
    /**
     * Container for both banner views. It stays null when the activity was already gone at
     * construction; then the view changes in visible and hide, and the position report, do
     * nothing.
     */
    private var root: FrameLayout? = null
    val adBannerSize: FadsBannerSize? get() = bannerSize
    /**
     * Non-null while a delayed-show countdown is pending. isTimerDelayShowNotRunning reads it, and
     * releaseTimerTaskBannerDelayShow clears it when the countdown ends.
     */
    private var timerTaskBannerDelayShow: TimerTask? = null
    /**
     * A single Timer serves the whole manager; each countdown schedules a new task on it.
     */
    private var startTimerDelayShow: Timer = Timer()
    private var bannerLoadingStateListener: BannerLoadingStateListener? = null
    private var bannerEnabledStateListener: BannerEnabledStateListener? = null

    /**
     * Auto-show flag: hide(true) sets it, visible() clears it, and fetchViewBanner checks it
     * together with isBannersVisible.
     */
    private val isNeedShowBanner = AtomicBoolean(false)
    val parentView: View? get() = root

    /**
     * Both listeners are created before the views, but neither is subscribed here. Subscription
     * happens through subscribeOnBannerEnabledState, enableBanner and visible.
     */
    init {
        bannerLoadingStateListener = creteBannerLoadingListener()
        bannerEnabledStateListener = creteBannerEnabledStateListener()
        initialization(activity)
    }

    private fun creteBannerLoadingListener() =
        object : BannerLoadingStateListener {
            override fun onBannerState(state: BannerState) {
                when (state.loadingState) {
                    // Only LOADED states are acted on; the slot filling is posted through
                    // runOnUiThreadBanner so the view tree is changed there.
                    LoadingState.LOADED -> taskExecutor.runOnUiThreadBanner { fetchBannerViews(state) }
                    else -> {/*no-op*/
                    }
                }
            }
        }

    private fun creteBannerEnabledStateListener() =
        object : BannerEnabledStateListener {
            override fun onBannerEnabled(isEnabled: Boolean) {
                if (isEnabled) {
                    enableBanner()
                } else {
                    // Disabling hides with the auto-show flag false, so a later load does not
                    // bring the root back by itself.
                    hide(false)
                }
            }
        }

    fun subscribeOnBannerEnabledState() {
        bannerEnabledStateListener?.let {
            bannerWaterFlowUseCase.subscribeBannerEnabledState(it)
            LogManager.log(
                LogMessages.BANNER_SUBSCRIBE_BANNER_ENABLED_STATE_PRE_CACHE_MANAGER.text,
                isNeedShowBanner.get()
            )
        }
    }

    /**
     * The posted block subscribes to loading states and starts the water flow if both slots are
     * empty. The log line runs at once, before that block.
     */
    fun enableBanner() {
        taskExecutor.runOnUiThreadBanner {
            subscribeBannerLoadingState()
            bannerWaterFlowUseCase.needWaitEndOfLoading(false)
            loadBannerIfCacheEmpty()
        }
        LogManager.log(LogMessages.BANNER_ENABLE_CACHE_MANAGER.text)
    }

    private fun subscribeBannerLoadingState() {
        bannerLoadingStateListener?.let {
            bannerWaterFlowUseCase.subscribeBannerLoadingState(it)
            LogManager.log(
                LogMessages.BANNER_SUBSCRIBE_BANNER_LOADING_STATE_PRE_CACHE_MANAGER.text,
                it
            )
        }
    }

    /**
     * If the reference is null or cleared, nothing is built: firstBanner, secondBanner and root
     * stay null, and every safeLet path below does nothing.
     */
    private fun initialization(activity: WeakReference<Activity>?) {
        val rootLayout = activity?.get()?.let {
            it.baseContext.let { context ->
                FrameLayout(context).apply {
                    tag = "main_banner_container"
                    // The root starts hidden. visible() acts only when the root is invisible,
                    // which lets the first visible() call subscribe and show a banner.
                    invisible()
                    // Both slots get the same layer-type setting from the use case.
                    bannerWaterFlowUseCase.isAccelerationEnabled().let { accelerationEnabled ->
                        firstBanner = BannerView(context).also { banner ->
                            banner.setUpBannerLayerType(accelerationEnabled)
                            addViewInRoot(banner)
                            banner.invisible()
                        }
                        secondBanner = BannerView(context).also { banner ->
                            banner.setUpBannerLayerType(accelerationEnabled)
                            addViewInRoot(banner)
                            banner.invisible()
                        }
                    }
                    // root is assigned only after both slots have been added to it.
                    root = this
                }
            }
        }
        if (rootLayout == null) LogManager.log(LogMessages.ACTIVITY_IS_NULL.text, "init BannerPreCacheManager")
    }

    /**
     * A failed addView is logged and swallowed; the slot field is still set, leaving a banner view
     * with no parent.
     */
    private fun FrameLayout.addViewInRoot(banner: View) = try {
        addView(banner)
    } catch (e: Exception) {
        LogManager.log(LogMessages.BANNER_ADDED_TO_VIEW_ERROR.text, banner.toString())
    }

    /**
     * Hides, deactivates and empties the outgoing slot so it becomes the empty slot
     * fetchBannerViews fills next. The incoming slot is marked active even when the root is hidden
     * or detached. In that case it stays invisible, no impression is sent, and showReadyBanner
     * later finds it through isActiveBanner.
     */
    @Synchronized
    private fun changeBanners(oldView: BannerView, newView: BannerView) {
        oldView.invisible()
        oldView.isActiveBanner.set(false)
        oldView.removeAllViews()
        newView.apply {
            isActiveBanner.set(true)
            if (isParentViewVisible() && isParentViewHasParent()) {
                this.visible()
                onBannerReadyToSwamp(this, this.networkModelLineItem)
                // Restarts immediately (true) when the use case asks for a request without the
                // timer; otherwise the restart goes through the visibility and attachment checks
                // in restartWaterFlowIsAllow.
                if (bannerWaterFlowUseCase.checkIsNeedSendRequestWithoutTimer()) {
                    bannerWaterFlowUseCase.restartWaterFlow(true)
                } else {
                    restartWaterFlowIsAllow()
                }
            }
        }
    }

    /**
     * A new water-flow run starts only when both slots hold nothing and the flow state is NONE. A
     * flow in any other state is left alone.
     */
    private fun loadBannerIfCacheEmpty() {
        safeLet(firstBanner, secondBanner) { first, second ->
            if (first.isEmptyChild && second.isEmptyChild) {
                if (bannerWaterFlowUseCase.currentWaterFlowState() == WaterFlowState.NONE) {
                    bannerWaterFlowUseCase.restartWaterFlow(true)
                }
                LogManager.log(
                    LogMessages.CHECK_IF_NEED_CALL_PREPARE_WATER_FLOW.text,
                    first.isEmptyChild,
                    second.isEmptyChild,
                    bannerWaterFlowUseCase.currentWaterFlowState()
                )
            }
        }
    }

    /**
     * Works only while either slot lacks a size, so calls after the first successful one change
     * nothing.
     */
    fun setUpSize(isTabletSize: Boolean) {
        trySafety {
            safeLet(firstBanner, secondBanner) { first, second ->
                if (first.bannerSize == null || second.bannerSize == null) {
                    val bannerMaxSize = initBannerMaxSize(isTabletSize)
                    // The use case receives the dp maximums, while the views get pixel values
                    // converted by displayManager.
                    bannerWaterFlowUseCase.setUpBannerSize(bannerMaxSize)
                    val size = FadsBannerSize(
                        displayManager.dpToPx(bannerMaxSize.bannerWidth),
                        displayManager.dpToPx(bannerMaxSize.bannerHeight)
                    )
                    bannerSize = size
                    firstBanner?.setAdSize(size)
                    secondBanner?.setAdSize(size)
                    val layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ).apply {
                        // The root fills its parent, and its content sits at the bottom, centred
                        // horizontally.
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    }
                    root?.layoutParams = layoutParams
                    LogManager.log(
                        LogMessages.BANNER_VIEW_SIZE.text,
                        bannerMaxSize.bannerWidth,
                        bannerMaxSize.bannerHeight
                    )
                }
            }
        }
    }

    /**
     * The tablet or phone maximum keys are dp values; setUpSize converts them to pixels.
     */
    private fun initBannerMaxSize(isTabletSize: Boolean): FadsBannerSize =
        if (isTabletSize) FadsBannerSize(KEY_BANNER_MAX_TABLET_WIDTH, KEY_BANNER_MAX_TABLET_HEIGHT) else FadsBannerSize(
            KEY_BANNER_MAX_PHONE_WIDTH, KEY_BANNER_MAX_PHONE_HEIGHT
        )


    fun isNeedShowBannerAutomatically() = isNeedShowBanner.get()

    fun isNeedShowBannerAutomatically(isNeedShowBannerAutomatically: Boolean) {
        isNeedShowBanner.set(isNeedShowBannerAutomatically)
        LogManager.log(LogMessages.BANNER_IS_NEED_SHOW_AFTER_HIDE.text, isNeedShowBanner.get())
    }

    /**
     * The auto-show flag is cleared first. Subscription and showReadyBanner run only when the root
     * goes from invisible to visible, so a repeat call only reports the position again.
     */
    fun visible() {
        LogManager.log(LogMessages.SHOW_BANNER.text, root?.isVisible)
        isNeedShowBanner.set(false)
        root?.let { rootView ->
            if (rootView.isInvisible) {
                subscribeBannerLoadingState()
                rootView.visible()
                showReadyBanner()
            }
        }
        sentFAdsBannerPosition()
    }

    /**
     * The root is hidden only if it is shown, but the flag is always stored, so hide(true) on an
     * already hidden root still turns auto-show on. The delay countdown and subscriptions are left
     * as they are.
     */
    fun hide(isNeedShowBannerAutomatically: Boolean) {
        root?.apply {
            if (isInvisible.not()) {
                this.invisible()
            }
        }
        isNeedShowBanner.set(isNeedShowBannerAutomatically)
        LogManager.log(LogMessages.HIDE_BANNER.text, root?.isVisible, isNeedShowBanner.get())
    }

    private fun showReadyBanner() {
        safeLet(firstBanner, secondBanner) { first, second ->
            when {
                // Cold start: no slot is both filled and active, and no countdown is pending. For
                // example, if first holds a banner that was never activated and second is empty,
                // first becomes active and visible. If a countdown is pending, the active-slot
                // branches below are tried instead; if neither slot is active, the state error is
                // logged.
                isColdStartBanner(first, second) && isTimerDelayShowNotRunning() -> {
                    first.isActiveBanner.set(true)
                    first.visible()
                    // resetBannerId sets bannerId to -1 and clears the model, so a banner that was
                    // already reported is not reported again here.
                    if (first.isNotEmptyChild && (first.bannerId.get() != -1 || first.networkModelLineItem != null)) {
                        onBannerReadyToSwamp(first, first.networkModelLineItem)
                        restartWaterFlowIsAllow()
                    } else {
                        LogManager.log(LogMessages.BANNER_COLD_WF.text, first.isEmptyChild)
                        restartWaterFlowIsAllow()
                    }
                }
                // first is checked before second, so if both were flagged active, first wins.
                first.isActiveBanner.get() -> {
                    first.visible()
                    startWaterFlowAfterPauseMode(first)
                }
                second.isActiveBanner.get() -> {
                    second.visible()
                    startWaterFlowAfterPauseMode(second)
                }
                else -> LogManager.log(LogMessages.BANNER_STATE_ERROR.text)
            }
            LogManager.log(
                LogMessages.SHOW_READY_BANNER.text,
                "firstBanner isVisible:",
                first.isVisible,
                "first.childCount: ",
                first.childCount,
                "secondBanner isVisible:",
                second.isVisible,
                "second.childCount: ",
                second.childCount
            )
            LogManager.log(
                LogMessages.SHOW_READY_BANNER.text,
                "firstBanner isActive:",
                first.isActiveBanner.get(),
                "first.childCount: ",
                first.childCount,
                "secondBanner isActive:",
                second.isActiveBanner.get(),
                "second.childCount: ",
                second.childCount
            )
        }
    }

    /**
     * Does nothing while a countdown is pending. If one slot is empty and banners are on screen,
     * the current banner is reported and the water flow is restarted; otherwise swampBanners moves
     * to the stored banner.
     */
    private fun startWaterFlowAfterPauseMode(bannerView: BannerView) {
        LogManager.log(
            LogMessages.BANNER_WF_SEND_REQUEST_WITHOUT_TIMER.text,
            bannerWaterFlowUseCase.checkIsNeedSendRequestWithoutTimer()
        )
        if (isTimerDelayShowNotRunning()) {
            if (isLoadedOnlyOneBanner() && isBannersVisible()) {
                if (bannerWaterFlowUseCase.checkIsNeedSendRequestWithoutTimer()) {
                    onBannerReadyToSwamp(bannerView, bannerView.networkModelLineItem)
                    bannerWaterFlowUseCase.restartWaterFlow(true)
                } else {
                    onBannerReadyToSwamp(bannerView, bannerView.networkModelLineItem)
                    restartWaterFlowIsAllow()
                }
            } else {
                swampBanners()
            }
        }
    }

    /**
     * True when neither slot is both filled and active, for example on a fresh start when both are
     * empty.
     */
    private fun isColdStartBanner(first: BannerView, second: BannerView) =
        (first.isEmptyChild || first.isActiveBanner.get().not()) &&
                (second.isEmptyChild || second.isActiveBanner.get().not())

    private fun isTimerDelayShowNotRunning(): Boolean {
        LogManager.log(LogMessages.TIMER_DELAY_SHOW_START_IS_NOT_RUNNING.text, timerTaskBannerDelayShow == null)
        return timerTaskBannerDelayShow == null
    }

    /**
     * Also true when both slots are empty; false when either view is missing.
     */
    private fun isLoadedOnlyOneBanner() = safeLet(firstBanner, secondBanner) { first, second ->
        LogManager.log(LogMessages.IS_LOADED_ONLY_ONE_BANNER.text, first.isEmptyChild, second.isEmptyChild)
        first.isEmptyChild || second.isEmptyChild
    } ?: false

    /**
     * Reporting the impression clears the slot's ids, so it cannot be reported twice. The
     * countdown starts only for a nonzero liid, so a model with liid 0 is reported without
     * delaying the next swap.
     */
    private fun onBannerReadyToSwamp(banner: BannerView, networkModel: LineItemNetworksModel?) {
        networkModel?.let {
            bannerWaterFlowUseCase.sentCustomEventImpressionBanner(networkModel)
            banner.resetBannerId()
            if (networkModel.liid.get() != 0) startTimerDelayShow()
        }
            ?: LogManager.log(LogMessages.BANNER_IMPRESSION_MODEL_IS_NULL.text, networkModel)
    }

    /**
     * If scheduling throws, the end-of-countdown block is posted at once, so the swap and restart
     * still happen, just without the delay.
     */
    private fun startTimerDelayShow() {
        LogManager.log(LogMessages.TIMER_DELAY_SHOW_START_IS_RUNNING.text, true)
        val delay = bannerWaterFlowUseCase.getBannerDelayShowMillis()
        try {
            LogManager.log(
                LogMessages.TIMER_DELAY_SHOW_START.text,
                bannerWaterFlowUseCase.getBannerDelayShowMillis(),
                isBannersVisible()
            )
            // The timer thread only posts the work; all view changes happen in
            // functionPrepareWaterFlow on the banner UI thread.
            val task = object : TimerTask() {
                override fun run() {
                    taskExecutor.runOnUiThreadBanner(functionPrepareWaterFlow())
                }
            }
            // The field is set before schedule, so isTimerDelayShowNotRunning already returns
            // false even if scheduling then fails.
            timerTaskBannerDelayShow = task
            startTimerDelayShow.schedule(task, delay)
        } catch (e: Exception) {
            taskExecutor.runOnUiThreadBanner(functionPrepareWaterFlow())
            LogManager.log(LogMessages.TIMER_DELAY_SHOW_ERROR.text, e.localizedMessage)
        }
    }

    private fun functionPrepareWaterFlow(): () -> Unit = {
        LogManager.log(
            LogMessages.TIMER_DELAY_SHOW_BANNER_END.text,
            bannerWaterFlowUseCase.getBannerDelayShowMillis(),
            isBannersVisible(), isParentViewVisible()
        )
        releaseTimerTaskBannerDelayShow()
        if (isBannersVisible()) {
            // The countdown was released just above, so fetches and resumes after this point are
            // no longer held back. The swap and restart happen only while banners are on screen.
            LogManager.log(LogMessages.BANNER_CALL_PREPARE_WATER_FLOW.text, isBannersVisible())
            swampBanners()
            restartWaterFlowIsAllow()
        }
    }

    /**
     * Swaps only from a visible slot to a filled, hidden one. For example, with first visible and
     * second filled but invisible, it calls changeBanners(first, second). Any other combination is
     * logged and the views are left alone.
     */
    private fun swampBanners() {
        safeLet(firstBanner, secondBanner) { first, second ->
            LogManager.log(
                LogMessages.SWAMP_BANNERS.text,
                "firstBanner isVisible: ",
                first.isVisible,
                "secondBanner isVisible: ",
                second.isVisible,
                first.isNotEmptyChild,
                second.isNotEmptyChild
            )
            when {
                first.isVisible && second.isNotEmptyChild && second.isInvisible -> {
                    changeBanners(first, second)
                }
                second.isVisible && first.isNotEmptyChild && first.isInvisible -> {
                    changeBanners(second, first)
                }
                else -> {
                    LogManager.log(
                        LogMessages.SWAMP_BANNERS.text,
                        " !ERROR!: firstBanner isVisible: ",
                        first.isVisible,
                        "secondBanner isVisible: ",
                        second.isVisible,
                        first.isNotEmptyChild,
                        second.isNotEmptyChild
                    )
                }
            }
        }
    }

    /**
     * Needs the root visible and at least one slot visible; this gates post-countdown swaps and
     * auto-show.
     */
    fun isBannersVisible() =
        parentView?.isVisible == true && (firstBanner?.isVisible == true || secondBanner?.isVisible == true)

    private fun restartWaterFlowIsAllow() {
        LogManager.log(
            LogMessages.BANNER_WATER_FLOW_START_IF_ALLOWED.text,
            isParentViewVisible(),
            isParentViewHasParent(),
            isLoadedOnlyOneBanner()
        )
        // && binds tighter than ||, so the check reads (visible and attached) or only one loaded.
        // A state with a single loaded banner therefore restarts even while the root is hidden or
        // detached. The false argument is the timer-respecting restart, unlike the true used
        // elsewhere.
        if (isParentViewVisible() && isParentViewHasParent() || isLoadedOnlyOneBanner()) {
            bannerWaterFlowUseCase.restartWaterFlow(false)
        }
    }

    private fun BannerView.resetBannerId() {
        // -1 marks a slot with no pending report; showReadyBanner tests for this value.
        bannerId.set(-1)
        creativeId = null
        realRevenueFromNetwork = null
        networkModelLineItem = null
    }

    /**
     * Runs when the countdown fires, so the cancel usually finds the task already run. Nulling the
     * field is what reopens the show paths.
     */
    private fun releaseTimerTaskBannerDelayShow() = trySafety {
        timerTaskBannerDelayShow?.cancel()
        timerTaskBannerDelayShow = null
        LogManager.log(LogMessages.TIMER_DELAY_SHOW_START_IS_RUNNING.text, timerTaskBannerDelayShow)
    }

    private fun isParentViewVisible() = parentView?.isVisible == true
    private fun isParentViewHasParent() = parentView?.parent != null

    /**
     * Reports the root and its current width and height to the service locator's delegate. Nothing
     * happens when the locator, delegate or root is null.
     */
    private fun sentFAdsBannerPosition() {
        val rootView = parentView
        rootView?.apply {
            val serviceLocator = FadsKitServiceLocator.serviceLocator
            serviceLocator?.fAdsKitSetDelegate()?.FAdsBannerPosition(this, width, height)
        }
    }

    /**
     * Returns the first visible slot, checking first before second, or null when neither slot is
     * visible.
     */
    private fun getCurrentBanner(): View? = when {
        firstBanner != null && firstBanner!!.isVisible -> firstBanner
        secondBanner != null && secondBanner!!.isVisible -> secondBanner
        else -> null
    }

    /**
     * Fills the first empty slot, trying first before second; if both are filled, the downloaded
     * view is not placed. A null result from safeLet is logged as missing banner views.
     */
    private fun fetchBannerViews(state: BannerState) {
        try {
            val view = state.view
            if (view != null) {
                if (safeLet(firstBanner, secondBanner) { first, second ->
                    when {
                        first.isEmptyChild -> {
                            fetchViewBanner(view, first, state)
                        }
                        second.isEmptyChild -> {
                            fetchViewBanner(view, second, state)
                        }
                        else -> /*no-op*/
                        {
                        }
                    }
                } == null) {
                    LogManager.log(
                        LogMessages.BANNER_ADDED_TO_VIEW_ERROR.text,
                        "firstBanner is null",
                        " secondBanner is null"
                    )
                }
            }
        } catch (e: Exception) {
            LogManager.log(LogMessages.BANNER_ADDED_TO_VIEW_ERROR.text, "fetchBannerViews ", e.localizedMessage)
        }
    }

    /**
     * Stores the ids and model, then replaces the slot's content. Showing is decided only when no
     * countdown is pending. With a countdown pending, the banner just waits and is swapped in
     * after the countdown ends.
     */
    @Synchronized
    private fun fetchViewBanner(downloadedView: View, bannerView: BannerView, state: BannerState) {
        bannerView.apply {
            bannerId.set(state.liidNetworkId)
            creativeId = state.creativeId
            realRevenueFromNetwork = state.realRevenueFromNetwork
            networkModelLineItem = state.readNetworkModel()
            removeAllViews()
            addView(downloadedView)
            if (isTimerDelayShowNotRunning()) {
                // isBannersVisible already requires the root to be visible, so visible() here
                // mostly clears the auto-show flag and reports the position.
                if (checkIsNeedShowBannerAfterOnPause()) {
                    this@BannerPreCacheManager.visible()
                } else {
                    when {
                        isParentViewVisible() -> {
                            when {
                                bannerView.isVisible -> {
                                    // The slot is visible but was empty, for example after a cold
                                    // start with no banner, so the new banner is reported at once
                                    // instead of being swapped in.
                                    onBannerReadyToSwamp(bannerView, state.readNetworkModel())
                                    restartWaterFlowIsAllow()
                                }
                                else -> swampBanners()
                            }
                        }
                        else -> {
                            LogManager.log(
                                LogMessages.BANNER_ADDED_TO_VIEW_TRY_TO_SHOW_ERROR.text,
                                "Banner isEmptyChild(): ",
                                bannerView.isEmptyChild,
                                bannerId.get(),
                                bannerView.isVisible,
                                isParentViewVisible(),
                                state.networkName
                            )
                        }
                    }
                }
            }
        }
        LogManager.log(
            LogMessages.BANNER_ADDED_TO_VIEW.text,
            "Banner isEmptyChild(): ",
            bannerView.isEmptyChild,
            bannerView.bannerId.get(),
            bannerView.isVisible,
            isParentViewVisible(),
            state.networkName
        )
    }

    /**
     * True only when banners are on screen and auto-show was requested by hide(true).
     */
    private fun checkIsNeedShowBannerAfterOnPause() = isBannersVisible() && isNeedShowBannerAutomatically()

}
