/*
 * Runs the ad SDK's startup and its work at runtime. initialize() waits for a stored consent
 * state, registers one activity lifecycle callback and fetches an advertising id on a background
 * thread. It then replays the settings the client stored in FadsWrapperState and requests the
 * remote config. When a config response arrives, ad network adapters are initialized and their
 * completion callbacks are counted against mapInitializedSDK. Once every adapter has reported, or
 * a 3000 ms timer fires, the banner, interstitial and rewarded water flows are prepared. The
 * public enable, show and ready-state methods check config readiness and full-screen visibility
 * before they delegate to use cases reached through the service locator, and clearData tears all
 * of this down.
 */
package com.almedex.fadskit.sdk.initialization

import android.app.Activity
import android.content.Context
import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfigSdkInitializationListener
import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfiguration
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.cmp.injection.CmpServiceLocator
import com.almedex.fadskit.sdk.common.FullAdStateVisibility
import com.almedex.fadskit.sdk.common.LifeCycleManager
import com.almedex.fadskit.sdk.common.injection.FadsCommonFactory
import com.almedex.fadskit.sdk.common.safeLet
import com.almedex.fadskit.sdk.common.trySafety
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.keys.DELAY_IF_ERROR_TO_SHOW_BANNER
import com.almedex.fadskit.sdk.keys.READY_STATE_LOADED
import com.almedex.fadskit.sdk.keys.READY_STATE_NOT_CACHED
import com.almedex.fadskit.sdk.keys.READY_STATE_NOT_ENABLED
import com.almedex.fadskit.sdk.keys.READY_STATE_SKIP_BY_DELAY
import com.almedex.fadskit.sdk.keys.READY_STATE_SKIP_BY_REWARDED_DELAY
import com.almedex.fadskit.sdk.keys.READY_STATE_SOMETHING_PRESENTED
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.waterflows.WaterFlowState
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One controller owns one Timer, the two adapter listeners built in init, and the counter and map
 * that decide when network initialization is finished.
 */
class FadsKitController(private val fadsKitServiceLocator: FadsKitServiceLocator) : FadsKitSDK {

    /**
     * Set by subscribeOnActivityEvents and invoked at the end of clearData. It is then reset to
     * null so that a later teardown does not call it again.
     */
    private var clearResourceCallback: (() -> Unit)? = null

    /**
     * This is the single Timer behind the initialization timeout, and clearData cancels it.
     * startTimerAdvertisingSDKTimeOut wraps schedule in try/catch, so a scheduling failure only
     * cancels the pending task and logs.
     */
    private val timerInitializationAdvertisingSDK: Timer by lazy {
        Timer()
    }

    /**
     * Delay in milliseconds before the timeout task runs if the adapters have not all reported.
     */
    private val customDelayForTimerAdvertisingSDKTask: Long by lazy {
        3000L
    }

    @Volatile
    private var timerAdvertisingSDKTaskInitializationSDK: TimerTask? = null

    /**
     * Assigned once in init and never reassigned in this class. requestConfig hands it to adapter
     * initialization through safeLet together with the network listener.
     */
    @Volatile
    private var fadsAdapterConfigSdkInitializationListener: FadsAdapterConfigSdkInitializationListener? = null

    /**
     * Also assigned once in init. It is called once per network that finishes, and it compares the
     * counter with mapInitializedSDK.
     */
    @Volatile
    private var fadsOnNetworkInitializationFinishedListener: FadsOnNetworkInitializationFinishedListener? = null

    /**
     * Counts the network-finished callbacks since the last reset. When it equals
     * mapInitializedSDK.size, every registered adapter has reported.
     */
    private val sizeOfInitializedSDK: AtomicInteger = AtomicInteger(0)
    /**
     * Set true once initialize passes its consent check, so the startup sequence runs only once
     * per controller.
     */
    private val isInitialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * Records that initialize was refused. Together with isInitialized still false, this lets
     * fAdsKitSetGDPR retry initialize after consent is stored.
     */
    private val isInitializedCalled: AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds the adapters reported by onInitializationFinished, in insertion order. It is
     * synchronized because the Timer thread reads and clears it as well as the adapter callbacks.
     */
    private val mapInitializedSDK: MutableMap<String, FadsAdapterConfiguration> =
        Collections.synchronizedMap(linkedMapOf())

    /**
     * Created lazily and passed to the repository whenever interstitial or rewarded is enabled. It
     * forwards each full-screen visibility change to protectionForEmptyFullscreenDisabled.
     */
    private val fullAdVisibilityStateListener by lazy {
        object : FullAdStateVisibility {
            override fun onVisibilityChanged(isVisible: Boolean) {
                protectionForEmptyFullscreenDisabled(isVisible)
            }
        }
    }

    init {
        fadsAdapterConfigSdkInitializationListener = fadsAdapterConfigSdkInitializationListener()
        fadsOnNetworkInitializationFinishedListener = fadsOnNetworkInitializationFinishedListener()
    }

    /**
     * Attaches the banner container to the activity using the pre-cache manager's current size.
     * Both callers run setUpSize(isTablet()) first, so the size matches the device type.
     */
    private fun addBannerContentToActivity(activity: Activity) {
        fadsKitServiceLocator.fadsUIManager()
            .addContentViewInActivity(activity, fadsKitServiceLocator.bannerPreCacheManager().adBannerSize)
    }

    /**
     * Cancels only the pending task and drops its reference; the Timer itself is left running for
     * later schedules.
     */
    private fun cancelTimerAdvertisingSDKTimeOut() {
        timerAdvertisingSDKTaskInitializationSDK?.cancel()
        timerAdvertisingSDKTaskInitializationSDK = null
    }

