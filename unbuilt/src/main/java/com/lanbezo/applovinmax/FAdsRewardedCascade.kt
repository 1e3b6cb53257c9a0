package com.lanbezo.applovinmax

import android.app.Activity
import failure.FAdsAdLoadFailureInfo
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import log.FAdsLogger
import reporting.FAdsUserReportingCommon
import segmentation.FAdsSegmentationWfUseCaseByAdUnit
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import waterfall.WaterfallLoadCallback

/**
 * Rewarded controller over the ordered waterfalls from params.waterfallSettings(). Only one
 * waterfall is active at a time. A load failure moves to the next one, and a failure on the last
 * starts a new round and counts a retry.
 */
class FAdsRewardedCascade(
    private val activity: Activity,
    private val params: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    private val userReporting: FAdsUserReportingCommon,
    private val revenueResolver: FAdsRevenueResolverUseCase,
    private val impressionTracker: FAdsAdImpressionUseCase,
    private val featureFlags: FeatureFlagProvider,
    private val segmentation: FAdsSegmentationWfUseCaseByAdUnit,
    private val failToShowHandler: FailToShowTimer,
    private val backgroundTimeTracker: FAdsBackgroundTimeTrackingUseCase,
    private val prepareEventParams: FAdsPrepareParamsForEventUseCase,
    private val adLoadFailureInfo: FAdsAdLoadFailureInfo
) : FAdsRewardedController {

    private var maxRetries = 3
    private var retryCount = 0
    private val waterfalls = mutableListOf<FAdsRewardedWaterfall>()
    private var currentWaterfall: FAdsRewardedWaterfall
    private val logTag = "[RewardedCascade]"

    init {
        val settings = params.waterfallSettings()

        if (settings != null) {
            maxRetries = settings.retry

            waterfalls += settings.waterfalls.map {
                createWaterfall(listener, it.adUnit, it.id)
            }
        }

        // At least one waterfall must come from the settings. With null settings or an empty list,
        // first() throws NoSuchElementException.
        val firstWF = waterfalls.first()

        firstWF.setActive(true)
        currentWaterfall = firstWF

        FAdsLogger.writer.write("$logTag feature enabled. Max retries: $maxRetries")
        FAdsLogger.writer.write("$logTag Start new round [First Waterfall: ${currentWaterfall.adUnitId}]")
    }

    private fun incrementRetryCount() {
        retryCount++
    }

    private fun resetRetryCount() {
        retryCount = 0
    }

    private fun createWaterfall(
        listener: FAdsApplovinMaxListener?,
        adUnit: String, id: String,
    ) = FAdsRewardedWaterfall(
        activity,
        adUnit,
        params,
        listener,
        userReporting,
        revenueResolver,
        impressionTracker,
        featureFlags,
        segmentation,
        backgroundTimeTracker,
        prepareEventParams,
        adLoadFailureInfo,
    ).apply {
        // Every waterfall starts inactive, and init activates only the first, so exactly one is
        // active after construction.
        setActive(false)
        setPendingAction { showRewardedFallback() }
        // The id appears only in callback logs. The next step comes from the current waterfall's
        // index in the owner's list.
        setLoadCallback(createLoadCallback(id))
    }

    override fun destroy() {
        waterfalls.forEach { it.destroyRewardedAd() }
    }

    override fun getPlacement(): String? {
        return currentWaterfall.placement
    }

    override fun getRewardTimeout(): Long {
        return currentWaterfall.lastImpressionTime
    }

    override fun isLoaded(): Boolean {
        return currentWaterfall.isAdReady
    }

    override fun isShowing(): Boolean {
        return currentWaterfall.isStartLoad
    }

    override fun isReadyToShow(): Boolean {
        return currentWaterfall.isReadyForShow
    }

    private fun createLoadCallback(waterfallId: String): WaterfallLoadCallback = CascadeLoadCallback(
        waterfallId = waterfallId,
        owner = this,
    )

    override fun setCustomData(customData: String?) {
        waterfalls.forEach { it.setCustomData(customData) }
    }

    override fun showRewardedFallback() {
        failToShowHandler.cancelTimer("rewarded")
    }

    override fun onPause() {
        currentWaterfall.enableProtectionIfNotReceived()
    }

    override fun show() {
        currentWaterfall.showAfterFail()
    }

    override fun load() {
        // With the flag on, the load carries the fallback placement. Otherwise it loads with no
        // placement.
        if (featureFlags.isFeatureEnabled(FeatureFlag.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
            currentWaterfall.loadWithPlacement(params.rewardedFallbackPlacement())
        } else {
            currentWaterfall.loadWithPlacement(null)
        }
    }

    class CascadeLoadCallback(
        private val waterfallId: String,
        private val owner: FAdsRewardedCascade,
    ) : WaterfallLoadCallback {
        override fun onAdLoadFailed() {
            FAdsLogger.writer.write(
                "${owner.logTag} onAdLoadFailed [${waterfallId}]"
            )

            // If updateParams removed the current waterfall, indexOf returns -1, so a non-empty
            // list moves on to index 0.
            val currentIndex = owner.waterfalls.indexOf(owner.currentWaterfall)

            if (currentIndex < owner.waterfalls.lastIndex) {
                owner.downgradeWaterfall(currentIndex + 1)
            } else {
                // The last waterfall failed. reset=false keeps the incremented count, so with
                // maxRetries 3 the third failed full pass makes retryCount 3 and later rounds stay
                // on the last waterfall.
                owner.incrementRetryCount()
                owner.startRound(false)
            }
        }

        override fun onAdHidden() {
            FAdsLogger.writer.write(
                "onAdHidden ${waterfallId}"
            )

            // startRound resets the count only while it is below maxRetries. Clearing it here is
            // what lets a shown ad from the last waterfall send the cascade back to the first.
            if (owner.currentWaterfall.adUnitId != null &&
                owner.currentWaterfall.adUnitId == owner.waterfalls.lastOrNull()?.adUnitId
            ) {
                owner.resetRetryCount()
            }

            owner.startRound()
        }

        override fun onAdClosed() {
            owner.startRound()
        }

        override fun onAdFailedToShow() {
            FAdsLogger.writer.write(
                "onAdFailedToShow ${waterfallId}"
            )

            owner.startRound()
        }
    }

    override fun getAdUnitId(): String? {
        return currentWaterfall.tag
    }


    override fun isRewardedReady(): Boolean {
        return currentWaterfall.isShowCalled()
    }

    // Restarts from the first waterfall, or stays on the last one once the retries are used up.
    private fun startRound(reset: Boolean = true) {
        // Once retryCount reaches maxRetries, later calls with reset=true still land here until
        // onAdHidden clears the count.
        if (retryCount < maxRetries) {
            if (reset) resetRetryCount()
            FAdsLogger.writer.write(
                "$logTag Start new round [First Waterfall: ${currentWaterfall.adUnitId}]"
            )
            downgradeWaterfall(0)
        } else {
            FAdsLogger.writer.write(
                "$logTag Retries exceeded. Use only [Last Waterfall]"
            )
            downgradeWaterfall(waterfalls.lastIndex)
        }
    }

    // Activates only the waterfall at newIndex and makes it the current one.
    private fun downgradeWaterfall(newIndex: Int) {
        // An out-of-range index, such as lastIndex -1 on an empty list, deactivates every
        // waterfall and leaves currentWaterfall unchanged.
        val next = waterfalls.getOrNull(newIndex)

        waterfalls.forEachIndexed { index, waterfall ->
            waterfall.setActive(index == newIndex)
        }

        if (next != null) {
            currentWaterfall = next
        }

        FAdsLogger.writer.write("$logTag downgrade WF [$newIndex], [${next?.adUnitId}]")
    }

    override fun setAutoRefresh(autoRefresh: Boolean) {
        currentWaterfall.setShowCalled(autoRefresh)
    }

    override fun setActive(active: Boolean) {
        currentWaterfall.setActive(active)
    }

    override fun setActivity(activity: Activity?) {
        waterfalls.forEach { it.setActivity(activity) }
    }

    override fun updateParams(fAdsParams: FAdsParams) {
        FAdsLogger.writer.write(
            "$logTag setFadsParamsUpdated check new adUnits in model"
        )

        // Null or blank ad units are ignored. Without settings the set is empty, so only a
        // waterfall matching rewardedUnit is kept.
        val newAdUnits = fAdsParams.waterfallSettings()?.waterfalls
            ?.mapNotNull { it.adUnit?.takeIf { s -> s.isNotBlank() } }
            ?.toSet() ?: emptySet()
        val rewardedUnit = fAdsParams.rewardedAdUnit()

        val beforeSize = waterfalls.size

        // Removing through the iterator avoids ConcurrentModificationException while looping.
        val iterator = waterfalls.iterator()
        while (iterator.hasNext()) {
            val wf = iterator.next()
            val wfUnit = wf.adUnitId

            // A waterfall with a null ad unit is always removed. No waterfalls are added for new
            // units, and currentWaterfall is not reassigned here.
            if (wfUnit != null && (newAdUnits.contains(wfUnit) || wfUnit == rewardedUnit)) {
                continue
            }

            FAdsLogger.writer.write("$logTag Removing outdated WF: adMaxUnit=$wfUnit")

            iterator.remove()
        }

        FAdsLogger.writer.write(
            "$logTag setFadsParamsUpdated: updated list size=${waterfalls.size}, removed=${beforeSize - waterfalls.size}"
        )
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        waterfalls.forEach { it.setListener(listener) }
    }

    override fun setUserId(userId: String?) {
        waterfalls.forEach { it.setUserId(userId) }
    }

    override fun getActivity(): Activity? {
        return currentWaterfall.activity
    }

    override fun startTimer(placement: String?, tag: String?, functionCallback: VoidAction) {
        failToShowHandler.startTimer(placement, tag, functionCallback)
    }

    override fun showRewarded(placement: String?, tag: String?) {
        if (currentWaterfall.isAdReady) {
            showWaterfall(currentWaterfall, placement, tag)
        } else {
            FAdsLogger.writer.write("$tag error to showRewarded, isLoaded false.")
        }
    }

    private fun showWaterfall(waterfall: FAdsRewardedWaterfall, placement: String?, tag: String?) {
        // The flag is set before showAd, so isRewardedReady already reports true during the show
        // call.
        waterfall.setShowCalled(true)
        waterfall.showAd(placement, tag)
    }
}
