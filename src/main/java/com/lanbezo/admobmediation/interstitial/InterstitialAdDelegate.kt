/*
 * Adapts an FAdsInterstitial to the InterstitialController interface, building the wrapped
 * instance once from the constructor arguments and forwarding most calls to it. The adapter's own
 * state is only the feature checker and the fail-to-show timer. load() starts that timer with a
 * caller-supplied type and callback, and clear() cancels it under the fixed key "interstitial".
 * The wrapped object receives clear() as a callback at construction, so it can cancel the timer
 * itself. reset() checks two test feature flags before forwarding to the wrapped show routine.
 */
package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import com.lanbezo.admobmediation.CustomAdError
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsFailToShowTimer
import com.lanbezo.admobmediation.VoidAction
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsRevenueReporting
import f.BackgroundTimeTracker
import f.InterstitialReportingThreshold
import f.EventParamsProvider

class InterstitialAdDelegate(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    fadsUserReportingCommon: FAdsRevenueReporting,
    private val featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThreshold,
    fAdsPrepareParamsForEventUseCase: EventParamsProvider,
    private val failToShowUseCase: FAdsFailToShowTimer
) : InterstitialController {

    private val delegate = FAdsInterstitial(
        activity,
        fAdsParams,
        listener,
        fadsUserReportingCommon,
        featureFlagProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsInterstitialReportingThresholdUseCase,
        fAdsPrepareParamsForEventUseCase
    )

    init {
        // Hands clear() to the wrapped object so it can cancel the pending fail-to-show timer
        // through this adapter.
        delegate.setCancelProtectionTimer { clear() }
    }

    override fun clear() {
        // The key is fixed, whatever type load() was given.
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun isReady() = delegate.isReadyToShow

    override fun preload() {
        delegate.enableProtectionInCaseClosedStateNotReceived()
    }

    override fun reset() {
        // Test options simulate a failed or suppressed show
        if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! Interstitial option fail to play is enabled."
            )
            // Cancels the timer first, then reports a made-up failure through the wrapped object's
            // failure handler, using its current ad unit and creative id.
            clear()
            delegate.onAdFailedToPlay(
                delegate.adUnitUse,
                "TestFailToPlay",
                delegate.creativeId,
                CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_PLAY_INTER),
            )
        } else if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // Only logs: nothing is shown, no failure is reported and the timer is left as it is.
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! Interstitial option fail to show is enabled."
            )
        } else {
            // Normal path, taken only when neither test flag is blocked.
            delegate.showInterstitialFadsSandbox()
        }
    }

    override fun getLoadTime(): Long = delegate.closedTimestamp

    override fun getAdUnitId(): String = delegate.adUnitUse

    override fun setAdUnitId(adUnitId: String?) {
        // Writes the wrapped object's placement, which getPlacement() reads back; getAdUnitId()
        // reads adUnitUse instead.
        delegate.placement = adUnitId
    }

    override fun show() {
        delegate.simulateShowFailure()
    }

    /**
     * isLoading() and setLoading() share the wrapped object's showCalled flag.
     */
    override fun isLoading(): Boolean = delegate.showCalled

    override fun getPlacement(): String? = delegate.placement

    override fun getActivity(): Activity? = delegate.getActivity()

    override fun setEnabled(inForeground: Boolean) {
        delegate.setActive(inForeground)
    }

    override fun setLoading(isEnabled: Boolean) {
        delegate.showCalled = isEnabled
    }

    override fun setConfig(fAdsParams: FAdsParams) {
        delegate.setFadsParamsUpdated(fAdsParams)
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        delegate.listener = listener
    }

    override fun setPlacement(placement: String?) {
        // Writes tag; getPlacement() reads placement, which setAdUnitId() sets.
        delegate.tag = placement
    }

    override fun destroy() {
        delegate.destroy()
    }

    override fun load(type: String, functionCallback: VoidAction) {
        // Passes the type and callback straight to the timer; nothing reaches the wrapped object.
        failToShowUseCase.startTimer(type, functionCallback)
    }
}
