/*
 * Wraps one rewarded ad network adapter, created by class name through
 * FadsCustomEventRewardedAdapterFactory, and forwards bidding, load, show, invalidate and win/loss
 * calls to it. The network reports back through a single listener built in init; each callback
 * moves its work to the UI thread through taskExecutor and publishes a RewardedState to the
 * service locator's observableManager().rewardedLoadingState. Five AtomicBoolean flags make the
 * load, failure, bidding and impression states publish only once per load cycle, and
 * loadCustomRewarded resets them. The expected order is construction, optionally
 * setServiceLocator, then loadBidding or loadCustomRewarded, then show, and finally onInvalidate.
 * Most public methods catch and log their own exceptions instead of throwing.
 */
package com.almedex.fadskit.sdk.rewardedvideo

import androidx.annotation.MainThread
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.factories.FadsCustomEventRewardedAdapterFactory
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.models.BiddingDataModel
import com.almedex.fadskit.sdk.models.RewardedState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the network class name and both extras maps for the adapter's lifetime, and passes them
 * unchanged to every load and bidding call and to every log line.
 */
class FadsCustomEventRewardedAdapter(
    internal val className: String,
    internal val localExtras: Map<String, Any>,
    internal val serverExtras: Map<String, String>,
    private val taskExecutor: TaskExecutor
) {

    /**
     * Volatile because the listener reads it on the UI thread while setServiceLocator may write it
     * from another thread. While it is null, callbacks publish no state and loadCustomRewarded
     * requests nothing.
     */
    @Volatile
    internal var fadsKitServiceLocator: FadsKitServiceLocator? = null

    /**
     * True from the first load success of a cycle until a playback error, close, expiry or the
     * next loadCustomRewarded. isRewardedReady reports this value directly.
     */
    internal val isVideoReady = AtomicBoolean(false)
    /**
     * Set by the first load failure of a cycle. After that, later load failures and playback
     * errors in the same cycle publish nothing.
     */
    internal val isVideoFailed = AtomicBoolean(false)
    /**
     * Only loadCustomRewarded resets this flag and the bidding-loaded flag, not loadBidding.
     * Repeated bidding results before the next load therefore publish only the first.
     */
    internal val isRewardBiddingError = AtomicBoolean(false)
    internal val isRewardBiddingLoaded = AtomicBoolean(false)
    /**
     * Ensures STARTED, with its revenue and creative id, is published once per load cycle even if
     * the network reports the start several times.
     */
    internal val isImpressionReceived = AtomicBoolean(false)

    /**
     * Built once in init and then passed to every loadBidding and loadCustomRewarded call, so all
     * network callbacks go through this one object.
     */
    @Volatile
    private var fadsRewardedVideoListener: FadsRewardedVideoListener? = null
    /**
     * Stays null if the factory threw during init, and is set to null by onInvalidate. Every
     * forwarding method uses safe calls, so while it is null those methods do nothing.
     */
    internal var customEventRewarded: FadsCustomEventRewardedAd? = null

    init {
        init()
    }

    /**
     * The locator and listener are assigned before the factory call. If create throws, they remain
     * set and only customEventRewarded is left null.
     */
    private fun init() {
        try {
            fadsKitServiceLocator = FadsKitServiceLocator.serviceLocator
            fadsRewardedVideoListener = fadsRewardedVideoListener()
            customEventRewarded = FadsCustomEventRewardedAdapterFactory.create(className)
            LogManager.log(LogMessages.REWARDED_TRY_TO_CREATE_ADAPTER.text, className, localExtras.toString(), serverExtras.toString())
        } catch (exception: Exception) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to
            // keep a missing network class from escaping the constructor.
            LogManager.log(LogMessages.CUSTOM_EVENT_CLASS_NAME_ERROR.text, className, localExtras.toString(), serverExtras.toString(), exception.localizedMessage)
        } catch (error: NoClassDefFoundError) {
            LogManager.log(LogMessages.CUSTOM_EVENT_CLASS_NAME_ERROR.text, className, localExtras.toString(), serverExtras.toString(), error.localizedMessage)
        }
    }

    /**
     * Hands the ad's lifecycle listener to the observable manager. The argument is null when the
     * ad was never created.
     */
    fun addLifeCycleManager() {
        try {
            fadsKitServiceLocator?.observableManager()?.addLifeCycleManager(customEventRewarded?.getLifecycleListener())
        } catch (exception: Exception) {
            LogManager.log(LogMessages.LIFECYCLE_LISTENER_STATE_IS.text, exception.localizedMessage)
        }
    }

    /**
     * In every callback, the CURRENT_REWARDED_STATE log at the end runs on the caller's thread
     * right away. It can therefore appear before the UI-thread block publishes anything, and it is
     * still written when the guard in that block skips publication.
     */
    private fun fadsRewardedVideoListener(): FadsRewardedVideoListener {
        return object : FadsRewardedVideoListener {

            /**
             * Publishes a BIDDING state carrying the bid data, only for the first bidding success
             * since the last loadCustomRewarded.
             */
            override fun onBiddingLoaded(biddingDataModel: BiddingDataModel?) {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        if (!isRewardBiddingLoaded.get()) {
                            isRewardBiddingLoaded.set(true)
                            locator.observableManager()
                                .rewardedLoadingState = RewardedState(biddingDataModel, RewardedLoadingState.BIDDING, className)
                        }
                    }
                }
                LogManager.log(
                    LogMessages.REWARDED_LOAD_BIDDING_OK.text,
                    biddingDataModel,
                    className,
                    localExtras.toString(),
                    serverExtras.toString()
                )
            }

            /**
             * Publishes a BIDDING state with the error and no bid data, once per cycle. The raw
             * reason goes only to the log.
             */
            override fun onBiddingError(messages: LogMessages, reason: String?) {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        if (!isRewardBiddingError.get()) {
                            isRewardBiddingError.set(true)
                            locator.observableManager()
                                .rewardedLoadingState = RewardedState(
                                        loadingState = RewardedLoadingState.BIDDING,
                                        network = className,
                                        error = messages
                                    )
                        }
                    }
                }
                LogManager.log(LogMessages.REWARDED_LOAD_BIDDING_ERROR.text, className, reason, serverExtras.toString())
            }

            /**
             * Revenue and creative id are read from the ad at the moment the UI-thread block runs,
             * so they reflect whatever the network holds then.
             */
            override fun onRewardedVideoLoadSuccess() {
                taskExecutor.runOnUiThread {
                    // The trailing let yields null, so cpm is null whenever the ad has been
                    // cleared.
                    val cpm = customEventRewarded?.let { it.getRevenue() } ?: let { null }
                    val creativeId = customEventRewarded?.let { it.getCreativeId() } ?: let { null }
                    fadsKitServiceLocator?.let { locator ->
                        if (!isVideoReady.get()) {
                            isVideoReady.set(true)
                            locator.observableManager()
                                .rewardedLoadingState = RewardedState(
                                        loadingState = RewardedLoadingState.LOADED,
                                        network = className,
                                        realRevenueFromNetwork = cpm,
                                        creativeIdFromNetwork = creativeId
                                    )
                            LogManager.log(
                                LogMessages.REWARDED_REQUEST_SUCCESS.text,
                                className,
                                cpm,
                                creativeId,
                                localExtras.toString(),
                                serverExtras.toString()
                            )
                        }
                    }
                }
                LogManager.log(LogMessages.CURRENT_REWARDED_STATE.text, RewardedLoadingState.LOADED, className)
            }

            /**
             * Unlike load success, revenue and creative id are read only inside the guard, so
             * repeated start reports never query the ad again.
             */
            override fun onRewardedVideoStarted() {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        if (!isImpressionReceived.get()) {
                            isImpressionReceived.set(true)
                            val cpm = customEventRewarded?.let { it.getRevenue() } ?: let { null }
                            val creativeId =
                                customEventRewarded?.let { it.getCreativeId() } ?: let { null }
                            locator.observableManager()
                                .rewardedLoadingState = RewardedState(
                                        loadingState = RewardedLoadingState.STARTED,
                                        network = className,
                                        realRevenueFromNetwork = cpm,
                                        creativeIdFromNetwork = creativeId
                                    )
                            LogManager.log(
                                LogMessages.REWARDED_STATE_LOADING_READY.text,
                                className,
                                localExtras.toString(),
                                serverExtras.toString()
                            )
                        }
                    }
                }
                LogManager.log(LogMessages.CURRENT_REWARDED_STATE.text, RewardedLoadingState.STARTED, className)
            }

            /**
             * Publishes PLAY_ERROR only when the ad is ready and no load failure was recorded,
             * then clears ready. For example, after a load success, a first playback error
             * publishes and a second is skipped because ready is now false.
             */
            override fun onRewardedVideoPlaybackError(errorCode: LogMessages) {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        if (!isVideoFailed.get() && isVideoReady.get()) {
                            isVideoReady.set(false)
                            locator.observableManager()
                                .rewardedLoadingState = RewardedState(
                                        loadingState = RewardedLoadingState.PLAY_ERROR,
                                        error = errorCode,
                                        network = className
                                    )
                            LogManager.log(
                                LogMessages.REWARDED_STATE_LOADING_ERROR.text,
                                className,
                                localExtras.toString(),
                                serverExtras.toString(),
                                errorCode.text
                            )
                        }
                    }
                }
                LogManager.log(
                    LogMessages.CURRENT_REWARDED_STATE.text,
                    RewardedLoadingState.PLAY_ERROR,
                    className
                )

            }

            /**
             * Publishes FAILED only when the cycle has neither succeeded nor failed yet. A failure
             * reported after LOADED is ignored, and so is a second failure.
             */
            override fun onRewardedVideoLoadFailure(errorCode: LogMessages) {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        if (!isVideoFailed.get() && !isVideoReady.get()) {
                            isVideoFailed.set(true)
                            locator.observableManager()
                                .rewardedLoadingState = RewardedState(
                                        loadingState = RewardedLoadingState.FAILED,
                                        error = errorCode,
                                        network = className
                                    )
                            LogManager.log(
                                LogMessages.REWARDED_REQUEST_ERROR.text,
                                className,
                                localExtras.toString(),
                                serverExtras.toString(),
                                errorCode.text
                            )
                        }
                    }
                }

                LogManager.log(
                    LogMessages.CURRENT_REWARDED_STATE.text,
                    RewardedLoadingState.FAILED,
                    className
                )
            }

            /**
             * Has no guard, so each completion report from the network publishes another COMPLETED
             * state.
             */
            override fun onRewardedVideoCompleted() {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        locator.observableManager()
                            .rewardedLoadingState = RewardedState(
                                    loadingState = RewardedLoadingState.COMPLETED,
                                    network = className
                                )
                        LogManager.log(
                            LogMessages.REWARDED_STATE_COMPLETED.text,
                            className,
                            localExtras.toString(),
                            serverExtras.toString()
                        )
                    }
                }
                LogManager.log(
                    LogMessages.CURRENT_REWARDED_STATE.text,
                    RewardedLoadingState.COMPLETED,
                    className
                )
            }

            /**
             * Clears ready with no guard, so isRewardedReady returns false after a close until the
             * next successful load.
             */
            override fun onRewardedVideoClosed() {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        isVideoReady.set(false)
                        locator.observableManager()
                            .rewardedLoadingState = RewardedState(
                                    loadingState = RewardedLoadingState.CLOSED,
                                    network = className
                                )
                        LogManager.log(
                            LogMessages.REWARDED_STATE_CLOSED.text,
                            className,
                            localExtras.toString(),
                            serverExtras.toString()
                        )
                    }
                }
                LogManager.log(LogMessages.CURRENT_REWARDED_STATE.text, RewardedLoadingState.CLOSED, className)
            }

            /**
             * Every click is published because no flag guards this state.
             */
            override fun onRewardedVideoClicked() {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        locator.observableManager().rewardedLoadingState = RewardedState(
                                loadingState = RewardedLoadingState.CLICKED,
                                network = className
                            )
                        LogManager.log(LogMessages.REWARDED_STATE_CLICKED.text, className, localExtras.toString(), serverExtras.toString())
                    }
                }
                LogManager.log(LogMessages.CURRENT_REWARDED_STATE.text, RewardedLoadingState.CLICKED, className)
            }

            /**
             * Expiry clears ready in the same way as close, so an expired ad is no longer reported
             * as showable.
             */
            override fun onRewardedExpired() {
                taskExecutor.runOnUiThread {
                    fadsKitServiceLocator?.let { locator ->
                        isVideoReady.set(false)
                        locator.observableManager()
                            .rewardedLoadingState = RewardedState(
                                    loadingState = RewardedLoadingState.EXPIRED,
                                    network = className
                                )
                        LogManager.log(LogMessages.AD_IS_EXPIRED.text, className, localExtras.toString(), serverExtras.toString())
                    }
                }
                LogManager.log(LogMessages.CURRENT_REWARDED_STATE.text, RewardedLoadingState.EXPIRED, className)
            }
        }
    }

    /**
     * Replaces the locator that callbacks publish to and that loadCustomRewarded takes the
     * activity from. Passing null stops both.
     */
    @Synchronized
    fun setServiceLocator(fadsKitServiceLocator: FadsKitServiceLocator?) {
        this.fadsKitServiceLocator = fadsKitServiceLocator
    }

    /**
     * The catch returns false if the log call or the toString calls on the extras throw.
     */
    fun isRewardedReady(): Boolean {
        return try {
            LogManager.log(LogMessages.REWARDED_STATE_IS_VIDEO_READY.text, className, localExtras.toString(), serverExtras.toString(), isVideoReady.get())
            isVideoReady.get()
        } catch (exception: Exception) {
            LogManager.log(LogMessages.REWARDED_STATE_IS_VIDEO_READY.text, className, localExtras.toString(), serverExtras.toString(), exception.localizedMessage)
            false
        }
    }

    /**
     * Logs a bidding-OK entry with a null model before the request is made, so that line does not
     * mean a bid arrived. The request is skipped when the ad or the listener is null.
     */
    fun loadBidding() {
        try {
            LogManager.log(LogMessages.REWARDED_LOAD_BIDDING_OK.text, null, className, localExtras.toString(), serverExtras.toString())
            fadsRewardedVideoListener?.let {
                customEventRewarded?.loadBidding(
                    it,
                    localExtras,
                    serverExtras
                )
            }
        } catch (error: Exception) {
            LogManager.log(
                LogMessages.REWARDED_LOAD_BIDDING_ERROR.text,
                "$className${error.localizedMessage}"
            )
        } catch (error: NoClassDefFoundError) {
            LogManager.log(
                LogMessages.REWARDED_LOAD_BIDDING_ERROR.text,
                "$className${error.localizedMessage}"
            )
        }
    }

    /**
     * The click-to-show log is written only if show returned normally. A thrown exception is
     * logged under the loading-error message instead.
     */
    fun show() {
        try {
            customEventRewarded?.show()
            LogManager.log(LogMessages.REWARDED_CLICK_TO_SHOW.text, className, localExtras.toString(), serverExtras.toString())
        } catch (exception: Exception) {
            LogManager.log(LogMessages.REWARDED_STATE_LOADING_ERROR.text, className, localExtras.toString(), serverExtras.toString(), exception.localizedMessage)
        }
    }

    /**
     * Synchronized accessor. It shares its lock with setServiceLocator and onInvalidateBidding but
     * not with onInvalidate, which also writes the field.
     */
    @Synchronized
    fun customEventRewarded(): FadsCustomEventRewardedAd? = customEventRewarded

    /**
     * Resets all five flags first, so callbacks from the new request can publish again. The reset
     * also happens when no request is made.
     */
    fun loadCustomRewarded() {
        try {
            isVideoReady.set(false)
            isVideoFailed.set(false)
            isRewardBiddingLoaded.set(false)
            isRewardBiddingError.set(false)
            isImpressionReceived.set(false)

            // A load is requested only when the locator is set and can supply an activity.
            // Otherwise nothing is sent and nothing is logged.
            fadsKitServiceLocator?.getActivity()?.let { activity ->
                fadsRewardedVideoListener?.let {
                    customEventRewarded?.loadCustomEvent(activity, it, localExtras, serverExtras)
                    LogManager.log(LogMessages.REWARDED_REQUEST_TO_LOAD.text, className, localExtras.toString(), serverExtras.toString())
                }
            }
        } catch (exception: Exception) {
            LogManager.log(LogMessages.REWARDED_STATE_LOADING_ERROR.text, className, localExtras.toString(), serverExtras.toString(), exception.localizedMessage)
        } catch (error: NoClassDefFoundError) {
            LogManager.log(LogMessages.REWARDED_STATE_LOADING_ERROR.text, className, localExtras.toString(), serverExtras.toString(), error.localizedMessage)
        }
    }

    /**
     * Lets the network drop its bid state but keeps the ad instance, so loading can continue
     * afterwards.
     */
    @Synchronized
    fun onInvalidateBidding() {
        try {
            customEventRewarded?.onInvalidateBidding()
            LogManager.log(LogMessages.ON_INVALIDATE_BIDDING_OK.text, className, serverExtras)
        } catch (exception: Exception) {
            LogManager.log(LogMessages.ON_INVALIDATE_ERROR_FAILED.text, className, serverExtras)
        }
    }

    /**
     * The ad is set to null only after its own onInvalidate returns. If that call throws, the
     * instance stays in place and the error is logged.
     */
    @MainThread
    fun onInvalidate() {
        try {
            customEventRewarded?.onInvalidate()
            customEventRewarded = null
            LogManager.log(LogMessages.ON_INVALIDATE_OK.text, className, serverExtras)
        } catch (exception: Exception) {
            LogManager.log(LogMessages.ON_INVALIDATE_ERROR_FAILED.text, className, serverExtras)
        }
    }

    /**
     * The bid model's own loss notification runs only when the let yields null, which includes the
     * case where the ad was never created or was already invalidated.
     */
    fun notifyBidderLoss(biddingDataModel: BiddingDataModel?) {
        try {
            customEventRewarded?.let {
                it.notifyBidderLoss()
            } ?: run {
                biddingDataModel?.bidWithNotification?.notifyLoss()
            }
        } catch (exception: Exception) {
            LogManager.log(LogMessages.BIDDING_NOTIFY_BID_LOSS_ERROR.text, className, exception.localizedMessage)
        }
    }

    /**
     * Unlike the other forwarding methods, this one has no try/catch, so an exception from the
     * network reaches the caller.
     */
    fun notifyBidderWin(biddingDataModel: BiddingDataModel?) {
        customEventRewarded?.notifyBidderWin(biddingDataModel)
    }

}
