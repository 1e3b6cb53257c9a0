/*
 * Adapts the RewardedController interface onto a single FAdsRewarded built from the constructor
 * arguments, and sends timer work to the FAdsFailToShowTimer. Most methods read or write one core
 * property, so setter and getter pairs meet inside the core: setLoading and isLoaded share
 * showCalled, setAdUnitId and getPlacementName share placement, and setPlacement and getAdUnitId
 * share tag. At construction the core receives a trigger that calls reset, which lets the core
 * cancel the rewarded fail-to-show timer itself.
 */
package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsFailToShowTimer
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.VoidAction
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting
import f.BackgroundTimeTracker
import f.EventParamsProvider

/**
 * Maps each RewardedController call onto FAdsRewarded, except the timer and fail-callback
 * calls, which go to the fail-to-show use case.
 */
internal class RewardedAdFacade(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsAdmobMediationListener,
    fadsUserReportingCommon: FAdsRevenueReporting,
    featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsPrepareParamsForEventUseCase: EventParamsProvider,
    fadsFailToShowUseCase: FAdsFailToShowTimer,
) : RewardedController {

    private val adRequestHandler = fadsFailToShowUseCase
    /**
     * Captures this facade, so when the core invokes it, reset runs here and cancels the
     * fail-to-show timer under the key "rewarded".
     */
    private val reloadAction: () -> Unit = { reset() }
    private val core: FAdsRewarded =
        FAdsRewarded(
            activity = activity,
            params = fAdsParams,
            listener = listener,
            reporter = fadsUserReportingCommon,
            featureFlagProvider = featureFlagProvider,
            fAdsBackgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase,
            fAdsPrepareParamsForEventUseCase = fAdsPrepareParamsForEventUseCase,
        )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below core; placed above it, core would still be null here.
     */
    init {
        core.setPendingTrigger(reloadAction)
    }

    override fun clear() {
        core.reloadIfActive()
    }

    override fun preload() {
        core.checkRewardProtection()
    }

    override fun getAdUnitId(): String? {
        return core.tag
    }

    override fun getLoadTime(): Long {
        return core.rewardTime
    }

    override fun isShowing(): Boolean {
        return core.isRewardedLoaded
    }

    override fun getPlacement(): String {
        return core.adUnitId
    }

    override fun isFailed(): Boolean {
        return core.isRewardedStartLoad
    }

    override fun setLoading(loading: Boolean) {
        // isLoaded reads this same showCalled flag back, so the value set here is what isLoaded
        // later reports.
        core.showCalled = loading
    }

    override fun setAdUnitId(adUnitId: String?) {
        core.placement = adUnitId
    }

    override fun getActivity(): Activity? {
        return core.activity
    }

    override fun show() {
        core.forceShowFailure()
    }

    override fun load(first: String?, second: String?) {
        core.show(first, second)
    }

    override fun setEnabled(enabled: Boolean) {
        core.active = enabled
    }

    override fun setActivity(activity: Activity?) {
        // A null activity is ignored, so the core keeps whatever activity it already had.
        activity?.let { core.setActivity(it) }
    }

    override fun setConfig(fAdsParams: FAdsParams) {
        core.setPendingParams(fAdsParams)
    }

    override fun setPlacement(placement: String?) {
        core.tag = placement
    }

    override fun destroy() {
        core.destroy()
    }

    override fun setPlacementListener(placement: String?, functionCallback: VoidAction) {
        // Starts the fail-to-show timer for this placement with the given callback; reset later
        // cancels through the same use case under the key "rewarded".
        adRequestHandler.startTimer(placement, functionCallback)
    }

    override fun setListener(functionCallback: VoidAction) {
        adRequestHandler.setFailCallback(functionCallback)
    }

    override fun isLoaded(): Boolean {
        return core.showCalled
    }

    override fun isReady(): Boolean {
        return core.readyToShow
    }

    override fun getPlacementName(): String? {
        return core.placement
    }

    override fun reset() {
        // Reached both from callers of the interface and from the core through reloadAction.
        adRequestHandler.cancelTimer("rewarded")
    }
}
