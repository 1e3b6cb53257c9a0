/*
 * Answers feature queries by mapping each AdsFeature entry onto a boolean read from the FAdsParams
 * passed in at construction. isBlocked holds the whole mapping in one when expression, with small
 * helpers for the four banner touch-block sides. It reads the params afresh on each call instead
 * of caching results. isAllowed does not consult the params at all.
 */
package com.lanbezo.admobmediation.featureprovider

import android.annotation.SuppressLint
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.isNonBlankString
import com.lanbezo.admobmediation.isNonNegativeMillis
import com.lanbezo.admobmediation.isNonNegativeSeconds

/**
 * Keeps no state besides the params reference.
 */
internal class DefaultFeatureProvider(private val fAdsParams: FAdsParams) : FeatureChecker {

    /**
     * Each side counts only a positive value: a size of zero or below leaves that side unblocked.
     */
    private fun hasRightTouchBlock() = fAdsParams.blockBannerTouchesRightSize > 0

    private fun hasTopTouchBlock() = fAdsParams.blockBannerTouchesTopSize > 0

    private fun hasBottomTouchBlock() = fAdsParams.blockBannerTouchesBottomSize > 0

    private fun hasLeftTouchBlock() = fAdsParams.blockBannerTouchesLeftSize > 0


    /**
     * Synchronized on this provider instance, so concurrent callers take turns. Any FeatureEntry
     * that is not one of the AdsFeature entries listed here falls through to else and yields
     * false.
     */
    @SuppressLint("VisibleForTests")
    @Synchronized
    override fun isBlocked(feature: FeatureEntry): Boolean {
        return when (feature) {
            AdsFeature.SHOULD_INVOKE_REWARD_FALLBACK -> fAdsParams.isShouldRewardFallback

            AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK -> fAdsParams.isShouldDisableConsentInitSdk

            AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> fAdsParams.isAdaptiveBannerEnabled

            AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> fAdsParams.isBannerFallbackEnabled

            AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> fAdsParams.isInterstitialLoaded

            AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> fAdsParams.isRewardedLoaded

            AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY -> fAdsParams.isBannerLoaded

            AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW -> fAdsParams.isInterstitialShown

            AdsFeature.IS_IMMEDIATELY_EVENTS -> fAdsParams.isImmediatelyEvents

            AdsFeature.MAPPING_NETWORKS -> fAdsParams.isMappingNetworkNames

            AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE -> {
                // A null or empty bannerAdUnits collection gives false, and a collection holding
                // one unit gives true.
                fAdsParams.bannerAdUnits?.isNotEmpty() == true
            }

            AdsFeature.IS_CLICK_RESUME_TIME_HANDLER -> fAdsParams.isClickResumeTimeHandler

            AdsFeature.IS_INTERSTITIAL_REPORTING_THRESHOLD -> {
                fAdsParams.interstitialReportingThreshold.isNonNegativeSeconds()
            }

            AdsFeature.IS_CUSTOM_TIMEOUT_INIT -> {
                fAdsParams.requestTimeout.isNonNegativeMillis()
            }

            AdsFeature.IS_EVENT_TIMEOUT_INIT -> fAdsParams.isEventTimeoutInit

            AdsFeature.IS_BID_MACHINE_ENABLE -> {
                // True needs both parts: at least one of the three format switches on, and a
                // sellerId that passes isNonBlankString. So banner on with a blank sellerId gives
                // false. The per-format entries below check only their own switch and ignore
                // sellerId.
                val bidMachineConfig = fAdsParams.interstitialCache
                (bidMachineConfig.isBannerBidMachine || bidMachineConfig.isInterstitialBidMachine || bidMachineConfig.isRewardedBidMachine)
                        && isNonBlankString(bidMachineConfig.sellerId)
            }

            AdsFeature.IS_BID_MACHINE_BANNER_ENABLE -> {
                fAdsParams.interstitialCache.isBannerBidMachine
            }

            AdsFeature.IS_BID_MACHINE_INTERSTITIAL_ENABLE -> {
                fAdsParams.interstitialCache.isInterstitialBidMachine
            }

            AdsFeature.IS_BID_MACHINE_REWARDED_ENABLE -> {
                fAdsParams.interstitialCache.isRewardedBidMachine
            }

            AdsFeature.IS_IMMEDIATELY_ADJUST_EVENTS -> fAdsParams.isImmediatelyAdjustEnabled

            AdsFeature.IS_AD_INSPECTOR_ENABLED -> {
                // Same null-or-empty rule as above: a missing placementOrder gives false.
                fAdsParams.placementOrder?.isNotEmpty() == true
            }

            AdsFeature.BANNER_SINGLE_VIEW_AUTO_REFRESH -> {
                // With a null bannerAd, run is skipped and null == true is false. For a present
                // bannerAd the three refresh entries split it so exactly one is true: isOn false
                // picks auto refresh, isOn with isDoubleViews false picks the single-view timer,
                // and isOn with isDoubleViews true picks the two-view timer.
                fAdsParams.bannerAd?.run { !isOn } == true
            }

            AdsFeature.BANNER_SINGLE_VIEW_TIMER_REFRESH -> {
                fAdsParams.bannerAd?.run { !isDoubleViews && isOn } == true
            }

            AdsFeature.BANNER_TWO_VIEWS_TIMER_REFRESH -> {
                fAdsParams.bannerAd?.run { isDoubleViews && isOn } == true
            }

            AdsFeature.INTERSTITIAL_ADMOB_PRELOADING -> {
                // The elvis fallback makes a missing interstitialAd read as false.
                fAdsParams.interstitialAd?.isOn ?: false
            }

            AdsFeature.REWARDED_ADMOB_PRELOADING -> {
                fAdsParams.rewardedAd?.isOn ?: false
            }

            AdsFeature.ADS_EDGE_TO_EDGE_SUPPORT -> fAdsParams.bannerBidderNames?.isNotEmpty() == true

            AdsFeature.IS_BANNER_DYN_SHOW_TIME -> {
                fAdsParams.headerBidding?.isOn ?: false
            }

            AdsFeature.BANNER_CACHED_EVENT_SEND -> {
                // A null lastShowTime counts as true, as does any positive value. Zero or a
                // negative value gives false, so lastShowTime = 0 turns this entry off.
                fAdsParams.lastShowTime.let { it == null || it > 0 }
            }

            AdsFeature.BANNER_REQUEST_EVENT_SEND -> {
                // Same rule, applied to lastLoadTime.
                fAdsParams.lastLoadTime.let { it == null || it > 0 }
            }

            AdsFeature.AD_CONTENT_TARGET_URL -> fAdsParams.isAdContentUrlEnabled

            AdsFeature.BLOCK_BANNER_TOUCH_RIGHT_SIZE -> hasRightTouchBlock()

            AdsFeature.BLOCK_BANNER_TOUCH_LEFT_SIZE -> hasLeftTouchBlock()

            AdsFeature.BLOCK_BANNER_TOUCH_TOP_SIZE -> hasTopTouchBlock()

            AdsFeature.BLOCK_BANNER_TOUCH_BOTTOM_SIZE -> hasBottomTouchBlock()

            AdsFeature.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS -> {
                fAdsParams.isPaintOverBlockedTouchBorders
            }

            // True as soon as any single side has a positive size.
            AdsFeature.BLOCK_BANNER_TOUCH_SIZE -> {
                hasRightTouchBlock() || hasLeftTouchBlock() || hasTopTouchBlock() || hasBottomTouchBlock()
            }

            AdsFeature.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK -> {
                fAdsParams.isBlockBannerTouchesAllNetworks
            }

            AdsFeature.BANNER_IMPRESSION_EVENT_SKIP -> fAdsParams.isAdsEnabled

            AdsFeature.BANNER_IGNORE_CLIENT_WIDTH -> fAdsParams.isSdkInitialized

            else -> false
        }
    }

    /**
     * Returns false for every feature, whatever fAdsParams holds.
     */
    override fun isAllowed(feature: FeatureEntry): Boolean {
        return false
    }
}
