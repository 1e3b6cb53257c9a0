package banner

import adstate.AdStateManager
import android.app.Activity
import bannerconfig.BannerConfig
import bannerusecase.FAdsBannerExpandedUseCase
import bannerusecase.FAdsBannerPrecacheTimeUseCase
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase
import com.lanbezo.applovinmax.TaskScheduler
import ctrprotection.FAdsJaldaVikProtectionUseCase
import featureflag.FeatureFlag
import featureflag.FeatureFlagProvider
import loadfailure.FAdsAdLoadFailureInfo
import usecase.FAdsAdImpressionUseCase
import usecase.FAdsBackgroundTimeTrackingUseCase
import usecase.FAdsBannerViewClickHandlerUseCase
import usecase.FAdsPrepareParamsForEventUseCase
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The pool holds no instance state; everything lives in the companion, so the banner list is
 * shared process-wide.
 */
abstract class BannerPool {

    companion object {
        /**
         * The config list seen by the last createBanners call, or null before the first call and
         * after clearAll.
         */
        private var cachedBanners: CopyOnWriteArrayList<BannerConfig>? = null
        private var banners = CopyOnWriteArrayList<Any>()

        /**
         * Returns the live list, not a copy. A later createBanners swaps in a new list, so a
         * reference taken earlier keeps the old banners.
         */
        fun getBanners(): List<Any> {
            return banners
        }

        fun getCachedBanners(): CopyOnWriteArrayList<BannerConfig>? {
            return cachedBanners
        }

        /**
         * Clears the current list in place, so lists already handed out by getBanners or
         * createBanners also become empty.
         */
        fun clearAll() {
            banners.clear()
            cachedBanners = null
        }

        fun createBanners(
            activity: Activity,
            fAdsParams: FAdsParams,
            adStateManager: AdStateManager?,
            taskExecutor: TaskScheduler,
            fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
            fAdsAdImpressionUseCase: FAdsAdImpressionUseCase,
            featureFlagProvider: FeatureFlagProvider,
            fAdsBannerMainPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
            fAdsBannerExtraPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
            fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
            fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
            fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
            fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
            fAdsAdLoadFailureInfo: FAdsAdLoadFailureInfo,
            fAdsBannerViewClickHandlerUseCase: FAdsBannerViewClickHandlerUseCase
        ): List<Any> {
            // A new list on every call, so banners from an earlier call are never mixed into this
            // one.
            banners = CopyOnWriteArrayList()
            cachedBanners = fAdsParams.getBannerSize()

            // A null config list yields no per-config banners. The feature-flag banners below are
            // still added.
            fAdsParams.getBannerSize()?.let { entries ->
                for (cfg in entries) {
                    // The two checks split on isDoubleViews, so an enabled config adds exactly one
                    // banner and a disabled one adds none. Per-config banners get the extra
                    // precache time; the timer banners get the main one.
                    if (isPrimaryEligible(cfg)) {
                        banners.add(
                            DoubleViewsBanner(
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
                            SingleViewsBanner(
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

            // Inserted at index 0 so it comes ahead of every per-config banner.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlag.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                banners.add(
                    0,
                    TwoViewsTimerRefreshBanner(
                        activity,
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

            // Also inserted at index 0, after the two-views banner. With both flags on and two
            // enabled configs, the order is [SingleViewTimer, TwoViewsTimer, config1, config2].
            if (featureFlagProvider.isFeatureEnabled(FeatureFlag.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                banners.add(
                    0,
                    SingleViewTimerRefreshBanner(
                        activity,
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

            return getBanners()
        }

        fun isPrimaryEligible(cfg: BannerConfig): Boolean {
            return cfg.isDoubleViews() && cfg.isOn()
        }

        fun isSecondaryEligible(cfg: BannerConfig): Boolean {
            return !cfg.isDoubleViews() && cfg.isOn()
        }
    }
}
