/*
 * Makes a Banner part of a set managed by a shared FAdsPrecacheMultipleBanner, passing every other
 * constructor argument straight to the Banner base and sending both load callbacks back to that
 * coordinator. A failed load hands this instance to bannerLoadFailed. A successful load first
 * marks the banner as not ready to swap, then hands it to onLoadBanner.
 */
package com.almedex.applovinmax.banner.presentation

import android.app.Activity
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsRevenueResolverUseCase
import com.almedex.applovinmax.mibefen.FAdsMibeFenWrapper
import com.almedex.applovinmax.banner.domain.FAdsBannerExpandedUseCase
import com.almedex.applovinmax.banner.domain.ctrbanner.FAdsJaldaVikProtectionUseCase
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.usecases.FAdsBackgroundTimeTrackingUseCase
import com.almedex.applovinmax.usecases.FAdsCustomAdImpressionUseCase
import com.almedex.applovinmax.usecases.FAdsPrepareParamsForEventUseCase

/**
 * Silences the value-parameter naming inspection for this constructor's parameter list.
 */
@Suppress("ValueParameterName")
internal class FAdsPrecacheFirstBanner(
    activity: Activity,
    api: FadsUserReportingCommonAPI?,
    userRevenueUseCase: FAdsRevenueResolverUseCase,
    fAdsCustomAdImpressionUseCase: FAdsCustomAdImpressionUseCase,
    fAdsBackgroundTimeTrackingUseCase: FAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase: FAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase: FAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase: FAdsJaldaVikProtectionUseCase,
    private val precacheMultipleBanner: FAdsPrecacheMultipleBanner,
    fAdsParams: FAdsParams,
    featureFlagProvider: FeatureFlagProvider,
    fAdsMibeFenWrapper: FAdsMibeFenWrapper
) : Banner(
    activity,
    fAdsParams,
    api,
    userRevenueUseCase,
    fAdsCustomAdImpressionUseCase,
    featureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase,
    fAdsBannerExpandedUseCase,
    fAdsPrepareParamsForEventUseCase,
    fAdsJaldaVikProtectionUseCase,
    fAdsMibeFenWrapper
) {

    override fun onFailed() {
        // Passes the instance itself, so the coordinator can tell which of its banners failed.
        precacheMultipleBanner.bannerLoadFailed(this)
    }

    override fun onLoad() {
        // Cleared before notifying, so the flag is already false when the coordinator receives
        // this banner in onLoadBanner.
        setReadyToSwap(false)
        precacheMultipleBanner.onLoadBanner(this)
    }
}
