/*
 * Answers feature flags by reading a single FAdsParams instance that the checker holds. isEnabled,
 * the FeatureChecker entry point, runs a when over the Feature value, and the matching branch
 * returns a value read or derived from one or more config fields. Most nullable sub-models are
 * reduced to false through a safe call compared with true. The manual-expiration features fall
 * back to the feature's own isEnabledByDefault(), and the two banner event-day features default to
 * true. Four public edge-size helpers feed both the per-edge and the combined banner
 * touch-blocking features.
 */
package features

import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.isNotBlank
import com.lanbezo.applovinmax.isValidThreshold
import features.Feature.*

/**
 * Resolves whether a feature is enabled from the ads configuration.
 * Features without a mapping are reported as disabled.
 */
class ConfigFeatureChecker(val fAdsParams: FAdsParams): FeatureChecker {

    // Locks on this checker instance, so concurrent isEnabled calls on the same checker run one at
    // a time.
    @Synchronized
    override fun isEnabled(feature: Feature): Boolean {
        // Used as a statement rather than an expression, so each matched branch returns on its own
        // and control falls through only when nothing matches.
        when (feature) {
            SHOULD_INVOKE_REWARD_FALLBACK -> return fAdsParams.isShouldRewardFallback
            MEDIATION_SEQUENTIAL_CACHING_BANNER -> return fAdsParams.isSequentialLoadingBanner
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL -> return fAdsParams.isSequentialLoadingInter
            MEDIATION_SEQUENTIAL_CACHING_REWARDED -> return fAdsParams.isSequentialLoadingReward
            MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> return fAdsParams.isFAdsEnableAdaptiveBannerByClient
            MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> return fAdsParams.isFAdsEnableAdaptiveBanner
            // The safe call plus == true turns a null dalvaVelConfig into false, so post-bid stays
            // off when that config block is absent; the same applies to the next two lines.
            MEDIATION_POST_BID_BANNER -> return fAdsParams.dalvaVelConfig?.isDalvaVelBidderBannerEnabled() == true
            MEDIATION_POST_BID_INTERSTITIAL -> return fAdsParams.dalvaVelConfig?.isDalvaVelBidderInterstitialEnabled() == true
            MEDIATION_POST_BID_REWARDED -> return fAdsParams.dalvaVelConfig?.isDalvaVelBidderRewardedEnabled() == true
            SEGMENTATION_BY_ADUNIT_BANNER -> return fAdsParams.isSegmentationByAdUnitBannerEnabled
            SEGMENTATION_BY_ADUNIT_INTERSTITIAL -> return fAdsParams.isSegmentationByAdUnitInterstitialEnabled
            SEGMENTATION_BY_ADUNIT_REWARDED -> return fAdsParams.isSegmentationByAdUnitRewardedEnabled
            // Only a strictly positive delay enables the feature: 0 or a negative value gives
            // false, while 1500 gives true.
            DELAY_START_AFTER_INITIALIZATION_BANNER -> return fAdsParams.delayStartAfterInitializationBanner > 0L
            DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL -> return fAdsParams.delayStartAfterInitializationInterstitial > 0L
            DELAY_START_AFTER_INITIALIZATION_REWARDED -> return fAdsParams.delayStartAfterInitializationRewarded > 0L
            INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> return fAdsParams.isInterstitialTestOptionFailToPlayEnabled()
            INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> return fAdsParams.isInterstitialTestOptionFailToShowEnabled()
            REWARDED_TEST_OPTION_FAIL_TO_PLAY -> return fAdsParams.isRewardedTestOptionFailToPlayEnabled()
            REWARDED_TEST_OPTION_FAIL_TO_SHOW -> return fAdsParams.isRewardedTestOptionFailToShowEnabled()
            // Here the feature is driven by whether the extra ad unit id passes the imported
            // isNotBlank check, not by a dedicated boolean flag.
            INTERSTITIAL_EXTRA_WF -> return fAdsParams.adUnitInterstitialExtra.isNotBlank()
            INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START -> return fAdsParams.isNeedLaunchOnStartInterstitialExtraWF
            REWARDED_EXTRA_WF -> return fAdsParams.adUnitRewardedExtra.isNotBlank()
            REWARDED_EXTRA_WF_IS_LAUNCH_ON_START -> return fAdsParams.isNeedLaunchOnStartRewardedExtraWF
            INTERSTITIAL_FAST_WF -> return fAdsParams.adUnitInterstitialFastWF.isNotBlank()
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST -> return fAdsParams.isSequentialLoadingInterFastWFEnabled()
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA -> return fAdsParams.isSequentialLoadingInterExtraWFEnabled()
            MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA -> return fAdsParams.isSequentialLoadingRewardExtraWFEnabled()
            CHECK_CONNECTION_BEFORE_WF_START -> return fAdsParams.isNeedCheckConnectionBeforeStartWF
            IS_IMMEDIATELY_EVENTS -> return fAdsParams.isImmediatelyEvents
            MAPPING_NETWORKS -> return fAdsParams.isMappingNetworkNames
            BLOCK_BANNER_TOUCH_RIGHT_SIZE -> return hasRightTouchSize()
            BLOCK_BANNER_TOUCH_LEFT_SIZE -> return hasLeftTouchSize()
            BLOCK_BANNER_TOUCH_TOP_SIZE -> return hasTopTouchSize()
            BLOCK_BANNER_TOUCH_BOTTOM_SIZE -> return hasBottomTouchSize()
            BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS -> return fAdsParams.isNeedPaintOverBordersForBlockedBannerTouchesSize
            // Short-circuits over the four edge helpers: right 0, left 0, top 10 returns true
            // without reading the bottom size.
            BLOCK_BANNER_TOUCH_SIZE ->
                return hasRightTouchSize() || hasLeftTouchSize() || hasTopTouchSize() || hasBottomTouchSize()
            BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK -> return fAdsParams.isNeedEnabledBlockBannerTouchForAllNetwork
            // A null holder list and an empty one both give false.
            BLOCK_BANNER_TOUCH_BY_ZONE -> return fAdsParams.fAdsBannerBlockedZonesHolders?.isNotEmpty() == true
            // A null model yields false because null == false is false; only a present model with
            // isOn false enables auto refresh.
            BANNER_SINGLE_VIEW_AUTO_REFRESH -> return fAdsParams.fAdsBannerManualDelaysModel?.isOn == false
            // With a model present, at most one of the three banner refresh modes holds: auto when
            // isOn is false, single-view timer when isOn is true and isDoubleViews is false,
            // two-view timer when both are true.
            BANNER_SINGLE_VIEW_TIMER_REFRESH -> return fAdsParams.fAdsBannerManualDelaysModel?.isDoubleViews == false
                    && fAdsParams.fAdsBannerManualDelaysModel?.isOn == true
            BANNER_TWO_VIEWS_TIMER_REFRESH -> return fAdsParams.fAdsBannerManualDelaysModel?.isDoubleViews == true
                    && fAdsParams.fAdsBannerManualDelaysModel?.isOn == true
            BANNER_IS_DISABLED_AUTO_RETRIES -> return fAdsParams.isDisableAutoRetries
            IS_CLICK_RESUME_TIME_HANDLER -> return fAdsParams.isClickResumeTimeHandler
            BANNER_EXTRA_WF -> return fAdsParams.arrayOfFAdsBannerExtraModel?.isNotEmpty() == true
            IS_EVENT_REVENUE_PAID_BANNER -> return fAdsParams.isEventRevenuePaidBanner
            IS_EVENT_REVENUE_PAID_INTERSTITIAL -> return fAdsParams.isEventRevenuePaidInterstitial
            IS_EVENT_REVENUE_PAID_REWARDED -> return fAdsParams.isEventRevenuePaidRewarded
            IS_EVENT_BANNER_EXPANDED -> return fAdsParams.isEventBannerExpanded
            // The Elvis applies only to a null array: null gives the feature default, an empty
            // array gives false, and one entry gives true; the next four lines follow the same
            // rule.
            IS_MANUAL_EXPIRATION_INTERSTITIAL -> return fAdsParams.arrayOfNetworkExpiredInterstitial?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_INTERSTITIAL.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA -> return fAdsParams.arrayOfNetworkExpiredInterstitialExtra?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST -> return fAdsParams.arrayOfNetworkExpiredInterstitialFast?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_REWARDED -> return fAdsParams.arrayOfNetworkExpiredRewarded?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_REWARDED.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_REWARDED_EXTRA -> return fAdsParams.arrayOfNetworkExpiredRewardedExtra?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_REWARDED_EXTRA.isEnabledByDefault()
            IS_EVENT_REQUEST_STARTED -> return fAdsParams.isEventRequestStarted
            // The result depends entirely on the imported isValidThreshold extension applied to
            // the configured threshold.
            IS_INTERSTITIAL_REPORTING_THRESHOLD -> return fAdsParams.interstitialReportingThreshold.isValidThreshold()
            IS_IMMEDIATELY_ADJUST_EVENTS -> return fAdsParams.isImmediatelyAdjustEvents
            IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF -> return fAdsParams.isSkipDirectSoldRevenueForInterstitialFastWF()
            IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF -> return fAdsParams.isSkipDirectSoldRevenueForInterstitialWF()
            IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF -> return fAdsParams.isSkipDirectSoldRevenueForRewardedWF()
            IS_EVENT_EXPIRED_AD -> return fAdsParams.isEventExpiredAdEnabled
            IS_EXPIRED_CHANGE_SHOW_EVENT -> return fAdsParams.isExpiredChangeShowEvent
            IS_INTERSTITIAL_FLOOR_OPTIMIZATION -> {
                val interstitialCascade = fAdsParams.getfAdsInterstitialFloorOptimizationModel()
                // All three ad unit ids must pass isNotBlank; a missing model or any single
                // failing id disables floor optimization.
                return (interstitialCascade != null
                        && interstitialCascade.adUnitHigh.isNotBlank()
                        && interstitialCascade.adUnitMedium.isNotBlank()
                        && interstitialCascade.adUnitMain.isNotBlank())
            }
            IS_CLICK_TREATMENT_FOR_BANNER -> return fAdsParams.fAdsClickTreatmentModel?.isOn == true
            IS_SHOW_INTER_REWARDED_ON_FAIL -> return fAdsParams.isNeedShowInterWheRewardedOnFail
            // This branch and the next two ignore fAdsParams and return only the feature's fixed
            // default.
            IS_AUTO_SHOW_INTER_ON_FAIL -> return IS_AUTO_SHOW_INTER_ON_FAIL.isEnabledByDefault()
            IS_AUTO_SHOW_REWARDED_ON_FAIL -> return IS_AUTO_SHOW_REWARDED_ON_FAIL.isEnabledByDefault()
            IS_AUTO_SHOW_INTER_REWARDED_NEEDED -> return IS_AUTO_SHOW_INTER_REWARDED_NEEDED.isEnabledByDefault()
            // isNullOrEmpty treats a missing and an empty placement list alike, so either one
            // disables the retry timer.
            FAIL_TO_SHOW_PLACEMENTS_TIMER_INTERSTITIAL -> return !fAdsParams.interstitialShowRetryPlacements.isNullOrEmpty()
            FAIL_TO_SHOW_PLACEMENTS_TIMER_REWARDED -> return !fAdsParams.rewardedShowRetryPlacements.isNullOrEmpty()
            IS_BANNER_DYN_SHOW_TIME -> return fAdsParams.dynamicDelays?.isOn == true
            IS_ANR_DETECTOR -> return fAdsParams.isAnrDetector
            IS_ANR_DETECTOR_WATCHER_DISABLE -> return fAdsParams.isAnrDetectorWatcherDisabled
            // Chained safe calls make a null model, null waterfalls or an empty list all read as
            // false.
            IS_BANNER_CASCADE_FLOOR -> return fAdsParams.bannerCascadeFloorModel?.waterfalls?.isNotEmpty() == true
            IS_EVENT_ADLOAD_FAILURE_INFO -> return fAdsParams.isEventAdLoadFailureInfo
            IS_REWARDED_CASCADE_WF -> return fAdsParams.rewardedCascade?.waterfalls?.isNotEmpty() == true
            // Needs a present segmentation model whose getAdUnits() returns a non-empty
            // collection.
            IS_INTERSTITIAL_SEGMENTATION_BY_ECMP -> return fAdsParams.interstitialEcpmSegmentation?.getAdUnits()?.isNotEmpty() == true
            IS_INTERSTITIAL_CASCADE_WF -> return fAdsParams.interstitialCascade?.waterfalls?.isNotEmpty() == true
            ADS_EDGE_TO_EDGE_SUPPORT -> return !fAdsParams.edgeToEdgePackages.isNullOrEmpty()
            IS_BANNER_VIEW_CLICK_HANDLER -> return fAdsParams.isBannerViewClickEnabled
            // Unlike most branches, a missing value enables the event: null gives true, 0 or below
            // gives false, and 3 gives true.
            BANNER_CACHED_EVENT_SEND -> return fAdsParams.cachedEventDays?.let { it > 0 } ?: true
            BANNER_REQUEST_EVENT_SEND -> return fAdsParams.requestEventDays?.let { it > 0 } ?: true
            AD_CONTENT_TARGET_URL -> return fAdsParams.isAdContentUrlEnabled

            // Requires the same two-view timer mode as BANNER_TWO_VIEWS_TIMER_REFRESH, plus a
            // rotation object whose hasActiveAdUnits() returns true; a null rotation gives false.
            BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION -> return fAdsParams.fAdsBannerManualDelaysModel?.isDoubleViews == true
                    && fAdsParams.fAdsBannerManualDelaysModel?.isOn == true
                    && fAdsParams.fAdsBannerManualDelaysModel?.bannerAdUnitRotation?.hasActiveAdUnits() == true

            // Like the auto-show branches, this branch and the next read no config and return the
            // feature default.
            BANNER_IMPRESSION_EVENT_SKIP -> return BANNER_IMPRESSION_EVENT_SKIP.isEnabledByDefault()
            BANNER_IGNORE_CLIENT_WIDTH -> return BANNER_IGNORE_CLIENT_WIDTH.isEnabledByDefault()
        }
        // Reached only when no branch above matched the feature.
        return false
    }

    // Each edge helper returns true only for a size strictly above zero. They serve the four
    // per-edge features and the combined BLOCK_BANNER_TOUCH_SIZE check.
    fun hasRightTouchSize() = fAdsParams.blockBannerTouchesRightSize > 0
    fun hasLeftTouchSize() = fAdsParams.blockBannerTouchesLeftSize > 0
    fun hasTopTouchSize() = fAdsParams.blockBannerTouchesTopSize > 0
    fun hasBottomTouchSize() = fAdsParams.blockBannerTouchesBottomSize > 0
}
