/*
 * Routes rewarded ads between a primary MAX ad and an extra waterfall ad that is created lazily
 * once the primary reports a show. Status queries OR the two ads together, and configuration calls
 * store the latest values and forward them to whichever ads exist. showRevenue picks the ad to
 * display from the REWARDED_EXTRA_WF flag, load state and revenue, and isExtraShowing records that
 * choice so load() reloads the ad that was last shown. A load from either ad reaches show(), which
 * only cancels the fail-to-show timer that initEventThread started.
 */
package com.almedex.applovinmax

import android.app.Activity
import flags.FAdsFeatureFlag
import flags.FAdsFeatureFlagProvider
import logger.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCase
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class FAdsRewardedRouter(
    private val activity: Activity,
    private val fAdsParams: FAdsParams,
    private val listener: FAdsApplovinMaxListener?,
    private val fadsUserReportingCommon: FAdsUserReportingCommon,
    private val fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
    private val fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    private val featureFlagProvider: FAdsFeatureFlagProvider,
    private val fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
    private val fAdsSegmentationWfUseCaseByAdUnit: FAdsSegmentationWfUseCaseByAdUnit,
    private val fadsFailToShowUseCase: FAdsFailToShowUseCase,
    private val fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    private val fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase
) : FAdsRewarded {

    /**
     * Shared by both ads, so a load from either one cancels the pending fail-to-show timer.
     */
    private val onAdRouterLoadedCallback: () -> Unit = { show() }

    /**
     * Stays null until the primary ad's show callback fires, and becomes null again after
     * destroy(); every use goes through a safe call.
     */
    private var rewardedExtra: FAdsRewardedExtraAd? = null
    /**
     * These hold the most recent setCallback, setListener and setActivity values so that an extra
     * ad built later starts from them; latestListener also receives ad_assert events.
     */
    private var latestParams: FAdsParams = fAdsParams
    private var latestListener: FAdsApplovinMaxListener? = listener
    private var latestActivity: Activity? = activity
    private val onAdRouterShowCallback: () -> Unit = {
        initExtraWf()
    }

    private val rewardedMaxAd: FAdsRewardedMaxAd = FAdsRewardedMaxAd(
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
        fAdsPrepareParamsForEventUseCase)
    /**
     * True after the extra ad was last chosen for display and false after the primary; load() uses
     * it to pick which ad to reload.
     */
    private val isExtraShowing: AtomicBoolean = AtomicBoolean()

    init {
        rewardedMaxAd.setOnLoadedCallback(onAdRouterLoadedCallback)
        rewardedMaxAd.setOnShowCallback(onAdRouterShowCallback)
    }

    /**
     * True when the params do not disable extra revenue; when false, the extra ad's revenue is
     * never compared.
     */
    private val notRewardedExtraAd: Boolean
        get() = !fAdsParams.isRewardedExtraRevenueDisabled()

    // -1.0 when there is no extra waterfall revenue to compare
    private val rewardedAdRevenue: Double
        get() = if (notRewardedExtraAd) {
            rewardedExtra?.getRevenue() ?: -1.0
        } else {
            -1.0
        }

    /**
     * Runs on each primary show, but only the first call after construction or destroy() builds
     * the extra ad. The new ad gets the latest activity and the shared load callback, is enabled,
     * and requests an ad with a null argument; it gets no show callback.
     */
    private fun initExtraWf() {
        if (rewardedExtra == null) {
            FAdsLogger.log("Feature RewardedExtraWF invoked")
            rewardedExtra = FAdsRewardedExtraAd(
                activity,
                latestParams,
                latestListener,
                fadsUserReportingCommon,
                fAdsRevenueResolverUseCase,
                fAdsCustomAdImpressionUseCase,
                featureFlagProvider,
                fAdsSegmentationWfUseCase,
                fAdsSegmentationWfUseCaseByAdUnit,
                fAdsBackgroundTimeTrackingUseCase,
                fAdsPrepareParamsForEventUseCase)
            rewardedExtra?.setActivity(latestActivity)
            rewardedExtra?.setOnLoadedCallback(onAdRouterLoadedCallback)
            rewardedExtra?.setEnabled(true)
            rewardedExtra?.requestAd(null)
        }
    }

    override fun getActivity(): Activity? =
        rewardedMaxAd.getActivity()

    /**
     * Either ad being loaded counts, so true can mean only the extra ad is available.
     */
    override fun isLoaded(): Boolean =
        rewardedMaxAd.isLoaded() || (rewardedExtra?.isLoaded() == true)

    /**
     * Before any show, isExtraShowing is false, so the primary loads. If the extra ad was last
     * shown and has since been destroyed, nothing loads.
     */
    override fun load() {
        if (isExtraShowing.get()) {
            rewardedExtra?.load()
        } else {
            rewardedMaxAd.load()
        }
    }

    override fun isReady(): Boolean =
        rewardedMaxAd.isReady() || (rewardedExtra?.isReady() == true)

    override fun show() {
        fadsFailToShowUseCase.cancelTimer("rewardedExtra")
    }

    override fun hide() {
        rewardedMaxAd.hide()
        rewardedExtra?.hide()
    }

    override fun isShowing(): Boolean =
        rewardedMaxAd.isShowing() || (rewardedExtra?.isShowing() == true)

    /**
     * Only the primary ad is re-requested; the extra ad keeps its state.
     */
    override fun reset() {
        rewardedMaxAd.requestAd(null as String?)
    }

    /**
     * Newest load time of the two, with an absent extra ad counted as 0; e.g. primary 1000 and no
     * extra ad gives 1000.
     */
    override fun getTimestamp(): Long =
        max(rewardedMaxAd.getLoadTimestamp(), rewardedExtra?.getLoadTimestamp() ?: 0L)

    override fun isExpired(): Boolean =
        rewardedMaxAd.isExpired() || (rewardedExtra?.isExpired() == true)

    fun getRevenue(): Double =
        rewardedMaxAd.getRevenue()

    private fun showPrimaryRewarded(placement: String?, customData: String?) {
        isExtraShowing.set(false)
        rewardedMaxAd.setActive(true)
        rewardedMaxAd.show(placement, customData)
    }

    /**
     * Does nothing when the extra ad does not exist, leaving isExtraShowing unchanged.
     */
    private fun showExtra(placement: String?, customData: String?) {
        rewardedExtra?.let {
            isExtraShowing.set(true)
            it.setActive(true)
            it.show(placement, customData)
        }
    }

    // The extra waterfall ad is shown only when it pays more than the primary one
    private fun showByRevenue(placement: String?, customData: String?) {
        // The comparison is strict, so equal revenues go to the primary. With extra revenue
        // disabled the left side is -1.0, so e.g. -1.0 > 0.02 fails and the primary shows.
        if (rewardedAdRevenue > getRevenue()) {
            showExtra(placement, customData)
        } else {
            showPrimaryRewarded(placement, customData)
        }
    }

    /**
     * Reached when the primary ad is not loaded. It shows the extra ad if that ad is loaded;
     * otherwise nothing is shown and an ad_assert event carries the connection name and mediation
     * fields.
     */
    private fun showOrReport(placement: String?, customData: String?) {
        if (rewardedExtra?.isLoaded() == true) {
            showExtra(placement, customData)
        } else {
            val map = HashMap<String, String>()
            map["type"] = "rewardedExtraIsNotLoaded"
            map["connection"] = FAdsConnectionUtils.getConnectionName(activity, false)
            FAdsImpressionReporter.putMediation(map)
            latestListener?.FAdsEvent("ad_assert", map, FAdsEventPriority.DEFAULT.priority)
        }
    }

    override fun initEventThread(
        instanceId: String?,
        functionCallback: FAdsFunctionCallback
    ) {
        fadsFailToShowUseCase.startTimer(instanceId, functionCallback)
    }

    /**
     * Without the flag, the primary is shown. With it: both loaded picks by revenue, only the
     * primary loaded shows the primary, and an unloaded primary falls to showOrReport.
     */
    override fun showRevenue(placement: String?, customData: String?) {
        if (featureFlagProvider.isFlagEnabled(FAdsFeatureFlag.REWARDED_EXTRA_WF)) {
            if (rewardedMaxAd.isLoaded()) {
                if (rewardedExtra?.isLoaded() == true) {
                    showByRevenue(placement, customData)
                } else {
                    showPrimaryRewarded(placement, customData)
                }
            } else {
                showOrReport(placement, customData)
            }
        } else {
            showPrimaryRewarded(placement, customData)
        }
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        latestListener = listener
        rewardedMaxAd.setListener(listener)
        rewardedExtra?.setListener(listener)
    }

    override fun setVisible(visible: Boolean) {
    }

    override fun setEnabled(enabled: Boolean) {
        rewardedMaxAd.setEnabled(enabled)
        rewardedExtra?.setEnabled(enabled)
    }

    /**
     * Clearing the reference lets the next primary show callback build a new extra ad.
     */
    override fun destroy() {
        rewardedMaxAd.destroy()
        rewardedExtra?.destroy()
        rewardedExtra = null
    }

    override fun setActivity(activity: Activity?) {
        latestActivity = activity
        rewardedMaxAd.setActivity(activity)
        rewardedExtra?.setActivity(activity)
    }

    override fun setCallback(fAdsParams: FAdsParams) {
        latestParams = fAdsParams
        rewardedMaxAd.setParams(fAdsParams)
        rewardedExtra?.setParams(fAdsParams)
    }
}
