/*
 * Gives a second RewardedController adapter over FAdsRewarded, with the same getter, setter and
 * timer routing as RewardedAdFacade. The core's constructor arguments are passed by position. This
 * facade never forwards new params to the core after construction. In init the core gets a reload
 * trigger that cancels the rewarded fail-to-show timer, and the timer calls otherwise go straight
 * to the FAdsFailToShowTimer.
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
 * Same mapping as RewardedAdFacade, but onto FAdsRewarded. Here the listener may be null
 * and config updates are dropped.
 */
internal class RewardedAdFacadeAlt(
    context: Activity,
    adsParams: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    userReporting: FAdsRevenueReporting,
    featureChecker: FeatureChecker,
    timeTrackingUseCase: BackgroundTimeTracker,
    prepareParamsUseCase: EventParamsProvider,
    failToShowUseCase: FAdsFailToShowTimer,
) : RewardedController {

    private val adRequestHandler = failToShowUseCase
    private val reloadAction: () -> Unit = { reset() }
    /**
     * Arguments are positional, so their order must follow the FAdsRewarded constructor's
     * parameter order.
     */
    private val core: FAdsRewarded =
        FAdsRewarded(
            context,
            adsParams,
            listener,
            userReporting,
            featureChecker,
            timeTrackingUseCase,
            prepareParamsUseCase,
        )

    /**
     * Runs after core is initialized; keep it below core's declaration so the trigger is attached
     * to a constructed instance.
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
        // isLoaded reads back this same showCalled flag.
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
        // A null activity leaves the core's current activity in place.
        activity?.let { core.setActivity(it) }
    }

    /**
     * Unlike RewardedAdFacade, setPendingParams is never called, so the params given at
     * construction are the only ones this facade hands to the core.
     */
    override fun setConfig(fAdsParams: FAdsParams) {
        // Don't change config
    }

    override fun setPlacement(placement: String?) {
        core.tag = placement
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
        return core.showCalled
    }

    override fun isReady(): Boolean {
        return core.readyToShow
    }

    override fun getPlacementName(): String? {
        return core.placement
    }

    override fun reset() {
        // Also runs when the core fires the pending trigger installed in init.
        adRequestHandler.cancelTimer("rewarded")
    }
}
