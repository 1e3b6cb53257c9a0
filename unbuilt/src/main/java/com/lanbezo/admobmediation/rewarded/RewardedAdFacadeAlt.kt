package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsFailToShowUseCase
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.VoidAction
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsUserReportingCommon
import f.BackgroundTimeTracker
import usecase.FAdsPrepareParamsForEventUseCase

/**
 * Same mapping as RewardedAdFacade, but onto RewardedAdController. Here the listener may be null
 * and config updates are dropped.
 */
internal class RewardedAdFacadeAlt(
    context: Activity,
    adsParams: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    userReporting: FAdsUserReportingCommon,
    featureChecker: FeatureChecker,
    timeTrackingUseCase: BackgroundTimeTracker,
    prepareParamsUseCase: FAdsPrepareParamsForEventUseCase,
    failToShowUseCase: FAdsFailToShowUseCase,
) : RewardedController {

    private val adRequestHandler = failToShowUseCase
    /**
     * Lets the controller trigger reset(), and so cancel the "rewarded" timer, without a reference
     * to this facade.
     */
    private val reloadAction: () -> Unit = { reset() }
    private val core: RewardedAdController =
        RewardedAdController(
            context,
            adsParams,
            listener,
            userReporting,
            featureChecker,
            timeTrackingUseCase,
            prepareParamsUseCase,
        )

    /**
     * Has to follow the core initialiser, since property initialisers and init blocks run in
     * source order.
     */
    init {
        core.setTrigger(reloadAction)
    }

    override fun clear() {
        core.loadAd()
    }

    override fun preload() {
        core.recoverIfStuck()
    }

    override fun getAdUnitId(): String? {
        return core.getTag()
    }

    override fun getLoadTime(): Long {
        return core.getLastRewardTime()
    }

    override fun isShowing(): Boolean {
        return core.hasAdAvailable()
    }

    override fun getPlacement(): String {
        return core.getAdUnitId()
    }

    override fun isFailed(): Boolean {
        return core.isLoadStarted()
    }

    override fun setLoading(loading: Boolean) {
        core.setShowCalled(loading)
    }

    override fun setAdUnitId(adUnitId: String?) {
        core.setPlacement(adUnitId)
    }

    override fun getActivity(): Activity? {
        return core.getActivity()
    }

    override fun show() {
        core.testFailToShow()
    }

    override fun load(first: String?, second: String?) {
        core.showAd(first, second)
    }

    override fun setEnabled(enabled: Boolean) {
        core.setActive(enabled)
    }

    /**
     * Null is ignored, leaving the controller's current activity in place.
     */
    override fun setActivity(activity: Activity?) {
        activity?.let { core.setActivity(it) }
    }

    /**
     * The passed params are discarded, so the controller keeps the params it was constructed with.
     */
    override fun setConfig(fAdsParams: FAdsParams) {
        // Don't change config
    }

    override fun setPlacement(placement: String?) {
        core.setTag(placement)
    }

    override fun destroy() {
        core.destroy()
    }

    override fun setPlacementListener(placement: String?, functionCallback: VoidAction) {
        adRequestHandler.startTimer(placement, functionCallback)
    }

    override fun setListener(functionCallback: VoidAction) {
        adRequestHandler.setFailCallback(functionCallback)
    }

    override fun isLoaded(): Boolean {
        return core.isShowCalled()
    }

    override fun isReady(): Boolean {
        return core.isReadyToShow()
    }

    override fun getPlacementName(): String? {
        return core.getPlacement()
    }

    /**
     * The key is fixed at "rewarded", independent of the placement given to setPlacementListener.
     */
    override fun reset() {
        adRequestHandler.cancelTimer("rewarded")
    }
}
