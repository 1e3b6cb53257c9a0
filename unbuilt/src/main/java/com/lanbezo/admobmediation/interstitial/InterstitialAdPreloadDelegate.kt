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
 * Same adapter shape as InterstitialAdDelegate, but backed by PreloadingInterstitialAdHandler. The
 * constructor takes a non-null listener, while setListener accepts null.
 */
class InterstitialAdPreloadDelegate(
    activity: Activity,
    fAdsParams: FAdsParams,
    listener: FAdsAdmobMediationListener,
    fadsUserReportingCommon: FAdsUserReportingCommon,
    private val featureFlagProvider: FeatureChecker,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTracker,
    fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val failToShowUseCase: FAdsFailToShowUseCase
) : InterstitialController {

    private val delegate = PreloadingInterstitialAdHandler(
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
        // Registered in init so any protection cancel routes through reportFailToShow from the
        // start.
        delegate.setCancelProtection { reportFailToShow() }
    }

    override fun isReady() = delegate.isAdAvailable()

    override fun loadAd() {
        delegate.scheduleProtectionCheck()
    }

    /**
     * FAIL_TO_PLAY is checked first, so it wins when both test flags are blocked.
     */
    override fun showAd() {
        // Test options simulate a failed or suppressed show
        if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to play is enabled."
            )
            // The "interstitial" timer is cancelled before the simulated failure is passed to
            // handleShowFailure.
            reportFailToShow()
            delegate.handleShowFailure(
                delegate.getAdUnitId(),
                "TestFailToPlay",
                delegate.getCreativeId(),
                CustomAdError(CustomAdError.ErrorCode.AD_FAIL_TO_PLAY_INTER),
            )
        } else if (featureFlagProvider.isBlocked(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // Neither showAd nor a failure callback runs here, so a started timer stays active.
            FAdsUtils.logIfDebug(
                "!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to show is enabled."
            )
        } else {
            delegate.showAd()
        }
    }

    override fun getElapsedTime(): Long = delegate.getLastShownTime()

    override fun getAdId(): String = delegate.getAdUnitId()

    override fun setAdUnitId(adUnitId: String?) {
        delegate.setPlacement(adUnitId)
    }

    override fun release() {
        delegate.forceShowFailure()
    }

    override fun setParams(fAdsParams: FAdsParams) {
        // No-op
    }

    override fun isShowing(): Boolean = delegate.getAdShowing()

    override fun getLastError(): String? = delegate.getPlacement()

    /**
     * Only the "interstitial" key is cancelled; other types registered via registerCallback are
     * untouched.
     */
    override fun reportFailToShow() {
        failToShowUseCase.cancelTimer("interstitial")
    }

    override fun getActivity(): Activity? = delegate.getActivity()

    override fun setEnabled(isEnabled: Boolean) {
        delegate.setAdShowing(isEnabled)
    }

    override fun setInForeground(inForeground: Boolean) {
        delegate.setActive(inForeground)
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
     * Starts a timer under the caller's type; it is cancelled only if that type is "interstitial".
     */
    override fun registerCallback(type: String, functionCallback: VoidAction) {
        failToShowUseCase.startTimer(type, functionCallback)
    }
}
