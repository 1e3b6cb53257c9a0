/*
 * Answers yes/no feature questions by mapping each known flag constant to a field, getter or
 * derived check on the FAdsParams instance passed in at construction. No result is stored: each
 * isFeatureEnabled call reads the params again. Flags backed by nullable models, lists or configs
 * turn a missing value into false, except the manual-expiration flags, which fall back to the
 * flag's own defaultValue. Four private helpers turn the banner touch-block edge sizes into
 * booleans, and both the per-edge flags and the combined BLOCK_BANNER_TOUCH_SIZE flag reuse them.
 */
package com.almedex.applovinmax.featureprovider

import android.annotation.SuppressLint

import androidx.annotation.VisibleForTesting

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.isNotNullNotBlankNotEmpty
import com.almedex.applovinmax.isPositiveValueOrZero

/**
 * Implements FeatureFlagProvider over a single FAdsParams. Outside tests it is meant to be used
 * only from this package.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class FeatureFlagProviderImpl(private val fAdsParams: FAdsParams) : FeatureFlagProvider {
    /**
     * Each edge helper treats only a strictly positive size as enabled, so a size of 0 or any
     * negative value means that edge does not block touches.
     */
    private fun isBlockBannerTouchRightSize(): Boolean {
        return fAdsParams.blockBannerTouchesRightSize > 0
    }

    private fun isBlockBannerTouchLeftSize(): Boolean {
        return fAdsParams.blockBannerTouchesLeftSize > 0
    }

    private fun isBlockBannerTouchTopSize(): Boolean {
        return fAdsParams.blockBannerTouchesTopSize > 0
    }

    private fun isBlockBannerTouchBottomSize(): Boolean {
        return fAdsParams.blockBannerTouchesBottomSize > 0
    }

    /**
     * Synchronized locks on this provider instance, so concurrent isFeatureEnabled calls on the
     * same object run one at a time; hasFeature is not synchronized.
     */
    @Synchronized
    @SuppressLint("VisibleForTests")
    override fun isFeatureEnabled(feature: Feature): Boolean {
        // The when compares the argument against each FeatureFlags constant in turn, and the first
        // match supplies the result. Any feature not listed here falls to the final else and
        // reports false.
        return when (feature) {
            FeatureFlags.SHOULD_INVOKE_REWARD_FALLBACK -> {
                fAdsParams.isShouldRewardFallback
            }
            FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_BANNER -> {
                fAdsParams.isSequentialLoadingBanner
            }
            FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL -> {
                fAdsParams.isSequentialLoadingInter
            }
            FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_REWARDED -> {
                fAdsParams.isSequentialLoadingReward
            }
            FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> {
                fAdsParams.isFAdsEnableAdaptiveBannerByClient
            }
            FeatureFlags.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> {
                fAdsParams.isFAdsEnableAdaptiveBanner
            }
            FeatureFlags.MEDIATION_CUSTOM_AD_IMPRESSION -> {
                fAdsParams.isCustomAdImpressionEnabled
            }
            // The three post-bid flags need dalvaVelConfig to be present; a null config turns all
            // of them off without calling the per-format checks.
            FeatureFlags.MEDIATION_POST_BID_BANNER -> {
                fAdsParams.dalvaVelConfig?.isDalvaVelBidderBannerEnabled() ?: false
            }
            FeatureFlags.MEDIATION_POST_BID_INTERSTITIAL -> {
                fAdsParams.dalvaVelConfig?.isDalvaVelBidderInterstitialEnabled() ?: false
            }
            FeatureFlags.MEDIATION_POST_BID_REWARDED -> {
                fAdsParams.dalvaVelConfig?.isDalvaVelBidderRewardedEnabled() ?: false
            }
            FeatureFlags.SEGMENTATION_BY_ADUNIT_BANNER -> {
                fAdsParams.isSegmentationByAdUnitBannerEnabled
            }
            FeatureFlags.SEGMENTATION_BY_ADUNIT_INTERSTITIAL -> {
                fAdsParams.isSegmentationByAdUnitInterstitialEnabled
            }
            FeatureFlags.SEGMENTATION_BY_ADUNIT_REWARDED -> {
                fAdsParams.isSegmentationByAdUnitRewardedEnabled
            }

            // A delay turns the flag on only if it is above zero, so 0L gives false and 500L gives
            // true. The delay value itself is not returned here.
            FeatureFlags.DELAY_START_AFTER_INITIALIZATION_BANNER -> {
                fAdsParams.delayStartAfterInitializationBanner > 0L
            }
            FeatureFlags.DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL -> {
                fAdsParams.delayStartAfterInitializationInterstitial > 0L
            }
            FeatureFlags.DELAY_START_AFTER_INITIALIZATION_REWARDED -> {
                fAdsParams.delayStartAfterInitializationRewarded > 0L
            }
            FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> {
                fAdsParams.isInterstitialTestOptionFailToPlayEnabled()
            }
            FeatureFlags.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> {
                fAdsParams.isInterstitialTestOptionFailToShowEnabled()
            }
            FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_PLAY -> {
                fAdsParams.isRewardedTestOptionFailToPlayEnabled()
            }
            FeatureFlags.REWARDED_TEST_OPTION_FAIL_TO_SHOW -> {
                fAdsParams.isRewardedTestOptionFailToShowEnabled()
            }
            // The extra-waterfall flags depend only on whether the ad unit string passes
            // isNotNullNotBlankNotEmpty. The matching launch-on-start flags read their own
            // booleans and are not combined with this check, so a launch-on-start flag can be true
            // while its waterfall flag is false.
            FeatureFlags.INTERSTITIAL_EXTRA_WF -> {
                fAdsParams.adUnitInterstitialExtra.isNotNullNotBlankNotEmpty()
            }
            FeatureFlags.INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START -> {
                fAdsParams.isNeedLaunchOnStartInterstitialExtraWF
            }
            FeatureFlags.REWARDED_EXTRA_WF -> {
                fAdsParams.adUnitRewardedExtra.isNotNullNotBlankNotEmpty()
            }
            FeatureFlags.REWARDED_EXTRA_WF_IS_LAUNCH_ON_START -> {
                fAdsParams.isNeedLaunchOnStartRewardedExtraWF
            }
            FeatureFlags.INTERSTITIAL_FAST_WF -> {
                fAdsParams.adUnitInterstitialFastWF.isNotNullNotBlankNotEmpty()
            }
            FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST -> {
                fAdsParams.isSequentialLoadingInterFastWFEnabled()
            }
            FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA -> {
                fAdsParams.isSequentialLoadingInterExtraWFEnabled()
            }
            FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA -> {
                fAdsParams.isSequentialLoadingRewardExtraWFEnabled()
            }
            FeatureFlags.CHECK_CONNECTION_BEFORE_WF_START -> {
                fAdsParams.isNeedCheckConnectionBeforeStartWF
            }
            FeatureFlags.IS_IMMEDIATELY_EVENTS -> {
                fAdsParams.isImmediatelyEvents
            }
            FeatureFlags.MAPPING_NETWORKS -> {
                fAdsParams.isMappingNetworkNames
            }
            FeatureFlags.BLOCK_BANNER_TOUCH_RIGHT_SIZE -> {
                isBlockBannerTouchRightSize()
            }
            FeatureFlags.BLOCK_BANNER_TOUCH_LEFT_SIZE -> {
                isBlockBannerTouchLeftSize()
            }
            FeatureFlags.BLOCK_BANNER_TOUCH_TOP_SIZE -> {
                isBlockBannerTouchTopSize()
            }
            FeatureFlags.BLOCK_BANNER_TOUCH_BOTTOM_SIZE -> {
                isBlockBannerTouchBottomSize()
            }
            FeatureFlags.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS -> {
                fAdsParams.isNeedPaintOverBordersForBlockedBannerTouchesSize
            }
            // True if any edge blocks touches. For example, sizes right 0, left 0, top 12 and
            // bottom 0 give true through the top check. All four at 0 or below give false.
            FeatureFlags.BLOCK_BANNER_TOUCH_SIZE -> {
                isBlockBannerTouchRightSize() ||
                        isBlockBannerTouchLeftSize() ||
                        isBlockBannerTouchTopSize() ||
                        isBlockBannerTouchBottomSize()
            }
            FeatureFlags.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK -> {
                fAdsParams.isNeedEnabledBlockBannerTouchForAllNetwork
            }
            // A null zone-holder collection and an empty one both give false, so at least one zone
            // must be configured.
            FeatureFlags.BLOCK_BANNER_TOUCH_BY_ZONE -> {
                fAdsParams.fAdsBannerBlockedZonesHolders?.isNotEmpty() ?: false
            }

            FeatureFlags.BANNER_SINGLE_VIEW_AUTO_REFRESH -> {
                // A missing manual-delays model gives false here, because null == false is false.
                // Only a present model whose isOn is false enables automatic refresh.
                fAdsParams.fAdsBannerManualDelaysModel?.isOn == false
            }
            FeatureFlags.BANNER_SINGLE_VIEW_TIMER_REFRESH -> {
                // The single-view and two-view timer modes split on isDoubleViews, so at most
                // one of them is true for the same model. A missing model disables both.
                fAdsParams.fAdsBannerManualDelaysModel?.run {
                    !isDoubleViews && isOn
                } ?: false
            }
            // This is the two-view counterpart of the single-view timer case above and uses the
            // same model, so the two timer flags never both return true.
            FeatureFlags.BANNER_TWO_VIEWS_TIMER_REFRESH -> {
                fAdsParams.fAdsBannerManualDelaysModel?.run {
                    isDoubleViews && isOn
                } ?: false
            }
            FeatureFlags.BANNER_IS_DISABLED_AUTO_RETRIES -> {
                fAdsParams.isDisableAutoRetries
            }
            FeatureFlags.IS_CLICK_RESUME_TIME_HANDLER -> {
                fAdsParams.isClickResumeTimeHandler
            }
            // A null extra-banner model array and an empty one both disable this flag.
            FeatureFlags.BANNER_EXTRA_WF -> {
                fAdsParams.arrayOfFAdsBannerExtraModel?.isNotEmpty() ?: false
            }
            FeatureFlags.IS_EVENT_REVENUE_PAID_BANNER -> {
                fAdsParams.isEventRevenuePaidBanner
            }
            FeatureFlags.IS_EVENT_REVENUE_PAID_INTERSTITIAL -> {
                fAdsParams.isEventRevenuePaidInterstitial
            }
            FeatureFlags.IS_EVENT_REVENUE_PAID_REWARDED -> {
                fAdsParams.isEventRevenuePaidRewarded
            }
            FeatureFlags.IS_EVENT_BANNER_EXPANDED -> {
                fAdsParams.isEventBannerExpanded
            }
            // Each manual-expiration flag has three outcomes. A non-empty network array gives true
            // and an empty array gives false. A null array gives the flag's own defaultValue,
            // which can differ from false.
            FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL -> {
                fAdsParams.arrayOfNetworkExpiredInterstitial?.isNotEmpty()
                    ?: FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL.defaultValue
            }
            FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA -> {
                fAdsParams.arrayOfNetworkExpiredInterstitialExtra?.isNotEmpty()
                    ?: FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA.defaultValue
            }
            FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST -> {
                fAdsParams.arrayOfNetworkExpiredInterstitialFast?.isNotEmpty()
                    ?: FeatureFlags.IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST.defaultValue
            }
            FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED -> {
                fAdsParams.arrayOfNetworkExpiredRewarded?.isNotEmpty()
                    ?: FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED.defaultValue
            }
            FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED_EXTRA -> {
                fAdsParams.arrayOfNetworkExpiredRewardedExtra?.isNotEmpty()
                    ?: FeatureFlags.IS_MANUAL_EXPIRATION_REWARDED_EXTRA.defaultValue
            }
            FeatureFlags.IS_EVENT_REQUEST_STARTED -> {
                fAdsParams.isEventRequestStarted
            }
            // The result is whatever the isPositiveValueOrZero extension reports for the
            // configured threshold, so this flag does not compare the number with anything itself.
            FeatureFlags.IS_INTERSTITIAL_REPORTING_THRESHOLD -> {
                fAdsParams.interstitialReportingThreshold.isPositiveValueOrZero()
            }
            FeatureFlags.IS_IMMEDIATELY_ADJUST_EVENTS -> {
                fAdsParams.isImmediatelyAdjustEvents
            }
            // The three direct-sold revenue skip flags each call a separate per-waterfall method
            // on the params, so the fast interstitial, main interstitial and rewarded waterfalls
            // are set on their own.
            FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF -> {
                fAdsParams.isSkipDirectSoldRevenueForInterstitialFastWF()
            }
            FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF -> {
                fAdsParams.isSkipDirectSoldRevenueForInterstitialWF()
            }
            FeatureFlags.IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF -> {
                fAdsParams.isSkipDirectSoldRevenueForRewardedWF()
            }
            FeatureFlags.IS_EVENT_EXPIRED_AD -> {
                fAdsParams.isEventExpiredAdEnabled
            }
            FeatureFlags.IS_EXPIRED_CHANGE_SHOW_EVENT -> {
                fAdsParams.isExpiredChangeShowEvent
            }
            // All three ad units (high, medium and main) must be non-blank for floor optimization
            // to be on. A missing model, or any one empty unit, gives false.
            FeatureFlags.IS_INTERSTITIAL_FLOOR_OPTIMIZATION -> {
                (fAdsParams.getfAdsInterstitialFloorOptimizationModel()?.let { model ->
                    model.adUnitHigh.isNotNullNotBlankNotEmpty() &&
                            model.adUnitMedium.isNotNullNotBlankNotEmpty() &&
                            model.adUnitMain.isNotNullNotBlankNotEmpty()
                }) ?: false
            }
            // A missing click-treatment model counts as off.
            FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER -> {
                fAdsParams.fAdsClickTreatmentModel?.isOn ?: false
            }
            // Each per-format APP_HARBR flag is on exactly when that format's mode type is set in
            // the model. A null model makes the safe call yield null, and null != null is false.
            FeatureFlags.IS_APP_HARBR_BANNER -> {
                fAdsParams.getfAdsMibeFenDataModel()?.bannerModeType != null
            }
            FeatureFlags.IS_APP_HARBR_INTERSTITIAL -> {
                fAdsParams.getfAdsMibeFenDataModel()?.interstitialModeType != null
            }
            FeatureFlags.IS_APP_HARBR_REWARDED -> {
                fAdsParams.getfAdsMibeFenDataModel()?.rewardedModeType != null
            }
            // The aggregate flag is the OR of the three per-format checks above. For example, a
            // model with only interstitialModeType set makes both this flag and
            // IS_APP_HARBR_INTERSTITIAL true.
            FeatureFlags.IS_APP_HARBR -> {
                fAdsParams.getfAdsMibeFenDataModel()?.run {
                    (bannerModeType != null || interstitialModeType != null || rewardedModeType != null)
                } ?: false
            }
            FeatureFlags.IS_SHOW_INTER_REWARDED_ON_FAIL -> {
                fAdsParams.isNeedShowInterWheRewardedOnFail
            }
            else -> false
        }
    }

    /**
     * This ignores its argument and is not consulted by isFeatureEnabled, so the two methods can
     * give different answers for the same feature.
     */
    override fun hasFeature(feature: Feature): Boolean {
        // it is a default feature provider implementation, which does not have any features at all
        return false
    }
}
