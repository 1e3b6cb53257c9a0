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
 * Maps each RewardedController call onto RewardedAdManager, except the timer and fail-callback
 * calls, which go to the fail-to-show use case.
 */
internal class RewardedAdFacade(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsAdmobMediationListener,
    fadsUserReportingCommon: FAdsUserReportingCommon,
    featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fadsFailToShowUseCase: FAdsFailToShowUseCase,
) : RewardedController {

    private val adRequestHandler = fadsFailToShowUseCase
    /**
     * Lets the manager run reset(), which cancels the "rewarded" timer, without holding a
     * reference to this facade.
     */
    private val reloadAction: () -> Unit = { reset() }
    private val core: RewardedAdManager =
        RewardedAdManager(
            activity = activity,
            fAdsParams = fAdsParams,
            fAdsListener = listener,
            fadsUserReporting = fadsUserReportingCommon,
            featureFlagProvider = featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
        )

    /**
     * Must stay below the core declaration because initialisers run in source order. If it were
     * above, core would still be null here.
     */
    init {
        core.setPendingAction(reloadAction)
    }

    override fun clear() {
        core.reloadIfActive()
    }

    override fun preload() {
        core.checkRewardProtection()
    }

    override fun getAdUnitId(): String? {
        return core.getTag()
    }

    override fun getLoadTime(): Long {
        return core.getRewardTime()
    }

    override fun isShowing(): Boolean {
        return core.isRewardedLoaded()
    }

    override fun getPlacement(): String {
        return core.getAdUnitId()
    }

    override fun isFailed(): Boolean {
        return core.isLoading()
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
        core.forceShowFailure()
    }

    override fun load(first: String?, second: String?) {
        core.show(first, second)
    }

    override fun setEnabled(enabled: Boolean) {
        core.setActive(enabled)
    }

    /**
     * A null activity is ignored, so the manager keeps the activity it already has.
     */
    override fun setActivity(activity: Activity?) {
        activity?.let { core.setActivity(it) }
    }

    override fun setConfig(fAdsParams: FAdsParams) {
        core.setPendingParams(fAdsParams)
    }

    override fun setPlacement(placement: String?) {
        core.setTag(placement)
    }

    override fun destroy() {
        core.destroy()
    }

    /**
     * The timer is started under the given placement, but reset() always cancels it under the
     * fixed key "rewarded".
     */
    override fun setPlacementListener(placement: String?, functionCallback: VoidAction) {
        adRequestHandler.startTimer(placement, functionCallback)
    }

    override fun setListener(functionCallback: VoidAction) {
        adRequestHandler.setFailCallback(functionCallback)
    }

    override fun isLoaded(): Boolean {
        return core.getShowCalled()
    }

    override fun isReady(): Boolean {
        return core.getReadyToShow()
    }

    override fun getPlacementName(): String? {
        return core.getPlacement()
    }

    /**
     * Always passes "rewarded", whatever placement setPlacementListener received.
     */
    override fun reset() {
        adRequestHandler.cancelTimer("rewarded")
    }
}
