/*
 * Adapts an FAdsInterstitialPreloading to the InterstitialController interface, building the
 * wrapped instance once from the constructor arguments and forwarding most calls to it. Unlike the
 * listener argument of the non-preloading adapter, the listener here must be non-null. The adapter
 * holds only the feature checker and the fail-to-show timer. load() starts that timer and clear()
 * cancels it under the fixed key "interstitial". The wrapped object gets clear() as a callback at
 * construction, and reset() checks two test flags before forwarding to showAd().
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

class InterstitialAdPreloadDelegate(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsAdmobMediationListener,
    fadsUserReportingCommon: FAdsRevenueReporting,
    private val featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThreshold,
    fAdsPrepareParamsForEventUseCase: EventParamsProvider,
    private val failToShowUseCase: FAdsFailToShowTimer
) : InterstitialController {

    private val delegate = FAdsInterstitialPreloading(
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
        // This is the wrapped object's setListener method taking a callback, separate from the
        // listener property that setListener() below assigns.
        delegate.setListener { clear() }
    }

    override fun isReady() = delegate.isAdAvailable

    override fun preload() {
        delegate.scheduleProtectionCheck()
    }

    override fun reset() {
        // Test options simulate a failed or suppressed show
        if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to play is enabled."
            )
            // Cancels the timer first, then reports a made-up failure with the wrapped object's
            // current ad unit and creative id.
            clear()
            delegate.handleShowFailure(
                delegate.adUnitId,
                "TestFailToPlay",
                delegate.creativeId,
                CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_PLAY_INTER),
            )
        } else if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // Only logs: no ad is shown, no failure is reported and the timer keeps running.
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to show is enabled."
            )
        } else {
            // Normal path, taken only when neither test flag is blocked.
            delegate.showAd()
        }
    }

    override fun getLoadTime(): Long = delegate.lastShownTime

    override fun getAdUnitId(): String = delegate.adUnitId

    override fun setAdUnitId(adUnitId: String?) {
        // Writes placement, which getPlacement() reads back; getAdUnitId() reads the wrapped
        // object's adUnitId instead.
        delegate.placement = adUnitId
    }

    override fun show() {
        delegate.forceShowFailure()
    }

    /**
     * Nothing is forwarded, so through this adapter only the constructor params reach the wrapped
     * object.
     */
    override fun setConfig(fAdsParams: FAdsParams) {
        // No-op
    }

    /**
     * Reads isAdShowingState, while setLoading() writes through updateShowCalled().
     */
    override fun isLoading(): Boolean = delegate.isAdShowingState

    override fun getPlacement(): String? = delegate.placement

    override fun clear() {
        // The key is fixed, whatever type load() was given.
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun getActivity(): Activity? = delegate.activity

    override fun setLoading(isEnabled: Boolean) {
        delegate.updateShowCalled(isEnabled)
    }

    override fun setEnabled(inForeground: Boolean) {
        delegate.setActive(inForeground)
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