    /**
     * Maps the water-flow type string to its flow and arms that flow's timer for a missing close
     * callback. Any other string does nothing.
     */
    private fun checkIfCallbackClosedDoNotReceived(typeWf: String) {
        when (typeWf) {
            "interstitial" -> {
                fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.startTimerIfCallbackClosedDoNotReceived()
            }
            "rewarded" -> {
                fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.startTimerIfCallbackClosedDoNotReceived()
            }
        }
    }

    /**
     * An activity counts as root when its canonical class name equals the stored banner root name,
     * or when it is the same instance the service locator holds.
     */
    @Synchronized
    private fun checkIsActivityTheRoot(activity: Activity): Boolean {
        return ((fadsKitServiceLocator.fadsUIManager().bannerRootActivityName == activity::class.java.canonicalName)
                || fadsKitServiceLocator.getActivity() == activity)
    }

    /**
     * Returns true only while no adapter has reported into the map and the initialization use case
     * says the settings hold no SDKs to initialize. A non-empty map, or no current activity, gives
     * false.
     */
    private fun checkIsAllNetworksInitialized(initializedSDK: Map<String, FadsAdapterConfiguration>): Boolean {
        var isAllInitialized = false
        if (initializedSDK.isEmpty()) {
            val activity = fadsKitServiceLocator.getActivity()
            activity?.let {
                LogManager.log(LogMessages.CHECK_IS_ALL_NETWORK_READY.text)
                isAllInitialized = FadsCommonFactory.fadsInitializationSDKUseCase(WeakReference(activity))
                    .isInitializeSDKsEmpty(fadsKitServiceLocator.fadsKitRepository().getFadsSettings())
            }
            if (isAllInitialized) {
                isAllInitialized = true
            }
        }
        return isAllInitialized
    }

    /**
     * Re-shows the banner only if the client last asked for it to be visible and banners are
     * enabled, reusing the stored placement and tag. It runs after a full-screen ad hides and as
     * the delayed retry from showBanner.
     */
    private fun checkIsNedShowBanner(activity: Activity) {
        val isBannerVisibleState = FadsWrapperState.getFAdsKitBannerSetVisible()?.first ?: false
        val isBannerEnable = isBannerEnabled()
        if (isBannerVisibleState && isBannerEnable) {
            val placement = FadsWrapperState.getFAdsKitBannerSetVisible()?.second
            showBanner(activity, placement, fadsKitServiceLocator.fadsKitRepository().readBannerTag())
        }
    }

    /**
     * The banner step is handed to the task executor's banner UI runner. Interstitial and rewarded
     * are then prepared directly on the calling thread.
     */
    private fun checkWhichWaterFlowNeedsToStart() {
        prepareWaterFlowBanner()
        prepareWaterFlowInterstitial()
        prepareWaterFlowRewarded()
        LogManager.log(LogMessages.CHECK_WHICH_WATER_FLOW_NEED_TO_START.text)
    }

    /**
     * Teardown used as the lifecycle manager's clear callback. It proceeds only while the static
     * service locator exists. Banners are hidden and all three ad types switched off first; then
     * tasks and timers are stopped, the lifecycle callback is unregistered, and the locators are
     * swapped.
     */
    private fun clearData() {
        LogManager.log(LogMessages.CLEAR_DATA.text)
        if (FadsKitServiceLocator.serviceLocator != null) {
            trySafety {
                hideAllViewsData()
                fadsKitServiceLocator.fadsUIManager().removeContentViewFromActivity()
                fAdsKitBannerEnable(null, false)
                fAdsKitInterstitialEnable(false)
                startRewardedWaterFlow(false)
                FadsKitServiceLocator.serviceLocator?.taskExecutor()?.stopAll()
                cancelTimerAdvertisingSDKTimeOut()
                timerInitializationAdvertisingSDK.cancel()
                // Unregistering goes through this instance's locator, before the static locators
                // are swapped.
                fadsKitServiceLocator.getActivity()?.application?.unregisterActivityLifecycleCallbacks(
                    fadsKitServiceLocator.lifeCycleManager()
                )
                FadsKitServiceLocator.swap()
                CmpServiceLocator.swap()
                FadsCommonFactory.clearData()
                // The client callback runs after the SDK state has been released. It is then
                // cleared, so each subscription fires at most once.
                clearResourceCallback?.invoke()
                LogManager.log(LogMessages.CLEAR_DATA.text, clearResourceCallback)
                clearResourceCallback = null
            }
        }
    }

    /**
     * An empty map means there is nothing to wait for, so the timeout is cancelled and the water
     * flows start at once. Otherwise the entries are added to mapInitializedSDK for the network
     * listener to count against.
     */
    private fun fadsAdapterConfigSdkInitializationListener(): FadsAdapterConfigSdkInitializationListener {
        return object : FadsAdapterConfigSdkInitializationListener {
            override fun onInitializationFinished(adapterConfigurations: Map<String, FadsAdapterConfiguration>) {
                if (adapterConfigurations.isEmpty()) {
                    cancelTimerAdvertisingSDKTimeOut()
                    checkWhichWaterFlowNeedsToStart()
                } else {
                    mapInitializedSDK.putAll(adapterConfigurations)
                }
            }
        }
    }

