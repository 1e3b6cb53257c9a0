/*
 * Builds and caches the session's banner waterfall objects from the extra-waterfall models in
 * FAdsParams and from two feature flags. All state lives in the companion object, so the factory
 * is a process-wide holder. createArrayOfAllTypeOfBannerWFModels fills it,
 * cachedArrayOfAllTypeOfBannerWFModels and cachedArrayOfFAdsBannerExtraModel read it back, and
 * clear resets it. Extra waterfalls are appended in model order, and main waterfalls are then
 * pushed to the front, so every main precedes every extra in the result.
 */
package com.almedex.applovinmax.banner.presentation

import android.app.Activity

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.banner.BannerAPI
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.FAdsBannerPrecacheTimeUseCase
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

import java.util.concurrent.CopyOnWriteArrayList

// Main banner waterfalls are inserted at the head of the list.
private const val KEY_WF_MAIN_ITEM_POSITION = 0

/**
 * The private constructor means no instance is ever made, so callers reach only the companion
 * members.
 */
internal class FAdsBannerExtraWFFactory private constructor() {
    companion object {
        /**
         * Holds the current waterfall list. Every build replaces it with a new instance, so a list
         * returned by an earlier build is untouched by later builds, while clear empties whatever
         * instance is current in place.
         */
        private var arrayOfBannerAPI = CopyOnWriteArrayList<BannerAPI>()
        /**
         * The same reference as the FAdsParams extra-model list from the last build. It is null
         * before any build and after clear, and only this companion can set it.
         */
        var cachedArrayOfFAdsBannerExtraModel: CopyOnWriteArrayList<FAdsBannerExtraWFModel>? = null
            private set

        /**
         * Empties the current waterfall list in place, so the list returned by the latest build
         * also becomes empty, and drops the cached model list.
         */
        fun clear() {
            arrayOfBannerAPI.clear()
            cachedArrayOfFAdsBannerExtraModel = null
        }

        /**
         * An enabled model with isDoubleViews true gets a multiple-banner extra waterfall.
         */
        private fun isEnabledFeatureMultipleBannerAndCustomTimer(model: FAdsBannerExtraWFModel) = model.isDoubleViews && model.isOn

        /**
         * This mirrors the check above on isDoubleViews, so an enabled model matches exactly one
         * of the two checks and a disabled model matches neither.
         */
        private fun isEnabledFeatureSingleBannerAndCustomTimer(model: FAdsBannerExtraWFModel) = !model.isDoubleViews && model.isOn

        /**
         * Rebuilds the waterfall list from scratch and returns it. Each model yields at most one
         * extra, and only extras receive the model. A null model list yields no extras. With both
         * flags off, the result holds only extras, possibly none.
         */
        fun createArrayOfAllTypeOfBannerWFModels(activity: Activity,
                                                 fAdsParams: FAdsParams,
                                                 api: FadsUserReportingCommonAPI?,
                                                 taskExecutor: FadsTaskExecutor,
                                                 fAdsRevenueResolverUseCase: FAdsRevenueResolverUseCase,
                                                 fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
                                                 featureFlagProvider: FeatureFlagProvider,
                                                 fAdsBannerMainPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
                                                 fAdsBannerExtraPrecacheTimeUseCase: FAdsBannerPrecacheTimeUseCase,
                                                 fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
                                                 fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
                                                 fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
                                                 fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
                                                 fAdsMibeFenWrapper: FAdsMibeFenWrapper
        ): List<BannerAPI> {
            // A fresh list is used rather than clear(), so a list handed out by an earlier call
            // keeps its contents.
            arrayOfBannerAPI = CopyOnWriteArrayList()
            // This is stored even when null, which resets the cache to null when the params carry
            // no models.
            cachedArrayOfFAdsBannerExtraModel = fAdsParams.arrayOfFAdsBannerExtraModel
            // The iteration order of the params list becomes the order in which extras follow the
            // mains.
            fAdsParams.arrayOfFAdsBannerExtraModel?.forEach { model ->
                if (isEnabledFeatureMultipleBannerAndCustomTimer(model!!)) {
                    arrayOfBannerAPI.add(FAdsPrecacheMultipleBannerExtra(activity,
                                                                         fAdsParams,
                                                                         api,
                                                                         taskExecutor,
                                                                         fAdsRevenueResolverUseCase,
                                                                         fAdsCustomAdImpressionUseCase,
                                                                         featureFlagProvider,
                                                                         fAdsBannerExtraPrecacheTimeUseCase,
                                                                         fAdsBackgroundTimeTrackingUseCase,
                                                                         model,
                                                                         fAdsBannerExpandedUseCase,
                                                                         fAdsPrepareParamsForEventUseCase,
                                                                         fAdsJaldaVikProtectionUseCase
                    ))
                }
                // The !! in the check above has smart-cast model to non-null, so no second
                // assertion is needed here.
                if (isEnabledFeatureSingleBannerAndCustomTimer(model)) {
                    arrayOfBannerAPI.add(FAdsPrecacheSingleBannerExtra(activity,
                                                                       fAdsParams,
                                                                       api,
                                                                       taskExecutor,
                                                                       fAdsRevenueResolverUseCase,
                                                                       fAdsCustomAdImpressionUseCase,
                                                                       featureFlagProvider,
                                                                       fAdsBannerExtraPrecacheTimeUseCase,
                                                                       fAdsBackgroundTimeTrackingUseCase,
                                                                       model,
                                                                       fAdsBannerExpandedUseCase,
                                                                       fAdsPrepareParamsForEventUseCase,
                                                                       fAdsJaldaVikProtectionUseCase
                    ))
                }
            }
            // Main waterfalls use the main precache-time use case and the MibeFen wrapper; extras
            // use the extra precache-time use case and get no wrapper.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                // Inserted at the head, ahead of every extra already added.
                arrayOfBannerAPI.add(KEY_WF_MAIN_ITEM_POSITION, FAdsPrecacheMultipleBannerMain(activity,
                                                                                               fAdsParams,
                                                                                               api,
                                                                                               taskExecutor,
                                                                                               fAdsRevenueResolverUseCase,
                                                                                               fAdsCustomAdImpressionUseCase,
                                                                                               featureFlagProvider,
                                                                                               fAdsBannerMainPrecacheTimeUseCase,
                                                                                               fAdsBackgroundTimeTrackingUseCase,
                                                                                               fAdsBannerExpandedUseCase,
                                                                                               fAdsPrepareParamsForEventUseCase,
                                                                                               fAdsJaldaVikProtectionUseCase,
                                                                                               fAdsMibeFenWrapper
                )
                )
            }
            // This flag is checked after the two-views flag so that, when both are on, the
            // single-view main ends up first. For example, both flags on with extras [E1, E2]
            // gives [SingleMain, MultipleMain, E1, E2].
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                // Inserting at index 0 shifts any multiple-view main added above to index 1.
                arrayOfBannerAPI.add(KEY_WF_MAIN_ITEM_POSITION, FAdsPrecacheSingleBannerMain(activity,
                                                                                              fAdsParams,
                                                                                              api,
                                                                                              taskExecutor,
                                                                                              fAdsRevenueResolverUseCase,
                                                                                              fAdsCustomAdImpressionUseCase,
                                                                                              featureFlagProvider,
                                                                                              fAdsBannerMainPrecacheTimeUseCase,
                                                                                              fAdsBackgroundTimeTrackingUseCase,
                                                                                              fAdsBannerExpandedUseCase,
                                                                                              fAdsPrepareParamsForEventUseCase,
                                                                                              fAdsJaldaVikProtectionUseCase,
                                                                                              fAdsMibeFenWrapper
                )
                )
            }
            // Returns the live list itself, the same object the cached getter exposes, so a later
            // clear is visible through it.
            return arrayOfBannerAPI
        }

        /**
         * Exposes the latest build's list without rebuilding. It is empty before the first build
         * and after clear.
         */
        val cachedArrayOfAllTypeOfBannerWFModels: List<BannerAPI>
            get() = arrayOfBannerAPI
    }
}
