/*
 * Presents a main rewarded waterfall (RewardedVideo) and an optional extra waterfall
 * (RewardedExtraVideo) as one rewarded adapter. The main waterfall is built eagerly and given two
 * callbacks: one cancels the fail-to-show timer, and the other lazily builds the extra waterfall
 * and starts its load. Setters record the latest activity, params and listener and forward them to
 * whichever waterfalls exist. When the feature flag is on, showRewarded picks a waterfall by
 * readiness and revenue, and isRewardedExtraWFWin records the choice so fail-to-show handling
 * reaches the waterfall that was shown.
 */
package com.almedex.applovinmax

import android.app.Activity
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.segmentation.usecases.FAdsSegmentationWfUseCaseByAdUnitAPI
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("TooManyFunctions")
internal class FAdsAdRewardedExtraWFMaxAdapterImpl(
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val fadsUserReportingCommon: FadsUserReportingCommonAPI,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnitAPI,
    private val fadsFailToShowUseCase: FadsFailToShowUseCase,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : FAdsAdRewardedAdapter {

    /**
     * Stays null until the main waterfall fires the init trigger. destroy sets it back to null, so
     * a later trigger builds a fresh instance.
     */
    private var rewardedExtraWF: RewardedExtraVideo? = null
    private var latestParams: FAdsParams = fAdsParams
    private var latestListener: FAdsApplovinMaxListener? = listener
    /**
     * Nullable because setActivity accepts null. It is applied to a lazily built extra waterfall
     * after construction.
     */
    private var latestActivity: Activity? = activity

    /**
     * Kept as a single field so the same lambda goes to the main waterfall and, through
     * setPendingCallback, to the extra one; either can cancel the shared "rewardedExtra" timer.
     */
    private val functionTriggerToCancelProtectionFailToShow: (() -> Unit) = { cancelTimerFailToShow() }

    private val functionTriggerToInvokeInitializationExtraWF: (() -> Unit) = { initializeRewardedExtraWF() }

    /**
     * Starts false. The show helpers set it just before showing, and onFailToShowInvoked reads it
     * to route the failure.
     */
    private val isRewardedExtraWFWin = AtomicBoolean()

    private val rewardedMainWF: RewardedVideo =
        RewardedVideo(
            activity,
            fAdsParams,
            listener,
            fadsUserReportingCommon,
            fAdsRevenueResolverUseCase,
            fAdsCustomAdImpressionUseCase,
            featureFlagProvider,
            fAdsSegmentationWfUseCaseByAdUnit,
            fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase,
            fAdsMibeFenWrapper
        ).apply {
            // These lambdas are declared above this property, so they are already initialized
            // here; declared below it, they would still be null when passed in.
            setUPFunctionTriggerToCancelProtectionFailToShow(functionTriggerToCancelProtectionFailToShow)
            setUPFunctionTriggerToInvokeInitializationExtraWF(functionTriggerToInvokeInitializationExtraWF)
        }

    // -1.0 when the real price comparison is skipped or the extra waterfall does not exist yet
    private val realRevenueFromExtraWF
        get() = rewardedExtraWF
            ?.takeIf { fAdsParams.isNeedSkipRealPriceForRewardedExtraCompare.not() }
            ?.getAdjustedRevenue()
            ?: -1.0

    override fun cancelTimerFailToShow() {
        // Uses the same timer key on which startTimerFailToShow relies through the shared use
        // case.
        fadsFailToShowUseCase.cancelTimer("rewardedExtra")
    }

    override fun enableProtectionInCaseClosedStateNotReceived() {
        rewardedMainWF.enableProtectionInCaseClosedStateNotReceived()
        // The extra waterfall is only protected if it has already been created.
        rewardedExtraWF?.enableProtectionIfNotReceived()
    }

    override fun destroy() {
        rewardedMainWF.destroy()
        rewardedExtraWF?.destroyRewardedVideo()
        // Clearing the field makes the status getters fall back to the main waterfall alone and
        // lets a later init trigger create a new instance.
        rewardedExtraWF = null
    }

    private fun initializeRewardedExtraWF() {
        // The null check makes repeated triggers harmless while an instance exists.
        if (rewardedExtraWF == null) {
            LogManager.writeLogs("Feature RewardedExtraWF invoked")
            // A new instance uses the latest activity, params and listener given to the setters.
            val extraWF =
                RewardedExtraVideo(
                    activity,
                    latestParams,
                    latestListener,
                    fadsUserReportingCommon,
                    fAdsRevenueResolverUseCase,
                    fAdsCustomAdImpressionUseCase,
                    featureFlagProvider,
                    fAdsSegmentationWfUseCaseByAdUnit,
                    fAdsBackgroundTimeTrackingUseCase,
                    fAdsPrepareParamsForEventUseCase
                ).apply {
                    setActivity(latestActivity)
                    setPendingCallback(functionTriggerToCancelProtectionFailToShow)
                    setActive(true)
                }
            // Assigned before startLoad, so a trigger re-entering during the load finds the field
            // set and builds no second instance.
            rewardedExtraWF = extraWF
            extraWF.startLoad(null)
        }
    }

    private fun showMainRewardedWF(placement: String?, tag: String?) {
        // Set before the show call, so a fail-to-show raised during showRewarded is already routed
        // to the main waterfall.
        isRewardedExtraWFWin.set(false)
        rewardedMainWF.isShowCalled(true)
        rewardedMainWF.showRewarded(placement, tag)
    }

    private fun showRewardedExtraWF(placement: String?, tag: String?) {
        // If no extra waterfall exists, nothing is shown and the win flag keeps its previous
        // value.
        rewardedExtraWF?.let {
            isRewardedExtraWFWin.set(true)
            it.setShowCalled(true)
            it.showAd(placement, tag)
        }
    }

    private fun tryToShowExtraWFInCasePriceIsHigher(placement: String?, tag: String?) {
        // A tie goes to the main waterfall: extra 0.5 against main 0.5 shows main. When the skip
        // flag is set, the extra side is -1.0 and loses to any main revenue of -1.0 or more.
        if (realRevenueFromExtraWF > getRealRevenue()) {
            showRewardedExtraWF(placement, tag)
        } else {
            showMainRewardedWF(placement, tag)
        }
    }

    private fun tryToShowExtraWFInCasesMainIsNotLoaded(placement: String?, tag: String?) {
        // The main waterfall is not loaded here. If the extra one is not ready either, nothing is
        // shown and only an ad_assert event is reported.
        if (rewardedExtraWF?.isAdReady() == true) {
            showRewardedExtraWF(placement, tag)
        } else {
            val params = HashMap<String, String>().apply {
                put("type", "rewardedExtraIsNotLoaded")
                val connectivityAnswer = FAdsConnectivity.getConnectionName(
                    activity,
                    false
                )
                put("connection", connectivityAnswer)
                FAdsUtils.setMediationVersionV3(this)
            }
            // Goes through latestListener, so the event is dropped while no listener is set.
            latestListener?.FAdsEvent("ad_assert", params, EventLevel.DEFAULT.level())
        }
    }

    /**
     * Never returns null, even before the main waterfall has an ad unit.
     */
    override fun getAdUnit() = rewardedMainWF.getAdMaxUnit().orEmpty()

    override fun getAnalyticsTag() = rewardedMainWF.getAnalyticsTag()

    override fun setAnalyticsTag(tag: String?) {
        rewardedMainWF.analyticsTag(tag)
        rewardedExtraWF?.setTag(tag)
    }

    override fun getCurrentActivity() = rewardedMainWF.getCurrentActivity()

    override fun getPlacement() = rewardedMainWF.getPlacement()

    override fun setPlacement(placement: String?) {
        rewardedMainWF.setPlacement(placement)
        rewardedExtraWF?.setPlacement(placement)
    }

    override fun getRealRevenue() = rewardedMainWF.getMaxAdRevenue()

    override fun getTimeStampRewarded(): Long {
        // A missing extra waterfall counts as 0. For example, extra 1200 and main 900 give 1200.
        val extraTimeStamp: Long = rewardedExtraWF?.lastEventElapsedTime ?: 0
        val mainTimeStamp: Long = rewardedMainWF.getTimeStampRewarded()
        return extraTimeStamp.coerceAtLeast(mainTimeStamp)
    }

    /**
     * Reports closed if either waterfall reports closed.
     */
    override fun isRewardedClosed() = rewardedMainWF.isRewardedClosed() || rewardedExtraWF?.isAdClosed() == true

    override fun isRewardedLoaded() = rewardedMainWF.isRewardedLoaded() || rewardedExtraWF?.isAdReady() == true

    /**
     * Only the main waterfall is checked, because the extra one starts loading on its own through
     * the trigger.
     */
    override fun isRewardedStartLoad() = rewardedMainWF.isRewardedStartLoad()

    override fun isShowCalled() = rewardedMainWF.isShowCalled() || rewardedExtraWF?.wasShowCalled() == true

    /**
     * Ignores its argument. The show helpers set the show-called state on each waterfall directly,
     * and isShowCalled() reads it from there.
     */
    override fun isShowCalled(value: Boolean) {}

    override fun loadRewarded() {
        // Loads the main waterfall only. The extra one loads when the main waterfall invokes its
        // init trigger.
        rewardedMainWF.loadRewarded(null)
    }

    override fun onFailToShowInvoked() {

        // The failure goes to the waterfall whose show helper ran last.
        if (isRewardedExtraWFWin.get()) {
            rewardedExtraWF?.failToShowAd()
        } else {
            rewardedMainWF.onFailToShowInvoked()
        }
    }

    override fun setActive(value: Boolean) {
        rewardedMainWF.setActive(value)
        rewardedExtraWF?.setActive(value)
    }

    override fun setActivity(activity: Activity?) {
        latestActivity = activity
        rewardedMainWF.setActivity(activity)
        rewardedExtraWF?.setActivity(activity)
    }

    override fun setFadsParamsUpdated(fAdsParams: FAdsParams) {
        latestParams = fAdsParams
        rewardedMainWF.setFadsParamsUpdated(fAdsParams)
        rewardedExtraWF?.setFadsParamsUpdated(fAdsParams)
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        latestListener = listener
        rewardedMainWF.setListener(listener)
        rewardedExtraWF?.setListener(listener)
    }

    override fun setUpCallbackFailToShow(functionCallback: FunctionCallback) {
        fadsFailToShowUseCase.setUpCallbackFailToShow(functionCallback)
    }

    override fun showRewarded(placement: String?, tag: String?) {
        // With the flag off, the main waterfall is always used. With it on: main loaded and extra
        // ready compares revenue; main loaded alone shows main; main not loaded falls to the extra
        // waterfall or to an ad_assert report.
        if (featureFlagProvider.isFeatureEnabled(FeatureFlags.REWARDED_EXTRA_WF).not()) {
            showMainRewardedWF(placement, tag)
        } else {
            if (rewardedMainWF.isRewardedLoaded()) {
                if (rewardedExtraWF?.isAdReady() == true) {
                    tryToShowExtraWFInCasePriceIsHigher(placement, tag)
                } else {
                    showMainRewardedWF(placement, tag)
                }
            } else {
                tryToShowExtraWFInCasesMainIsNotLoaded(placement, tag)
            }
        }
    }

    override fun startTimerFailToShow(tag: String?, functionCallback: FunctionCallback) {
        // Pairs with cancelTimerFailToShow and setUpCallbackFailToShow, which all go through the
        // same fadsFailToShowUseCase.
        fadsFailToShowUseCase.startTimerFailToShow(tag, functionCallback)
    }
}
