/*
 * Runs one rewarded ad slot across an ordered list of RewardedAdManager waterfalls built from
 * params.rewardedCascade. Read-only state and show calls go to the current waterfall, while
 * setters go to every waterfall. Each waterfall reports back through its own CascadeLoadCallback.
 * A load failure moves on to the next waterfall. A failure on the last one counts a retry and
 * starts a new round from the first, until maxRetries is reached; after that only the last
 * waterfall is used. Hiding, closing or failing to show also starts a round, and setParams prunes
 * waterfalls whose ad unit is no longer configured.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import logging.Logger
import revenue.ImpressionRevenueListener
import usecase.FAdsAdParamsProvider
import usecase.FAdsBackgroundTimeTracking
import usecase.FAdsImpressionUseCase
import usecase.SegmentationByAdUnitUseCase
import waterfall.WaterfallLoadCallback

internal class FAdsRewardedCascade(
    private val hostActivity: Activity,
    private val params: FAdsParams,
    listener: FAdsApplovinMaxListener?,
    private val userReporting: ImpressionRevenueListener,
    private val revenueResolver: FAdsRevenueResolverUseCase,
    private val impressionTracker: FAdsImpressionUseCase,
    private val featureFlags: FeatureChecker,
    private val segmentation: SegmentationByAdUnitUseCase,
    private val failToShowHandler: FailToShowTimer,
    private val backgroundTimeTracker: FAdsBackgroundTimeTracking,
    private val prepareEventParams: FAdsAdParamsProvider,
    private val adLoadFailureInfo: AdLoadFailureInfo
) : FAdsRewarded {

    /**
     * Default used only when the cascade settings are absent; otherwise replaced by settings.retry
     * in init.
     */
    private var maxRetries = 3
    /**
     * Counts rounds in which the last waterfall also failed to load; startRound compares it with
     * maxRetries.
     */
    private var retryCount = 0
    /**
     * Order matters: index 0 is where every normal round starts and the last index is the fallback
     * once retries run out.
     */
    private val waterfalls = mutableListOf<RewardedAdManager>()
    /**
     * Assigned in init and by downgradeWaterfall; setParams keeps it inside waterfalls, re-adding
     * it if the list would otherwise be empty.
     */
    private var currentWaterfall: RewardedAdManager
    private val logTag = "[RewardedCascade]"

    init {
        val settings = params.rewardedCascade

        // Precondition: rewardedCascade must be present with at least one waterfall, otherwise
        // waterfalls stays empty and first() below throws NoSuchElementException.
        if (settings != null) {
            maxRetries = settings.retry

            // Each configured entry becomes one manager; its id is used only to label that
            // waterfall's callback logs.
            waterfalls += settings.waterfalls.map {
                createWaterfall(listener, it.adUnit, it.id)
            }
        }

        val firstWF = waterfalls.first()

        // createWaterfall leaves every manager inactive, so this makes the first waterfall the
        // single active one.
        firstWF.setActive(true)
        currentWaterfall = firstWF

        Logger.printLog("$logTag feature enabled. Max retries: $maxRetries")
        Logger.printLog("$logTag Start new round [First Waterfall: ${currentWaterfall.adUnitId}]")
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
    ) = RewardedAdManager(
        hostActivity,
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
        // Starts inactive; only init and downgradeWaterfall switch a waterfall on.
        setActive(false)
        // Whenever this manager fires its load callback, the shared fail-to-show timer keyed
        // "rewarded" is cancelled.
        setLoadCallback { cancelTimer() }
        // Routes this waterfall's load failure, hide, close and show failure back into the
        // cascade's round logic.
        setStateListener(createLoadCallback(id))
    }

    override fun destroy() {
        // Destroys every waterfall, not just the current one.
        waterfalls.forEach { it.destroyRewardedAd() }
    }

    /**
     * These getters read only the current waterfall, so their values change as soon as the cascade
     * switches waterfalls.
     */
    override val placement: String?
        get() = currentWaterfall.placement

    override val lastImpressionTime: Long
        get() = currentWaterfall.lastImpressionTime

    override val isAdReady: Boolean
        get() = currentWaterfall.isAdReady

    override val isStartLoad: Boolean
        get() = currentWaterfall.isStartLoad

    override val isReadyForShow: Boolean
        get() = currentWaterfall.isReadyForShow

    private fun createLoadCallback(waterfallId: String): WaterfallLoadCallback = CascadeLoadCallback(
        waterfallId = waterfallId,
        owner = this,
    )

    override fun setTag(customData: String?) {
        // Applied to all waterfalls so the tag survives a later switch.
        waterfalls.forEach { it.setTagName(customData) }
    }

    override fun cancelTimer() {
        failToShowHandler.cancelTimer("rewarded")
    }

    override fun enableProtectionIfNotReceived() {
        currentWaterfall.enableProtectionIfNotReceived()
    }

    override fun showAfterFail() {
        currentWaterfall.showAfterFail()
    }

    override fun showWithTestOptions() {
        // With the feature on, the load request carries the configured auto-show placement;
        // otherwise the placement is null.
        if (featureFlags.isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
            currentWaterfall.requestLoad(params.autoShowPlacement)
        } else {
            currentWaterfall.requestLoad(null)
        }
    }

    /**
     * One instance per waterfall; it acts on owner.currentWaterfall rather than on the waterfall
     * that raised the event.
     */
    class CascadeLoadCallback(
        private val waterfallId: String,
        private val owner: FAdsRewardedCascade,
    ) : WaterfallLoadCallback {
        override fun onAdLoadFailed() {
            Logger.printLog(
                "${owner.logTag} onAdLoadFailed [${waterfallId}]"
            )

            // Example with three waterfalls: a failure at index 0 moves to index 1. A failure at
            // index 2 (lastIndex) counts a retry and starts a round without resetting the count.
            // If current were not in the list, indexOf gives -1 and the move goes to index 0.
            val currentIndex = owner.waterfalls.indexOf(owner.currentWaterfall)

            if (currentIndex < owner.waterfalls.lastIndex) {
                owner.downgradeWaterfall(currentIndex + 1)
            } else {
                owner.incrementRetryCount()
                owner.startRound(false)
            }
        }

        override fun onAdHidden() {
            Logger.printLog(
                "onAdHidden ${waterfallId}"
            )

            // Ad units are compared and must be non-null. Resetting here matters once retries are
            // used up: without it, startRound would keep the cascade pinned on the last waterfall.
            if (owner.currentWaterfall.adUnitId != null &&
                owner.currentWaterfall.adUnitId == owner.waterfalls.lastOrNull()?.adUnitId
            ) {
                owner.resetRetryCount()
            }

            owner.startRound()
        }

        override fun onAdClosed() {
            // A closed ad always starts a round with reset, returning to the first waterfall
            // unless retries are exhausted.
            owner.startRound()
        }

        override fun onAdFailedToShow() {
            Logger.printLog(
                "onAdFailedToShow ${waterfallId}"
            )

            // A failed show restarts the round the same way a close does.
            owner.startRound()
        }
    }

    override val tag: String?
        get() = currentWaterfall.tag

    override val isShowCalled: Boolean
        get() = currentWaterfall.isShowCalled()

    // Restarts from the first waterfall, or stays on the last one once the retries are used up.
    private fun startRound(reset: Boolean = true) {
        // Example: with maxRetries 3, retryCount 2 restarts at index 0, while retryCount 3 stays
        // on the last waterfall.
        if (retryCount < maxRetries) {
            // The load-failure path passes false so the count builds up across rounds; hide, close
            // and show failure clear it.
            if (reset) resetRetryCount()
            Logger.printLog(
                "$logTag Start new round [First Waterfall: ${currentWaterfall.adUnitId}]"
            )
            downgradeWaterfall(0)
        } else {
            Logger.printLog(
                "$logTag Retries exceeded. Use only [Last Waterfall]"
            )
            downgradeWaterfall(waterfalls.lastIndex)
        }
    }

    // Activates only the waterfall at newIndex and makes it the current one.
    private fun downgradeWaterfall(newIndex: Int) {
        // For an out-of-range index (such as lastIndex -1 on an empty list), every waterfall is
        // deactivated and current is left unchanged.
        val next = waterfalls.getOrNull(newIndex)

        waterfalls.forEachIndexed { index, waterfall ->
            waterfall.setActive(index == newIndex)
        }

        if (next != null) {
            currentWaterfall = next
        }

        Logger.printLog("$logTag downgrade WF [$newIndex], [${next?.adUnitId}]")
    }

    override fun setShowCalled(autoRefresh: Boolean) {
        currentWaterfall.setShowCalled(autoRefresh)
    }

    override fun setActive(active: Boolean) {
        currentWaterfall.setActive(active)
    }

    override fun setActivity(activity: Activity?) {
        waterfalls.forEach { it.setActivity(activity) }
    }

    override fun setParams(fAdsParams: FAdsParams) {
        Logger.printLog(
            "$logTag setFadsParamsUpdated check new adUnits in model"
        )

        // Blank ad units are ignored. A missing cascade gives an empty set, so only waterfalls
        // matching adUnitRewarded survive.
        val newAdUnits = fAdsParams.rewardedCascade?.waterfalls
            ?.mapNotNull { it.adUnit.takeIf { adUnit -> adUnit.isNotBlank() } }
            ?.toSet() ?: emptySet()
        val rewardedUnit = fAdsParams.adUnitRewarded

        val beforeSize = waterfalls.size

        val iterator = waterfalls.iterator()
        while (iterator.hasNext()) {
            val wf = iterator.next()
            val wfUnit = wf.adUnitId

            // A waterfall with a null ad unit is always removed. No waterfalls are added for new
            // units.
            if (wfUnit != null && (newAdUnits.contains(wfUnit) || wfUnit == rewardedUnit)) {
                continue
            }

            Logger.printLog("$logTag Removing outdated WF: adMaxUnit=$wfUnit")

            // The current waterfall is not destroyed here, because it may have to stay when
            // nothing else is left; it is destroyed below only when it is replaced.
            if (wf !== currentWaterfall) wf.destroyRewardedAd()
            iterator.remove()
        }

        // The current waterfall gives way only to one that is left; with none left it stays.
        if (waterfalls.isEmpty()) {
            waterfalls += currentWaterfall
        } else if (currentWaterfall !in waterfalls) {
            currentWaterfall.destroyRewardedAd()
            // The first surviving waterfall becomes current and the only active one.
            downgradeWaterfall(0)
        }

        // The removed count is the list size before pruning minus the size after, including any
        // re-added current waterfall.
        Logger.printLog(
            "$logTag setFadsParamsUpdated: updated list size=${waterfalls.size}, removed=${beforeSize - waterfalls.size}"
        )
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        waterfalls.forEach { it.setListener(listener) }
    }

    override fun setPlacement(userId: String?) {
        waterfalls.forEach { it.setPlacement(userId) }
    }

    override val activity: Activity?
        get() = currentWaterfall.activity

    override fun trackEvent(placement: String?, tag: String?, functionCallback: VoidAction) {
        // Starts the shared fail-to-show timer, which a waterfall's load callback later cancels.
        failToShowHandler.startTimer(placement, tag, functionCallback)
    }

    override fun setPlacementAndTag(placement: String?, tag: String?) {
        // Only the current waterfall is considered; if it is not ready, nothing is shown and the
        // call just logs.
        if (currentWaterfall.isAdReady) {
            showWaterfall(currentWaterfall, placement, tag)
        } else {
            Logger.printLog("$tag error to showRewarded, isLoaded false.")
        }
    }

    private fun showWaterfall(waterfall: RewardedAdManager, placement: String?, tag: String?) {
        // The show flag is set before showAd, so isShowCalled is already true while the ad is
        // being shown.
        waterfall.setShowCalled(true)
        waterfall.showAd(placement, tag)
    }
}
