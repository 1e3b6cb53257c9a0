/*
 * Turns the banner waterfall configuration in FAdsParams into an ordered list of ObneVo tasks and
 * keeps it in companion-level state shared by every caller. buildTasks must run first: it replaces
 * the task list, records the waterfall items and returns the new list. getTaskList and
 * getPendingItems then read that state. clear empties both until the next build.
 */
package obnevo

import ads.ObneVo
import android.app.Activity
import banner.FAdsBannerExpandedUseCase
import banner.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenuePaidEventUseCase
import com.almedex.applovinmax.ThreadScheduler
import config.BannerWaterfallItem
import delegate.WaterfallAdsDelegate
import features.FeatureFlag
import features.FeatureFlagProvider
import segmentation.FAdsSegmentationWfUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsCustomAdImpressionUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.concurrent.CopyOnWriteArrayList

class ObneVoRegistry {
    companion object {

        /**
         * Copy-on-write lets readers iterate the list while another thread adds or clears without
         * ConcurrentModificationException, since each iterator walks a snapshot.
         */
        private var tasks = CopyOnWriteArrayList<ObneVo>()
        /**
         * Null until the first build, after clear, or when the params carry no waterfall.
         */
        private var pendingItems: CopyOnWriteArrayList<BannerWaterfallItem>? = null

        // Enabled waterfall item that uses two banner views
        private fun isPrimaryItem(item: BannerWaterfallItem) = item.isDoubleViews() && item.isOn()

        // Enabled waterfall item that uses a single banner view
        private fun isSecondaryItem(item: BannerWaterfallItem) = !item.isDoubleViews() && item.isOn()

        /**
         * Each enabled item yields exactly one task, because the two checks differ only on
         * isDoubleViews. Disabled items yield none. Waterfall tasks receive the extra precache use
         * case, while the timer-refresh tasks receive the main one.
         */
        fun buildTasks(
            activity: Activity,
            fAdsParams: FAdsParams,
            waterfallAdsDelegate: WaterfallAdsDelegate?,
            taskExecutor: ThreadScheduler,
            fAdsRevenuePaidEventUseCase: FAdsRevenuePaidEventUseCase,
            fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
            featureFlagProvider: FeatureFlagProvider,
            fAdsSegmentationWfUseCase: FAdsSegmentationWfUseCase,
            fAdsBannerMainPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
            fAdsBannerExtraPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
            fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase
        ): List<ObneVo> {
            // A fresh list is created, so lists returned by earlier builds keep their old
            // contents.
            tasks = CopyOnWriteArrayList()
            // Stores the config's own list reference, so callers see later changes made to that
            // list.
            pendingItems = fAdsParams.bannerWaterfall
            // With a null waterfall, no per-item tasks are added, but the flag-gated tasks below
            // can still be.
            fAdsParams.bannerWaterfall?.forEach { item ->
                if (isPrimaryItem(item)) {
                    tasks.add(DoubleViewWaterfallTask(
                        activity,
                        fAdsParams,
                        waterfallAdsDelegate,
                        taskExecutor,
                        fAdsRevenuePaidEventUseCase,
                        fAdsCustomAdImpressionUseCase,
                        featureFlagProvider,
                        fAdsSegmentationWfUseCase,
                        fAdsBannerExtraPrecacheTimeUseCase,
                        fAdsBackgroundTimeTrackingUseCase,
                        item,
                        fAdsBannerExpandedUseCase,
                        fAdsPrepareParamsForEventUseCase
                    ))
                }
                // Waterfall tasks keep the configuration order, e.g. [A double on, B single on, C
                // double off] gives [DoubleView(A), SingleView(B)].
                if (isSecondaryItem(item)) {
                    tasks.add(SingleViewWaterfallTask(
                        activity,
                        fAdsParams,
                        waterfallAdsDelegate,
                        taskExecutor,
                        fAdsRevenuePaidEventUseCase,
                        fAdsCustomAdImpressionUseCase,
                        featureFlagProvider,
                        fAdsSegmentationWfUseCase,
                        fAdsBannerExtraPrecacheTimeUseCase,
                        fAdsBackgroundTimeTrackingUseCase,
                        item,
                        fAdsBannerExpandedUseCase,
                        fAdsPrepareParamsForEventUseCase
                    ))
                }
            }
            // Inserted at index 0 so it comes ahead of all waterfall tasks.
            if (featureFlagProvider.isEnabled(FeatureFlag.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                tasks.add(
                    0, TwoViewsTimerRefreshTask(
                        activity,
                        fAdsParams,
                        waterfallAdsDelegate,
                        taskExecutor,
                        fAdsRevenuePaidEventUseCase,
                        fAdsCustomAdImpressionUseCase,
                        featureFlagProvider,
                        fAdsSegmentationWfUseCase,
                        fAdsBannerMainPrecacheTimeUseCase,
                        fAdsBackgroundTimeTrackingUseCase,
                        fAdsBannerExpandedUseCase,
                        fAdsPrepareParamsForEventUseCase
                    )
                )
            }
            // Also inserted at 0, after the two-views task, so with both flags on the list starts
            // [SingleViewTimerRefresh, TwoViewsTimerRefresh, ...waterfall tasks].
            if (featureFlagProvider.isEnabled(FeatureFlag.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                tasks.add(
                    0, SingleViewTimerRefreshTask(
                        activity,
                        fAdsParams,
                        waterfallAdsDelegate,
                        taskExecutor,
                        fAdsRevenuePaidEventUseCase,
                        fAdsCustomAdImpressionUseCase,
                        featureFlagProvider,
                        fAdsSegmentationWfUseCase,
                        fAdsBannerMainPrecacheTimeUseCase,
                        fAdsBackgroundTimeTrackingUseCase,
                        fAdsBannerExpandedUseCase,
                        fAdsPrepareParamsForEventUseCase
                    )
                )
            }
            // Returns the live registry list itself, so a later clear() also empties what the
            // caller holds.
            return tasks
        }

        /**
         * Empties the current list in place rather than replacing it, which is why holders of the
         * last returned list see it become empty.
         */
        fun clear(){
            tasks.clear()
            pendingItems = null
        }

        /**
         * Exposes the same live list, not a copy.
         */
        fun getTaskList(): List<ObneVo> = tasks

        /**
         * May be null, as described for the field.
         */
        fun getPendingItems() = pendingItems

    }
}
