package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import com.lanbezo.admobmediation.CustomAdError
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsFailToShowUseCase
import com.lanbezo.admobmediation.VoidAction
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.reporting.FAdsUserReportingCommon
import f.BackgroundTimeTracker
import usecase.FAdsInterstitialReportingThresholdUseCase
import usecase.FAdsPrepareParamsForEventUseCase

/**
 * Adapts InterstitialController onto InterstitialAdHandler. Only the feature checker and the
 * fail-to-show use case are kept here; all other constructor arguments go straight to the handler.
 */
class InterstitialAdDelegate(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    fadsUserReportingCommon: FAdsUserReportingCommon,
    private val featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val failToShowUseCase: FAdsFailToShowUseCase
) : InterstitialController {

    private val delegate = InterstitialAdHandler(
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
        // Set in init so the trigger is in place before the first loadAd call.
        delegate.setProtectionTrigger { reportFailToShow() }
    }

    /**
     * Cancels only the timer keyed "interstitial", so a timer registered under any other type
     * keeps running.
     */
    override fun reportFailToShow() {
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun isReady() = delegate.isReadyToShow()

    /**
     * Loading here only runs the handler's protection step; no other load call is made.
     */
    override fun loadAd() {
        delegate.runProtectionIfNeeded()
    }

    /**
     * FAIL_TO_PLAY is checked first, so it wins when both test flags are blocked.
     */
    override fun showAd() {
        // Test options simulate a failed or suppressed show
        if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! Interstitial option fail to play is enabled."
            )
            // The timer is cancelled before the simulated failure reaches the handler.
            reportFailToShow()
            delegate.onShowFailed(
                delegate.getAdUnit(),
                "TestFailToPlay",
                delegate.getCreativeId(),
                CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_PLAY_INTER),
            )
        } else if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // Nothing is shown and no failure is reported here, and any started timer is left
            // running.
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! Interstitial option fail to show is enabled."
            )
        } else {
            delegate.show()
        }
    }

    override fun getElapsedTime(): Long = delegate.getClosedTimestamp()

    override fun getAdId(): String = delegate.getAdUnit()

    override fun setAdUnitId(adUnitId: String?) {
        delegate.setPlacement(adUnitId)
    }

    override fun release() {
        delegate.simulateShowFailure()
    }

    override fun isShowing(): Boolean = delegate.isShowCalled()

    override fun getLastError(): String? = delegate.getPlacement()

    override fun getActivity(): Activity? = delegate.getActivity()

    override fun setInForeground(inForeground: Boolean) {
        delegate.setActive(inForeground)
    }

    override fun setEnabled(isEnabled: Boolean) {
        delegate.setShowCalled(isEnabled)
    }

    override fun setParams(fAdsParams: FAdsParams) {
        delegate.updateParams(fAdsParams)
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        delegate.setListener(listener)
    }

    override fun setPlacement(placement: String?) {
        delegate.setTag(placement)
    }

    override fun resetState() {
        delegate.destroy()
    }

    /**
     * The timer is keyed by type, and reportFailToShow cancels only "interstitial".
     */
    override fun registerCallback(type: String, functionCallback: VoidAction) {
        failToShowUseCase.startTimer(type, functionCallback)
    }
}
