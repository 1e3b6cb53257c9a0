/*
 * Wraps one interstitial placement around a primary ad, whose type is picked by a feature flag,
 * and an optional extra-waterfall ad, and routes the FAdsInterstitial calls to one or both of
 * them. The primary delegate is built in init. When it fires its ready or dismiss hook, the
 * extra-waterfall ad is created once, if its own flag is on. resumeAd picks the next ad by
 * readiness and by comparing revenues, and records the choice in isShowingExtraWf. showAd, hideAd
 * and registerCallback then act on that choice, where the extra path goes through the fail-to-show
 * timer instead of the primary ad. Setters fan out to both ads, and destroy drops both references.
 */
package com.almedex.applovinmax

import android.app.Activity
import featureflags.FAdsFeatureFlag
import featureflags.FAdsFeatureFlagProvider
import logging.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCase
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsInterstitialReportingThresholdUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.concurrent.atomic.AtomicBoolean

class FAdsInterstitialAd(
    private val activity: Activity,
    private var fAdsParams: FAdsParams,
    private var listener: FAdsApplovinMaxListener?,
    onItiCallback: FAdsInterstitialCallback?,
    private val fadsUserReportingCommon: FAdsUserReportingCommon,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val fadsFailToShowUseCase: FAdsFailToShowUseCase,
    private val featureFlagProvider: FAdsFeatureFlagProvider,
    private val tasksManager: TasksManager,
    private val fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: FAdsInterstitialReportingThresholdUseCase
) : FAdsInterstitial {

    /**
     * Handed to the primary delegate in init, so extraWfAd stays null until the primary fires this
     * hook. It must be declared above init because Kotlin runs property initializers and init
     * blocks in declaration order, and a later declaration would pass null.
     */
    private val onLoadedCallback: () -> Unit = { createExtraWfAd() }
    private var primaryAd: FAdsInterstitial? = null
    private var extraWfAd: ExtraWfAd? = null
    /**
     * Starts false, so before the first resumeAd, showAd, hideAd and registerCallback all go to
     * the primary ad.
     */
    private val isShowingExtraWf = AtomicBoolean()

    init {
        // The two delegate types expose different hooks. The post-bid one gets onLoadedCallback as
        // its dismiss trigger and also receives tasksManager, while the default one gets it as its
        // ready callback.
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_POST_BID_INTERSTITIAL)) {
            primaryAd = FAdsDalvaVelInterstitial(
                activity,
                fAdsParams,
                listener,
                onItiCallback,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                fadsFailToShowUseCase,
                featureFlagProvider,
                tasksManager,
                fAdsSegmentationWfUseCase,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase
            ).also { delegate ->
                delegate.setOnDismissTrigger(onLoadedCallback)
            }
        } else {
            primaryAd = FAdsDefaultInterstitial(
                activity,
                fAdsParams,
                listener,
                onItiCallback,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                fadsFailToShowUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCase,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase
            ).also { delegate ->
                delegate.setReadyCallback(onLoadedCallback)
            }
        }
    }

    // Revenue of the extra waterfall ad counts only while banner clicks are not flagged.
    private fun getExtraWfRevenue(): Double =
        if (!fAdsParams.isBannerClicked()) extraWfAd?.getRevenue() ?: -1.0 else -1.0

    /**
     * Uses the same -1.0 sentinel as getExtraWfRevenue, so a missing primary never beats an extra
     * ad with non-negative revenue.
     */
    private fun getPrimaryRevenue() = primaryAd?.getRevenue() ?: -1.0

    private fun createExtraWfAd() {
        // The null check means the extra ad is built only once, however often the primary's hook
        // fires.
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.INTERSTITIAL_EXTRA_WF) && extraWfAd == null) {
            FAdsLogger.Companion.log("Feature InterstitialExtraWF invoked")
            extraWfAd = ExtraWfAd(
                activity,
                fAdsParams,
                listener,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCase,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase,
                fAdsInterstitialReportingThresholdUseCase
            )
        }
    }

    /**
     * The flag is set first, so the showAd, hideAd and registerCallback calls that follow are
     * routed to the extra path.
     */
    private fun showExtraWfAd() {
        extraWfAd?.apply {
            isShowingExtraWf.set(true)
            setAutoReload(true)
            load()
        }
    }

    /**
     * Clears the flag so later calls are routed back to the primary, and turns on auto-reload for
     * the primary before resuming it.
     */
    private fun showPrimaryAd() {
        primaryAd?.apply {
            isShowingExtraWf.set(false)
            setAutoReload(true)
            resumeAd()
        }
    }

    /**
     * The comparison is strictly greater-than, so ties go to the primary. For example, extra 0.03
     * against primary 0.02 picks the extra ad, and 0.02 against 0.02 picks the primary. With the
     * banner-clicked flag set, the extra revenue is -1.0, so the primary wins.
     */
    private fun showHigherRevenueAd() {
        if (getExtraWfRevenue() > getPrimaryRevenue()) {
            showExtraWfAd()
        } else {
            showPrimaryAd()
        }
    }

    /**
     * This is reached only when the primary is not ready. If the extra ad is not ready either,
     * nothing is resumed and isShowingExtraWf keeps its old value. Instead, an ad_assert event is
     * sent carrying the connection name and the mediation params.
     */
    private fun showOrFallbackToDefault() {
        if (extraWfAd?.isReady() == true) {
            showExtraWfAd()
        } else {
            val assetParams: MutableMap<String, String> = HashMap()
            assetParams["type"] = "interstitialExtraIsNotLoaded"
            assetParams["connection"] = FAdsConnectionUtils.getConnectionName(activity, false)
            FAdsMediationParams.putMediation(assetParams)
            listener?.FAdsEvent(
                "ad_assert",
                assetParams,
                FAdsEventPriority.DEFAULT.priority,
            )
        }
    }

    /**
     * Ignored here, because showExtraWfAd and showPrimaryAd set auto-reload on whichever ad they
     * pick.
     */
    override fun setAutoReload(value: Boolean) = Unit

    override fun setExtra(value: String?) {
        primaryAd?.setExtra(value)
        extraWfAd?.setExtra(value)
    }

    /**
     * This can be true while the primary is not ready, and in that case resumeAd takes the
     * showOrFallbackToDefault path.
     */
    override fun isReady(): Boolean {
        return primaryAd?.isReady() == true || extraWfAd?.isReady() == true
    }

    override fun showAd() {
        if (isShowingExtraWf.get()) {
            extraWfAd?.showAd(null)
        } else {
            primaryAd?.showAd()
        }
    }

    override fun isShowing(): Boolean {
        return primaryAd?.isShowing() == true || extraWfAd?.isShowing() == true
    }

    /**
     * In extra mode, hiding only cancels the "interstitialExtra" fail-to-show timer and does not
     * reach extraWfAd.
     */
    override fun hideAd() {
        if (isShowingExtraWf.get()) {
            fadsFailToShowUseCase.cancelTimer("interstitialExtra")
        } else {
            primaryAd?.hideAd()
        }
    }

    override fun pauseAd() {
        primaryAd?.pauseAd()
        extraWfAd?.pauseAd()
    }

    /**
     * With the extra flag off, the primary is always resumed. With the flag on, a ready primary is
     * compared against a ready extra ad or else resumed alone. A primary that is not ready falls
     * back to the extra ad or to an ad_assert event.
     */
    override fun resumeAd() {
        if (featureFlagProvider.isEnabled(FAdsFeatureFlag.INTERSTITIAL_EXTRA_WF)) {
            if (primaryAd?.isReady() == true) {
                if (extraWfAd?.isReady() == true) {
                    showHigherRevenueAd()
                } else {
                    showPrimaryAd()
                }
            } else {
                showOrFallbackToDefault()
            }
        } else {
            showPrimaryAd()
        }
    }

    /**
     * A missing ad counts as 0, so the latest load time among the existing ads is returned.
     */
    override fun getLoadTime(): Long {
        return maxOf(primaryAd?.getLoadTime() ?: 0L, extraWfAd?.getLoadTime() ?: 0L)
    }

    /**
     * Only the primary's revenue is reported, even when the extra ad was picked. The result is
     * -1.0 after destroy.
     */
    override fun getRevenue(): Double = primaryAd?.getRevenue() ?: -1.0

    /**
     * The extra ad's name is used only when the primary is null or returns null.
     */
    override fun getNetworkName(): String? = primaryAd?.getNetworkName() ?: extraWfAd?.getNetworkName()

    override fun getAdUnitId(): String = primaryAd?.getAdUnitId() ?: ""

    override fun setMuted(value: Boolean) {
        primaryAd?.setMuted(value)
        extraWfAd?.setMuted(value)
    }

    override fun getActivity(): Activity? = primaryAd?.getActivity()

    /**
     * The field is kept as well as forwarded, because createExtraWfAd later builds the extra ad
     * from it and getExtraWfRevenue reads its banner-click state.
     */
    override fun setParams(fAdsParams: FAdsParams) {
        this.fAdsParams = fAdsParams
        primaryAd?.setParams(fAdsParams)
        extraWfAd?.setParams(fAdsParams)
    }

    /**
     * The field is kept because a later createExtraWfAd and the ad_assert event in
     * showOrFallbackToDefault use it.
     */
    override fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
        primaryAd?.setListener(listener)
        extraWfAd?.setListener(listener)
    }

    override fun setPlacement(placement: String?) {
        primaryAd?.setPlacement(placement)
        extraWfAd?.setPlacement(placement)
    }

    /**
     * Nulling both fields turns every later call into a no-op through the safe calls.
     */
    override fun destroy() {
        primaryAd?.destroy()
        primaryAd = null
        extraWfAd?.destroy()
        extraWfAd = null
    }

    /**
     * In extra mode, the callback goes to a fail-to-show timer keyed by type. Otherwise it is
     * registered on the primary ad.
     */
    override fun registerCallback(type: String, functionCallback: FunctionCallback) {
        if (isShowingExtraWf.get()) {
            fadsFailToShowUseCase.startTimer(type, functionCallback)
        } else {
            primaryAd?.registerCallback(type, functionCallback)
        }
    }
}