    /**
     * Example with 3 adapters in the map: callbacks 1 and 2 raise the counter to 1 and 2. Callback
     * 3 makes it 3, equal to the size, so the timeout is cancelled, the counters are reset and the
     * flows start. With an empty map and settings that list SDKs, the counter rises but never
     * matches, and the timeout task starts the flows instead.
     */
    private fun fadsOnNetworkInitializationFinishedListener(): FadsOnNetworkInitializationFinishedListener {
        return FadsOnNetworkInitializationFinishedListener { _, _ ->
            if (checkIsAllNetworksInitialized(mapInitializedSDK)) {
                cancelTimerAdvertisingSDKTimeOut()
                checkWhichWaterFlowNeedsToStart()
            } else {
                sizeOfInitializedSDK.incrementAndGet()
                if (mapInitializedSDK.size == sizeOfInitializedSDK.get()) {
                    cancelTimerAdvertisingSDKTimeOut()
                    // The reset comes before the flows start. A timeout task that runs afterwards
                    // therefore finds both the counter and the map empty and does not start the
                    // flows a second time.
                    resetStatusInitializationAdvertisingSDK()
                    checkWhichWaterFlowNeedsToStart()
                }
            }
        }
    }

    /**
     * Hides banners only when some are visible. This path uses hide(true), while hideBanner uses
     * hide(false).
     */
    private fun hideAllViewsData() {
        if (fadsKitServiceLocator.bannerPreCacheManager().isBannersVisible()) {
            fadsKitServiceLocator.bannerPreCacheManager().hide(true)
            LogManager.log(LogMessages.BANNER_HIDE_ALL_VIEWS_ON_PAUSE.text)
        }
    }

    /**
     * Builds a lifecycle callback only when the locator has none, stores it there and registers it
     * on the current activity's application. Its clear callback is clearData.
     */
    private fun initActivityLifecycleCallbacks() {
        if (fadsKitServiceLocator.lifeCycleManager() == null) {
            val currentCallback = LifeCycleManager(
                { activityOnStart: Activity -> onStart(activityOnStart) },
                { activityOnResume: Activity -> onResume(activityOnResume) },
                { activityOnPause: Activity -> onPause(activityOnPause) },
                { clearData() },
                { onActivityStopped: Activity -> onActivityStopped(onActivityStopped) }
            )
            fadsKitServiceLocator.initLifeCycleManager(currentCallback)
            fadsKitServiceLocator.getActivity()?.application?.registerActivityLifecycleCallbacks(
                currentCallback
            )
        }
    }

    /**
     * The unique id is set up on the caller's thread, while the advertising id client is created
     * on a background thread and given the callback. The rest of initialize therefore runs
     * wherever createAdvertisingIdClient invokes it.
     */
    private fun initAdvertisingIdClient(callback: () -> Unit) {
        fadsKitServiceLocator.deviceModule().deviceManager.initUniqueID()
        fadsKitServiceLocator.taskExecutor().runOnBackgroundThread {
            fadsKitServiceLocator.deviceModule().deviceManager.createAdvertisingIdClient(callback)
        }
    }

    /**
     * Replays the settings that the client made before initialization through the same public
     * setters. The order is logs and user id, then delegate, URLs and pad flag, then the three
     * enable flags, and banner visibility last. Each is applied only if it was stored, except the
     * URLs.
     */
    private fun initFirstInitialState() {
        trySafety {
            FadsWrapperState.getFAdsKitEnableLogs()?.let {
                fAdsKitEnableLogs(it.get())
                LogManager.log(LogMessages.APPLY_FLAGS_BEFORE_INIT_LOGS.text, it.get())
            }
            FadsWrapperState.readUserId()?.let {
                fadsKitSetUserIdFromClient(it)
            }

            FadsWrapperState.getListener()?.let {
                fAdsKitSetDelegate(it)
                LogManager.log(LogMessages.APPLY_FLAGS_BEFORE_INIT_LOGS.text, it)
            }
            // URLs are always applied, including null values, which are passed to the config use
            // case as they are.
            fAdsKitSetURLs(
                FadsWrapperState.readFAdsKitSetURLConfig(),
                FadsWrapperState.readFAdsKitSetURLStat()
            )
            FadsWrapperState.getFAdsKitSetPad()?.let {
                fAdsKitSetPad(it.get())
                LogManager.log(LogMessages.APPLY_FLAGS_BEFORE_INIT_IS_PAD.text, it)
            }
            FadsWrapperState.getFAdsKitBannerEnable()?.let {
                fadsKitServiceLocator.getActivity()?.let { activity ->
                    fAdsKitBannerEnable(activity, it.get())
                }
            }
            FadsWrapperState.getFAdsKitInterstitialEnable()?.let {
                fAdsKitInterstitialEnable(it.get())
                LogManager.log(LogMessages.INTERSTITIAL_ENABLE_BEFORE_INIT_SDK.text, it.get())
            }
            FadsWrapperState.getFAdsKitRewardedEnable()?.let {
                fAdsKitRewardedEnable(it.get())
                LogManager.log(LogMessages.REWARDED_ENABLE_BEFORE_INIT_SDK.text, it.get())
            }
            FadsWrapperState.getFAdsKitBannerSetVisible()?.let {
                if (it.first) {
                    fadsKitServiceLocator.getActivity()?.let { activity ->
                        showBanner(
                            activity,
                            it.second,
                            fadsKitServiceLocator.fadsKitRepository().readBannerTag()
                        )
                    }
                } else {
                    hideBanner(it.second, fadsKitServiceLocator.fadsKitRepository().readBannerTag())
                }
            }
            LogManager.log(LogMessages.APPLY_FLAGS_BEFORE_INIT.text)
        }

        // Sits outside trySafety, so the session event is sent after the replay block.
        fadsKitServiceLocator.useCasesModule().userSessionUseCase.sendEvent()
    }

