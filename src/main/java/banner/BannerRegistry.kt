/*
 * Builds and keeps, in static state shared by the whole process, the ordered list of banner
 * controllers that run the main banner and its extra waterfalls. createBanners replaces that list.
 * It adds one controller for each extra-waterfall config that is switched on, with the variant
 * chosen by isDoubleViews. It then puts the main variants that feature flags enable at the front.
 * getBanners and getCachedBanners hand out the live objects, and clearAll empties the list and
 * drops the config reference.
 */
package banner

import android.app.Activity
import c.FAdsBannerListener
import c.BannerTimingProvider
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup
import events.AdLoadFailureInfo
import features.Feature
import features.FeatureChecker
import jaldavik.JaldaVikProtectionManager
import usecase.BackgroundTimeTrackingUseCase
import usecase.FAdsAdParamsProvider
import usecase.FAdsBannerClickHandlerUseCase
import usecase.FAdsImpressionUseCase
import java.util.concurrent.CopyOnWriteArrayList
import precache.DoubleBannerController
import precache.FAdsPrecacheBannerExtra

/**
 * Only its companion is used; the class declares no instance members.
 */
abstract class BannerRegistry {

    companion object {
        /**
         * The extra-waterfall configs from the last createBanners, the same list object that
         * FAdsParams holds; null before any build and after clearAll.
         */
        private var cachedBanners: CopyOnWriteArrayList<FAdsBannerExtraWFModel>? = null
        /**
         * Copy-on-write, so callers can iterate a list they were handed while another thread adds
         * to it or clears it.
         */
        private var banners = CopyOnWriteArrayList<BannerController>()

        /**
         * Returns the live list, not a copy; because createBanners swaps in a new list, a list
         * fetched before a rebuild keeps the old controllers.
         */
        fun getBanners(): List<BannerController> {
            return banners
        }

        fun getCachedBanners(): CopyOnWriteArrayList<FAdsBannerExtraWFModel>? {
            return cachedBanners
        }

        /**
         * Clears the current list in place, so every list already handed out becomes empty too,
         * and drops the config reference.
         */
        fun clearAll() {
            banners.clear()
            cachedBanners = null
        }

        /**
         * Rebuilds everything from fAdsParams. The main precache timing goes to the two main
         * variants, and the extra precache timing goes to the per-config controllers, which also
         * receive their own cfg.
         */
        fun createBanners(
            activity: Activity,
            layout: FAdsCustomBannerViewGroup,
            fAdsParams: FAdsParams,
            adStateManager: FadsUserReportingCommonAPI?,
            taskExecutor: TaskScheduler,
            fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase: FAdsImpressionUseCase,
            featureFlagProvider: FeatureChecker,
            fAdsBannerMainPrecacheTimeUseCase: BannerTimingProvider,
            fAdsBannerExtraPrecacheTimeUseCase: BannerTimingProvider,
            fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase: FAdsBannerListener,
            fAdsPrepareParamsForEventUseCase: FAdsAdParamsProvider,
            fAdsJaldaVikProtectionUseCase: JaldaVikProtectionManager,
            fAdsAdLoadFailureInfo: AdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase: FAdsBannerClickHandlerUseCase
        ): List<BannerController> {
            // A fresh list rather than a clear, so lists returned before this call keep the
            // previous controllers.
            banners = CopyOnWriteArrayList()
            cachedBanners = fAdsParams.arrayOfFAdsBannerExtraModel

            // A null config list adds no extra controllers, though the main variants below may
            // still be added.
            fAdsParams.arrayOfFAdsBannerExtraModel?.let { entries ->
                for (cfg in entries) {
                    // Each config that is on gets exactly one controller, because isDoubleViews
                    // picks one of the two checks; a config that is off gets none.
                    if (isPrimaryEligible(cfg)) {
                        banners.add(
                            FAdsPrecacheBannerExtra(
                                activity,
                                fAdsParams,
                                adStateManager,
                                taskExecutor,
                                fAdsRevenueResolverUseCase,
                                fAdsAdImpressionUseCase,
                                featureFlagProvider,
                                fAdsBannerExtraPrecacheTimeUseCase,
                                fAdsBackgroundTimeTrackingUseCase,
                                cfg,
                                fAdsBannerExpandedUseCase,
                                fAdsPrepareParamsForEventUseCase,
                                fAdsJaldaVikProtectionUseCase,
                                fAdsAdLoadFailureInfo,
                                fAdsBannerViewClickHandlerUseCase
                            )
                        )
                    }

                    if (isSecondaryEligible(cfg)) {
                        banners.add(
                            BannerExtraController(
                                activity,
                                fAdsParams,
                                adStateManager,
                                taskExecutor,
                                fAdsRevenueResolverUseCase,
                                fAdsAdImpressionUseCase,
                                featureFlagProvider,
                                fAdsBannerExtraPrecacheTimeUseCase,
                                fAdsBackgroundTimeTrackingUseCase,
                                cfg,
                                fAdsBannerExpandedUseCase,
                                fAdsPrepareParamsForEventUseCase,
                                fAdsJaldaVikProtectionUseCase,
                                fAdsAdLoadFailureInfo,
                                fAdsBannerViewClickHandlerUseCase
                            )
                        )
                    }
                }
            }

            // Both main variants are inserted at index 0 and this one goes in first, so with both
            // flags on PrecacheSingleBanner ends up ahead of it. Example: configs [A double on, B
            // single on, C off] with both flags give [PrecacheSingleBanner,
            // DoubleBannerController, FAdsPrecacheBannerExtra for A, BannerExtraController for B].
            if (featureFlagProvider.isEnabled(Feature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                banners.add(
                    0,
                    DoubleBannerController(
                        activity,
                        layout,
                        fAdsParams,
                        adStateManager,
                        taskExecutor,
                        fAdsRevenueResolverUseCase,
                        fAdsAdImpressionUseCase,
                        featureFlagProvider,
                        fAdsBannerMainPrecacheTimeUseCase,
                        fAdsBackgroundTimeTrackingUseCase,
                        fAdsBannerExpandedUseCase,
                        fAdsPrepareParamsForEventUseCase,
                        fAdsJaldaVikProtectionUseCase,
                        fAdsAdLoadFailureInfo,
                        fAdsBannerViewClickHandlerUseCase
                    )
                )
            }

            // Inserted last at index 0, so whenever its flag is on it is the first controller in
            // the list.
            if (featureFlagProvider.isEnabled(Feature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                banners.add(
                    0,
                    PrecacheSingleBanner(
                        activity,
                        layout,
                        fAdsParams,
                        adStateManager,
                        taskExecutor,
                        fAdsRevenueResolverUseCase,
                        fAdsAdImpressionUseCase,
                        featureFlagProvider,
                        fAdsBannerMainPrecacheTimeUseCase,
                        fAdsBackgroundTimeTrackingUseCase,
                        fAdsBannerExpandedUseCase,
                        fAdsPrepareParamsForEventUseCase,
                        fAdsJaldaVikProtectionUseCase,
                        fAdsAdLoadFailureInfo,
                        fAdsBannerViewClickHandlerUseCase
                    )
                )
            }

            // Returns the live list that was just built, not a snapshot.
            return getBanners()
        }

        /**
         * Configs for the two-view extra controller.
         */
        fun isPrimaryEligible(cfg: FAdsBannerExtraWFModel): Boolean {
            return cfg.isDoubleViews && cfg.isOn
        }

        /**
         * Configs for the single-view extra controller.
         */
        fun isSecondaryEligible(cfg: FAdsBannerExtraWFModel): Boolean {
            return !cfg.isDoubleViews && cfg.isOn
        }
    }
}