    /**
     * True if the banner use case reports enabled or the client's stored banner flag is true. A
     * missing flag counts as false.
     */
    @Synchronized
    private fun isBannerEnabled(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().bannerWaterFlowUseCase.isFAdsKitBannerEnable()
                || FadsWrapperState.getFAdsKitBannerEnable()?.get() ?: false)
    }

    /**
     * Ready is the negation of checkIsConfigProceed(). The enable methods and the banner display
     * paths in this class are gated on it.
     */
    @Synchronized
    private fun isConfigReady(): Boolean {
        return !fadsKitServiceLocator.requestConfigUseCase().checkIsConfigProceed()
    }

    private fun isFAdsKitRewardedEnable(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.isFAdsKitRewardedEnable())
    }

    private fun isInterstitialLEnabled(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.isFAdsKitInterstitialEnable())
    }

    private fun isInterstitialLVisible(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.isInterstitialVisible())
    }

    private fun isInterstitialLoaded(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.isInterstitialLoaded())
    }

    /**
     * An interstitial may show only if it is enabled and in READY_STATE_LOADED, neither
     * full-screen ad is visible, and no rewarded show click is pending. This keeps this path from
     * starting two full-screen ads at once.
     */
    private fun isModuleAllowedToShowInter(): Boolean {
        return isInterstitialLEnabled()
                && fAdsKitInterstitialReadyState() == READY_STATE_LOADED
                && !isInterstitialLVisible()
                && !isRewardedVisible()
                && !fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.isRewardedShowClicked()
    }

    /**
     * The rewarded counterpart: it requires READY_STATE_LOADED, no visible full-screen ad and no
     * pending interstitial show click.
     */
    private fun isModuleAllowedToShowReward(): Boolean {
        return isFAdsKitRewardedEnable()
                && fAdsKitRewardedReadyState() == READY_STATE_LOADED
                && !isRewardedVisible()
                && !isInterstitialLVisible()
                && !fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.isInterstitialShowClicked()
    }

    /**
     * True when initialize was refused earlier and has not succeeded since.
     */
    private fun isNeedInvokeInitialization(): Boolean {
        return isInitializedCalled.get() && !isInitialized.get()
    }

    /**
     * Automatic display is wanted if the client asked for visibility, or if the pre-cache
     * manager's flag, stored by showBanner, is set.
     */
    private fun isNeedShowBanner(): Boolean {
        val isNeedShowBannerAutomatic = FadsWrapperState.getFAdsKitBannerSetVisible()?.first == true ||
                fadsKitServiceLocator.bannerPreCacheManager().isNeedShowBannerAutomatically()
        return isNeedShowBannerAutomatic
    }

    private fun isReadyStateSkipByDelay(): Boolean {
        return fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.isReadyStateSkipByDelay()
    }

    private fun isReadyStateSkipByRewarded(): Boolean {
        return fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.isReadyStateSkipByRewarded()
    }

    private fun isRewardedLoaded(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.isRewardedReady())
    }

    private fun isRewardedVisible(): Boolean {
        return (fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.isRewardedVideoVisible())
    }

    /**
     * Uses the tablet size if the client forced pad mode or the device screen is detected as a
     * tablet.
     */
    private fun isTablet(): Boolean {
        return (FadsWrapperState.getFAdsKitSetPad()?.get() ?: false) ||
                fadsKitServiceLocator.deviceModule().deviceManager.isTabletScreen()
    }

    /**
     * The banner may appear only with config ready, no full-screen ad visible and the app in the
     * foreground.
     */
    private fun isUIAdvertisingHidden(): Boolean {
        return isConfigReady()
                && !isInterstitialLVisible()
                && !isRewardedVisible()
                && !fadsKitServiceLocator.fadsKitRepository().isApplicationBackground()
    }

    /**
     * A non-root activity stopping while the app is in the foreground is reported to the delegate
     * as the end of fullscreen.
     */
    private fun onActivityStopped(activity: Activity) {
        if (!checkIsActivityTheRoot(activity) && !fadsKitServiceLocator.fadsKitRepository().isApplicationBackground()) {
            LogManager.log(LogMessages.ON_STOP.text, activity.localClassName)
            fadsKitServiceLocator.fadsKitRepository().fadsKitDelegate()?.FAdsKitEndedFullscreen()
        }
    }

    /**
     * On the banner UI runner, with config ready and an activity, it enables banners when either
     * the use case or the stored wrapper flag says enabled, then shows if automatic display is
     * wanted. Example: use case off and wrapper flag false skips enabling, but isNeedShowBanner is
     * still checked.
     */
    private fun prepareWaterFlowBanner() {
        fadsKitServiceLocator.taskExecutor().runOnUiThreadBanner {
            val isBannerEnable = isBannerEnabled()
            LogManager.log(LogMessages.BANNER_PREPARE_WF.text, isConfigReady(), isBannerEnable)
            if (isConfigReady()) {
                LogManager.log(LogMessages.BANNER_IS_NEED_SHOW.text, isNeedShowBanner())
                fadsKitServiceLocator.getActivity()?.let { activity ->
                    if (!isBannerEnable) {
                        if (FadsWrapperState.getFAdsKitBannerEnable()?.get() == true) {
                            fAdsKitBannerEnable(activity, true)
                        }
                    } else {
                        fAdsKitBannerEnable(activity, true)
                    }
                    LogManager.log(
                        LogMessages.BANNER_PREPARE_WF_AFTER.text,
                        isNeedShowBanner(),
                        fadsKitServiceLocator.useCasesModule().bannerWaterFlowUseCase.currentWaterFlowState()
                    )
                    if (isNeedShowBanner()) {
                        val placement = FadsWrapperState.getFAdsKitBannerSetVisible()?.second
                        showBanner(activity, placement, fadsKitServiceLocator.fadsKitRepository().readBannerTag())
                    }
                }
            }
        }
    }

    /**
     * Subscribes to enabled-state changes first. It then starts the flow if the use case or the
     * stored wrapper flag says interstitial is enabled.
     */
    private fun prepareWaterFlowInterstitial() {
        fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.subscribeInterstitialEnabledState()
        if (isInterstitialLEnabled()
            || FadsWrapperState.getFAdsKitInterstitialEnable()?.get() == true
        ) {
            startInterstitialWaterFlow(true)
        }
    }

    /**
     * Same decision as for interstitial, using the rewarded flow and the rewarded wrapper flag.
     */
    private fun prepareWaterFlowRewarded() {
        fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.subscribeRewardedEnabledState()
        if (isFAdsKitRewardedEnable()
            || FadsWrapperState.getFAdsKitRewardedEnable()?.get() == true
        ) {
            startRewardedWaterFlow(true)
        }
    }

    /**
     * Hides banners as soon as a show click is recorded for either full-screen type.
     */
    private fun protectionForEmptyFullscreen() {
        if (fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.isInterstitialShowClicked()
            || fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.isRewardedShowClicked()
        ) {
            hideAllViewsData()
            LogManager.log(LogMessages.START_DELAY_PROTECTION_FOR_FULL_AD.text)
        }
    }

    /**
     * On hide, and only while the app is in the foreground, the banner decision is re-run on the
     * banner UI runner. On show, banners are hidden if a show click is pending.
     */
    internal fun protectionForEmptyFullscreenDisabled(isVisible: Boolean) {
        LogManager.log(LogMessages.STOP_PROTECTION_FOR_FULL_AD_DISABLED.text, isVisible)
        if (!isVisible) {
            if (!fadsKitServiceLocator.fadsKitRepository().isApplicationBackground()) {
                fadsKitServiceLocator.taskExecutor().runOnUiThreadBanner {
                    fadsKitServiceLocator.getActivity()?.let { activity ->
                        checkIsNedShowBanner(activity)
                    }
                }
            }
        } else {
            protectionForEmptyFullscreen()
        }
    }

    /**
     * Clears the map and the counter. A timeout task that runs after this only logs.
     */
    private fun resetStatusInitializationAdvertisingSDK() {
        mapInitializedSDK.clear()
        sizeOfInitializedSDK.set(0)
    }

    /**
     * The cases are checked in order. Enabled with flow state NONE enables the flow; otherwise a
     * visible interstitial arms the missing-close timer; otherwise needSendRequestWithoutTimer
     * enables again. Example: enabled, state not NONE and nothing visible enables only if
     * needSendRequestWithoutTimer is true.
     */
    private fun startInterstitialWaterFlow(isEnabled: Boolean) {
        val isInterstitialEnabled = (FadsWrapperState.getFAdsKitInterstitialEnable()
            ?.get() ?: false) || isEnabled
        LogManager.log(
            LogMessages.INTERSTITIAL_START_WF_CHECK_PARAMS.text,
            isInterstitialEnabled,
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.currentWaterFlowState(),
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.needSendRequestWithoutTimer()
        )
        when {
            isInterstitialEnabled
                    && fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.currentWaterFlowState() ==
                    WaterFlowState.NONE -> {
                fAdsKitInterstitialEnable(true)
            }
            isInterstitialLVisible() -> {
                checkIfCallbackClosedDoNotReceived("interstitial")
            }
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.needSendRequestWithoutTimer() -> {
                fAdsKitInterstitialEnable(true)
            }
        }
    }

    /**
     * Same three-way decision as startInterstitialWaterFlow, applied to the rewarded flow.
     */
    private fun startRewardedWaterFlow(isEnabled: Boolean) {
        val isRewardedEnabled = (FadsWrapperState.getFAdsKitRewardedEnable()
            ?.get() ?: false) || isEnabled
        LogManager.log(
            LogMessages.REWARDED_START_WF_CHECK_PARAMS.text,
            isRewardedEnabled,
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.currentWaterFlowState(),
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.needSendRequestWithoutTimer()
        )
        when {
            isRewardedEnabled
                    && fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.currentWaterFlowState()
                    == WaterFlowState.NONE -> {
                fAdsKitRewardedEnable(true)
            }
            isRewardedVisible() -> {
                checkIfCallbackClosedDoNotReceived("rewarded")
            }
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.needSendRequestWithoutTimer() -> {
                fAdsKitRewardedEnable(true)
            }
        }
    }

    /**
     * Replaces any pending task with one that runs after 3000 ms. If the counter is nonzero or the
     * map is not empty at that point, it resets both and starts the water flows, so a network that
     * never reports does not block the others. When both are empty it only logs.
     */
    internal fun startTimerAdvertisingSDKTimeOut() {
        try {
            LogManager.log(LogMessages.TIMER_START_ADVERTISING_SDK_INITIALIZATION_TIME_OUT.text)
            cancelTimerAdvertisingSDKTimeOut()
            timerAdvertisingSDKTaskInitializationSDK = object : TimerTask() {
                override fun run() {
                    if (sizeOfInitializedSDK.get() != 0 || !mapInitializedSDK.isEmpty()) {
                        resetStatusInitializationAdvertisingSDK()
                        checkWhichWaterFlowNeedsToStart()
                    }
                    LogManager.log(LogMessages.TIMER_STOP_ADVERTISING_SDK_INITIALIZATION_TIME_OUT.text)
                }
            }
            timerInitializationAdvertisingSDK.schedule(
                timerAdvertisingSDKTaskInitializationSDK,
                customDelayForTimerAdvertisingSDKTask
            )
        } catch (e: Exception) {
            cancelTimerAdvertisingSDKTimeOut()
            LogManager.log(
                LogMessages.TIMER_START_ADVERTISING_SDK_INITIALIZATION_TIME_OUT_ERROR.text,
                e.localizedMessage
            )
        }
    }

    /**
     * The pre-cache subscription happens even before the config is ready, but the flag and the
     * view work need a ready config. A null activity only updates the flag, as clearData does.
     */
    override fun fAdsKitBannerEnable(activity: Activity?, enable: Boolean) {
        LogManager.log(LogMessages.BANNER_ENABLE.text, activity, enable)
        fadsKitServiceLocator.bannerPreCacheManager().subscribeOnBannerEnabledState()
        if (isConfigReady()) {
            fadsKitServiceLocator.useCasesModule().bannerWaterFlowUseCase.fAdsKitBannerEnable(enable)
            activity?.let {
                fadsKitServiceLocator.bannerPreCacheManager().setUpSize(isTablet())
                addBannerContentToActivity(activity)
                checkIsNedShowBanner(activity)
            }
        }
    }

    override fun fAdsKitEnableLogs(enableLogs: Boolean) {
        fadsKitServiceLocator.requestConfigUseCase().fAdsKitEnableLogs(enableLogs)
    }

    /**
     * Only with config ready does it register the visibility listener, set the flag and start the
     * flow. The same lazily created listener instance is passed on every call.
     */
    override fun fAdsKitInterstitialEnable(enable: Boolean) {
        val configReady = isConfigReady()
        LogManager.log(LogMessages.INTERSTITIAL_IS_ALLOW_START.text, configReady)
        if (configReady) {
            fadsKitServiceLocator.fadsKitRepository()
                .subscribeFullAdVisibilityStateListener(fullAdVisibilityStateListener)
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.fAdsKitInterstitialEnable(enable)
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.startWaterFlow()
        }
    }

    // 0 ready, 1 loaded but a full-screen ad is visible, 2 disabled, 3 not loaded,
    // 4 skipped by delay, 5 skipped by rewarded
    override fun fAdsKitInterstitialReadyState(): Int {
        // Disabled wins first, then the two skip states, then load and visibility. Example:
        // enabled, not skipped, loaded and a rewarded on screen gives
        // READY_STATE_SOMETHING_PRESENTED.
        val result = when {
            !isInterstitialLEnabled() -> {
                READY_STATE_NOT_ENABLED
            }
            isReadyStateSkipByDelay() -> {
                READY_STATE_SKIP_BY_DELAY
            }
            isReadyStateSkipByRewarded() -> {
                READY_STATE_SKIP_BY_REWARDED_DELAY
            }
            isInterstitialLoaded() -> {
                when {
                    isInterstitialLoaded() && isRewardedVisible() -> {
                        READY_STATE_SOMETHING_PRESENTED
                    }
                    isInterstitialLoaded() && isInterstitialLVisible() -> {
                        READY_STATE_SOMETHING_PRESENTED
                    }
                    isInterstitialLoaded() -> {
                        READY_STATE_LOADED
                    }
                    else -> READY_STATE_NOT_CACHED
                }
            }
            else -> READY_STATE_NOT_CACHED
        }
        LogManager.log(LogMessages.INTERSTITIAL_READY_STATE.text, result)
        return result
    }

    /**
     * Gated on config readiness like fAdsKitInterstitialEnable, without the readiness log line.
     */
    override fun fAdsKitRewardedEnable(enable: Boolean) {
        if (isConfigReady()) {
            fadsKitServiceLocator.fadsKitRepository()
                .subscribeFullAdVisibilityStateListener(fullAdVisibilityStateListener)
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.fAdsKitRewardedEnable(enable)
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.startWaterFlow()
        }
    }

    // 0 ready, 1 loaded but a full-screen ad is visible, 2 disabled, 3 not loaded
    override fun fAdsKitRewardedReadyState(): Int {
        // Disabled wins. A loaded rewarded reports READY_STATE_SOMETHING_PRESENTED while either
        // full-screen ad is visible and READY_STATE_LOADED otherwise; anything else is
        // READY_STATE_NOT_CACHED.
        val result = when {
            !isFAdsKitRewardedEnable() -> {
                READY_STATE_NOT_ENABLED
            }
            isRewardedLoaded() -> {
                when {
                    isRewardedLoaded() && isInterstitialLVisible() -> {
                        READY_STATE_SOMETHING_PRESENTED
                    }
                    isRewardedLoaded() && isRewardedVisible() -> {
                        READY_STATE_SOMETHING_PRESENTED
                    }
                    isRewardedLoaded() -> {
                        READY_STATE_LOADED
                    }
                    else -> READY_STATE_NOT_CACHED
                }
            }
            else -> READY_STATE_NOT_CACHED
        }
        LogManager.log(LogMessages.REWARDED_READY_STATE.text, result)
        return result
    }

    override fun fAdsKitSetCCPA(isApply: Boolean, isOptOut: Boolean) {
        fadsKitServiceLocator.requestConfigUseCase().fAdsKitSetCCPA(isApply, isOptOut)
    }

    override fun fAdsKitSetDelegate(listener: FAdsKitListener?) {
        fadsKitServiceLocator.fAdsKitSetDelegate(listener)
    }

    /**
     * After storing consent, it retries initialize if an earlier call was refused and
     * initialization has not happened. Otherwise it logs both flags.
     */
    override fun fAdsKitSetGDPR(isApply: Boolean, isConsented: Boolean) {
        fadsKitServiceLocator.requestConfigUseCase().fAdsKitSetGDPR(isApply, isConsented)
        if (isNeedInvokeInitialization()) {
            initialize()
        } else {
            LogManager.log(LogMessages.INITIALIZATION_SDK_ERROR.text, isInitializedCalled.get(), !isInitialized.get())
        }
    }

    override fun fAdsKitSetPad(isTablet: Boolean) {
        fadsKitServiceLocator.requestConfigUseCase().fAdsKitSetPad(isTablet)
    }

    override fun fAdsKitSetURLs(urlConfig: String?, urlStat: String?) {
        fadsKitServiceLocator.requestConfigUseCase().fAdsKitSetURLs(urlConfig)
        fadsKitServiceLocator.requestConfigUseCase().fadsUrlStatistics(urlStat)
        LogManager.log(LogMessages.CONFIG_URLS.text, urlConfig, urlStat)
    }

    override fun fadsKitSetUserIdFromClient(userId: String?) {
        fadsKitServiceLocator.fadsKitRepository().fadsKitSetUserIdFromClient(userId)
        LogManager.log(LogMessages.USER_ID_FROM_CLIENT.text, userId)
    }

    /**
     * Stores the placement and hides with hide(false). The tag is not used here.
     */
    override fun hideBanner(placement: String?, tag: String?) {
        fadsKitServiceLocator.fadsKitRepository().storeBannerPlacement(placement)
        fadsKitServiceLocator.bannerPreCacheManager().hide(false)
    }

    /**
     * Proceeds only when a consent state exists and initialization has not run, and it sets the
     * flag before the async work so that a repeated call cannot start a second run. In the
     * advertising id callback it replays the stored state, sets the default request id, sets up
     * the certificate, then requests config for the current activity.
     */
    override fun initialize() {
        if (fadsKitServiceLocator.requestConfigUseCase().isConsentStateExist()
            && !isInitialized.get()) {
            isInitialized.set(true)
            initActivityLifecycleCallbacks()
            initAdvertisingIdClient {
                initFirstInitialState()
                fadsKitServiceLocator.requestConfigUseCase().setUpDefaultUserRequestId()
                fadsKitServiceLocator.networkManager().initCertificate()
                fadsKitServiceLocator.getActivity()?.let { activity ->
                    requestConfig(activity)
                }
            }
        } else {
            // This refusal path also covers repeated calls after success, but
            // isNeedInvokeInitialization stays false in that case.
            isInitializedCalled.set(true)
            LogManager.log(
                LogMessages.CONSENT_PROVIDED_ERROR_MODULE.text,
                fadsKitServiceLocator.requestConfigUseCase().isConsentStateExist()
            )
        }
    }

    /**
     * Only the root activity marks the app as background, hides banners, saves the session time
     * and notifies the lifecycle observers. Every activity is logged.
     */
    override fun onPause(activity: Activity) {
        if (checkIsActivityTheRoot(activity)) {
            fadsKitServiceLocator.fadsKitRepository().isApplicationBackground(true)
            hideAllViewsData()
            fadsKitServiceLocator.useCasesModule().userSessionUseCase.saveTime()
            fadsKitServiceLocator.observableManager().subscribeLifeCycleManager().forEach {
                trySafety { it.onPause(activity) }
            }
        }
        LogManager.log(LogMessages.ON_PAUSE.text, activity)
    }

    /**
     * On a root resume it marks the app foreground and requests a fresh config, which leads to
     * adapter initialization and the water flows again. It also sends pending banner and session
     * events and notifies observers.
     */
    override fun onResume(activity: Activity) {
        if (checkIsActivityTheRoot(activity)) {
            fadsKitServiceLocator.fadsKitRepository().isApplicationBackground(false)
            requestConfig(activity)
            fadsKitServiceLocator.useCasesModule().bannerWaterFlowUseCase.sendFadsEvents()
            fadsKitServiceLocator.useCasesModule().userSessionUseCase.checkIsNeedSendEventAdSession()
            fadsKitServiceLocator.observableManager().subscribeLifeCycleManager().forEach {
                trySafety { it.onResume(activity) }
            }
            // start timers in case the closed callback of a full-screen ad was not received.
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.startTimerIfCallbackClosedDoNotReceived()
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.startTimerIfCallbackClosedDoNotReceived()
        }
        LogManager.log(LogMessages.ON_RESUME.text, activity)
    }

    /**
     * A non-root activity starting stops the real-impression timers of both full-screen flows.
     */
    override fun onStart(activityOnStart: Activity) {
        if (!checkIsActivityTheRoot(activityOnStart)) {
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.stopTimerCheckIsRealImpressionReceived()
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.stopTimerCheckIsRealImpressionReceived()
        }
    }

    /**
     * With a response, it flushes in-progress analytics records, arms the timeout, and initializes
     * adapters for the current activity using settings and models from the repository; the
     * listeners then start the water flows. Without a response it flushes the records and starts
     * the water flows directly, skipping adapter initialization.
     */
    override fun requestConfig(context: Context) {
        fadsKitServiceLocator.requestConfigUseCase().requestNewConfig { isResponseReceived ->
            if (isResponseReceived) {
                safeLet(
                    fadsAdapterConfigSdkInitializationListener,
                    fadsOnNetworkInitializationFinishedListener
                ) { fadsAdapterConfigSdkInitializationListener, fadsOnNetworkInitializationFinishedListener ->
                    fadsKitServiceLocator.analyticsUseCase().sentAllRecordWithStatusInProgress()
                    // The timer is armed before adapter initialization begins, so the 3000 ms
                    // window covers every network callback.
                    startTimerAdvertisingSDKTimeOut()
                    fadsKitServiceLocator.getActivity()?.let { activity ->
                        FadsCommonFactory.fadsInitializationSDKUseCase(WeakReference(activity))
                            .initializeSDKsByNetworkTypeFromConfig(
                                context,
                                fadsKitServiceLocator.fadsKitRepository().getFadsSettings(),
                                fadsKitServiceLocator.fadsKitRepository().getBannerModel(),
                                fadsKitServiceLocator.fadsKitRepository().getInterstitialModel(),
                                fadsKitServiceLocator.fadsKitRepository().getRewardedModel(),
                                fadsAdapterConfigSdkInitializationListener,
                                fadsOnNetworkInitializationFinishedListener
                            )
                    }
                }
            } else {
                fadsKitServiceLocator.analyticsUseCase().sentAllRecordWithStatusInProgress()
                checkWhichWaterFlowNeedsToStart()
            }
        }
    }

    override fun saveAbGroupName(abGroupName: String?) {
        fadsKitServiceLocator.fadsKitRepository().saveAbGroupName(abGroupName)
        LogManager.log(LogMessages.AB_GROUP_WTF_ID.text, abGroupName)
    }

    /**
     * The tag and the automatic-display flag are stored first, so a later checkIsNedShowBanner or
     * prepareWaterFlowBanner can repeat the request. If banners are enabled but display is
     * blocked, it schedules checkIsNedShowBanner after DELAY_IF_ERROR_TO_SHOW_BANNER. That retry
     * shows the banner only if the client still wants it visible.
     */
    override fun showBanner(activity: Activity, placement: String?, tag: String?) {
        fadsKitServiceLocator.fadsKitRepository().setUpBannerTag(tag)
        val isNeedShow = (FadsWrapperState.getFAdsKitBannerSetVisible()?.first ?: false) == true
        fadsKitServiceLocator.bannerPreCacheManager().isNeedShowBannerAutomatically(isNeedShow)
        when {
            isBannerEnabled() -> {
                fadsKitServiceLocator.bannerPreCacheManager().subscribeOnBannerEnabledState()
                when {
                    isUIAdvertisingHidden() -> {
                        fadsKitServiceLocator.fadsKitRepository().storeBannerPlacement(placement)
                        fadsKitServiceLocator.bannerPreCacheManager().setUpSize(isTablet())
                        addBannerContentToActivity(activity)
                        fadsKitServiceLocator.bannerPreCacheManager().visible()
                    }
                    else -> {
                        LogManager.log(
                            LogMessages.BANNER_CANNOT_SHOW.text,
                            isConfigReady(),
                            isInterstitialLVisible(),
                            isRewardedVisible(),
                            fadsKitServiceLocator.fadsKitRepository().isApplicationBackground()
                        )
                        fadsKitServiceLocator.taskExecutor().runOnUiThread({
                            checkIsNedShowBanner(activity)
                        }, DELAY_IF_ERROR_TO_SHOW_BANNER)
                    }
                }
            }
            else -> {
                LogManager.log(LogMessages.BANNER_ENABLE.text, null, false)
            }
        }
    }

    /**
     * Placement and tag are stored even when the show is refused, and the inputs of the decision
     * are logged either way.
     */
    override fun showInterstitial(placement: String?, tag: String?) {
        fadsKitServiceLocator.fadsKitRepository().storeInterstitialTag(tag)
        fadsKitServiceLocator.fadsKitRepository().storeInterPlacement(placement)
        if (isModuleAllowedToShowInter()) {
            fadsKitServiceLocator.useCasesModule().interstitialWaterFlow.showInterstitial()
        }
        LogManager.log(
            LogMessages.INTERSTITIAL_IS_READY.text,
            isInterstitialLoaded(),
            isInterstitialLVisible(),
            isRewardedVisible()
        )
    }

    /**
     * Mirrors showInterstitial, storing the rewarded placement and tag before the permission
     * check.
     */
    override fun showRewardedVideo(placement: String?, tag: String?) {
        fadsKitServiceLocator.fadsKitRepository().storeRewardPlacement(placement)
        fadsKitServiceLocator.fadsKitRepository().storeRewardTag(tag)
        if (isModuleAllowedToShowReward()) {
            fadsKitServiceLocator.useCasesModule().rewardedWaterFlow.showRewardedVideo()
        }
        LogManager.log(
            LogMessages.REWARDED_IS_READY.text,
            isRewardedLoaded(),
            isRewardedVisible(),
            isInterstitialLVisible()
        )
    }

    /**
     * Only one callback is kept; a new subscription replaces the previous one.
     */
    override fun subscribeOnActivityEvents(clearResource: () -> Unit) {
        clearResourceCallback = clearResource
    }
}
