/*
 * Answers feature queries by mapping each known feature constant to a condition on one FAdsParams
 * object. isEnabled is the only entry point. It matches the requested feature, reads the matching
 * params field and returns the result. That field may be a boolean flag, a positive count or
 * timestamp, a non-empty string or list, or the state of a nullable listener. Nothing is cached,
 * so each answer follows the params state at the moment of the call. Four private helpers turn
 * show counts into per-side touch checks and are combined for the overall touch-size check.
 */
package features

import android.annotation.SuppressLint
import androidx.annotation.VisibleForTesting
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsNumberUtils
import com.almedex.applovinmax.FAdsStringUtils
import features.FAdsFeatureType.*

@VisibleForTesting(
    otherwise = VisibleForTesting.PACKAGE_PRIVATE
)
/**
 * Test annotation keeps production callers inside the package; other code goes through the
 * FAdsFeatureChecker interface.
 */
class FAdsParamsFeatureChecker(fAdsParams: FAdsParams) : FAdsFeatureChecker {

    // Kept by reference and read again on every isEnabled call, so later changes to these params
    // show up in later answers.
    private val params: FAdsParams = fAdsParams

    // Strictly positive count needed: a count of 0 or any negative value gives false.
    private fun blocksRightTouch() = params.bannerShowCount > 0

    // Same rule as the right side, using interstitialShowCount; for example a count of 1 gives
    // true.
    private fun blocksLeftTouch() = params.interstitialShowCount > 0

    // Same positive-count rule, using rewardedShowCount.
    private fun blocksTopTouch() = params.rewardedShowCount > 0

    // Same positive-count rule, using nativeShowCount.
    private fun blocksBottomTouch() = params.nativeShowCount > 0

    // Calls are serialized on this checker's monitor, so one query's several reads of params are
    // not interleaved with another isEnabled call on the same instance.
    @SuppressLint("VisibleForTests")
    @Synchronized
    override fun isEnabled(feature: FAdsFeature): Boolean {
        // Only the listed constants match; any other FAdsFeature, including a custom
        // implementation, falls through to the trailing else and gives false.
        return when (feature) {
            SHOULD_INVOKE_REWARD_FALLBACK -> {
                params.isInterstitialShowing
            }
            MEDIATION_SEQUENTIAL_CACHING_BANNER -> {
                params.isRewardedShowing2
            }
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL -> {
                params.isBannerLoading
            }
            MEDIATION_SEQUENTIAL_CACHING_REWARDED -> {
                params.isNativeLoading
            }
            MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> {
                params.isAutoLoad
            }
            MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> {
                params.isInitDone
            }
            MEDIATION_CUSTOM_AD_IMPRESSION -> {
                params.isAdReady
            }
            MEDIATION_POST_BID_BANNER -> {
                // A null adProvider turns the safe call into null, and the elvis operator then
                // gives false.
                params.adProvider.takeIf { it != null }
                    ?.isBannerEnabled ?: false
            }
            MEDIATION_POST_BID_INTERSTITIAL -> {
                params.adProvider.takeIf { it != null }
                    ?.isInterstitialEnabled ?: false
            }
            MEDIATION_POST_BID_REWARDED -> {
                params.adProvider.takeIf { it != null }
                    ?.isRewardedEnabled ?: false
            }
            SEGMENTATION_BY_ADUNIT_BANNER -> {
                params.isBannerSegmentsSet
            }
            SEGMENTATION_BY_ADUNIT_INTERSTITIAL -> {
                params.isInterstitialSegmentsSet
            }
            SEGMENTATION_BY_ADUNIT_REWARDED -> {
                params.isRewardedSegmentsSet
            }
            DELAY_START_AFTER_INITIALIZATION_BANNER -> {
                // A timestamp counts as set only when above zero; 0L or a negative value gives
                // false.
                params.bannerTimestamp > 0L
            }
            DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL -> {
                params.interstitialTimestamp > 0L
            }
            DELAY_START_AFTER_INITIALIZATION_REWARDED -> {
                params.rewardedTimestamp > 0L
            }
            INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> {
                params.isBannerAdsLoaded
            }
            INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> {
                params.isInterstitialAdsLoaded
            }
            REWARDED_TEST_OPTION_FAIL_TO_PLAY -> {
                params.isRewardedAdsLoaded
            }
            REWARDED_TEST_OPTION_FAIL_TO_SHOW -> {
                params.isNativeAdsLoaded
            }
            INTERSTITIAL_EXTRA_WF -> {
                // Decided by FAdsStringUtils.isNonEmptyString on the interstitial extra ad unit
                // string.
                FAdsStringUtils.isNonEmptyString(params.adUnitInterstitialExtra)
            }
            INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START -> {
                params.isInterstitialShowEnabled
            }
            REWARDED_EXTRA_WF -> {
                FAdsStringUtils.isNonEmptyString(params.adUnitBannerExtra)
            }
            REWARDED_EXTRA_WF_IS_LAUNCH_ON_START -> {
                params.isRewardedShowEnabled
            }
            INTERSTITIAL_FAST_WF -> {
                FAdsStringUtils.isNonEmptyString(params.adUnitRewardedExtra)
            }
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST -> {
                params.isInterstitialLoading
            }
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA -> {
                params.isRewardedLoading
            }
            MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA -> {
                params.isAppOpenLoading
            }
            CHECK_CONNECTION_BEFORE_WF_START -> {
                params.isAppOpenAdsLoaded
            }
            IS_IMMEDIATELY_EVENTS -> {
                params.isInterstitialAdsReady
            }
            MAPPING_NETWORKS -> {
                params.isBannerAdsReady
            }
            BLOCK_BANNER_TOUCH_RIGHT_SIZE -> {
                blocksRightTouch()
            }
            BLOCK_BANNER_TOUCH_LEFT_SIZE -> {
                blocksLeftTouch()
            }
            BLOCK_BANNER_TOUCH_TOP_SIZE -> {
                blocksTopTouch()
            }
            BLOCK_BANNER_TOUCH_BOTTOM_SIZE -> {
                blocksBottomTouch()
            }
            BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS -> {
                params.isSdkReady
            }
            BLOCK_BANNER_TOUCH_SIZE -> {
                // True if any side helper is true. Example: banner 0, interstitial 0, rewarded 0
                // and native 3 gives true through blocksBottomTouch.
                blocksRightTouch() || blocksLeftTouch() || blocksTopTouch() ||
                        blocksBottomTouch()
            }
            BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK -> {
                params.isAdsSessionStarted
            }
            BLOCK_BANNER_TOUCH_BY_ZONE -> {
                // A null collection and an empty one both give false.
                params.bannerCallbacks?.isNotEmpty() ?: false
            }
            BANNER_SINGLE_VIEW_AUTO_REFRESH -> {
                // With a null listener the comparison is null == false, which is false. True only
                // when a listener exists and its isOn is false.
                params.interstitialListener?.isOn == false
            }
            BANNER_SINGLE_VIEW_TIMER_REFRESH -> {
                // Single-view timer refresh needs the listener on and not in double-view mode; a
                // null listener gives false.
                params.interstitialListener?.run {
                    !isDoubleViews && isOn
                } ?: false
            }
            BANNER_TWO_VIEWS_TIMER_REFRESH -> {
                // Both flags must be true; a null listener gives false.
                params.interstitialListener?.run {
                    isDoubleViews && isOn
                } ?: false
            }
            BANNER_IS_DISABLED_AUTO_RETRIES -> {
                params.isRewardedAdsReady
            }
            IS_CLICK_RESUME_TIME_HANDLER -> {
                params.isNativeAdsReady
            }
            BANNER_EXTRA_WF -> {
                // A null or empty bannerWaterfall gives false.
                params.bannerWaterfall?.isNotEmpty() ?: false
            }
            IS_EVENT_REVENUE_PAID_BANNER -> {
                params.isInterstitialEnabled
            }
            IS_EVENT_REVENUE_PAID_INTERSTITIAL -> {
                params.isRewardedVideoEnabled
            }
            IS_EVENT_REVENUE_PAID_REWARDED -> {
                params.isNativeEnabled
            }
            IS_EVENT_BANNER_EXPANDED -> {
                params.isAppOpenAdsReady
            }
            // Manual expiration falls back to the feature's default when no list is configured
            IS_MANUAL_EXPIRATION_INTERSTITIAL -> {
                // A non-null list means the configured list decides: empty gives false and
                // non-empty gives true. The list is read a second time, so if it is null on that
                // read the branch gives false, not the default.
                if (params.interstitialWaterfall != null) {
                    params.interstitialWaterfall?.isNotEmpty() ?: false
                } else {
                    IS_MANUAL_EXPIRATION_INTERSTITIAL.defaultEnabled
                }
            }
            IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA -> {
                // Same null, empty and non-empty rule as the interstitial case, using
                // rewardedWaterfall.
                if (params.rewardedWaterfall != null) {
                    params.rewardedWaterfall?.isNotEmpty() ?: false
                } else {
                    IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA.defaultEnabled
                }
            }
            IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST -> {
                // Same rule, using nativeWaterfall.
                if (params.nativeWaterfall != null) {
                    params.nativeWaterfall?.isNotEmpty() ?: false
                } else {
                    IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST.defaultEnabled
                }
            }
            IS_MANUAL_EXPIRATION_REWARDED -> {
                // Same rule, using appOpenWaterfall.
                if (params.appOpenWaterfall != null) {
                    params.appOpenWaterfall?.isNotEmpty() ?: false
                } else {
                    IS_MANUAL_EXPIRATION_REWARDED.defaultEnabled
                }
            }
            IS_MANUAL_EXPIRATION_REWARDED_EXTRA -> {
                // Same rule, using mrecWaterfall.
                if (params.mrecWaterfall != null) {
                    params.mrecWaterfall?.isNotEmpty() ?: false
                } else {
                    IS_MANUAL_EXPIRATION_REWARDED_EXTRA.defaultEnabled
                }
            }
            IS_EVENT_REQUEST_STARTED -> {
                // Decided by a method call on params rather than by a stored field.
                params.isEventRequestStarted()
            }
            IS_INTERSTITIAL_REPORTING_THRESHOLD -> {
                // The result is whatever FAdsNumberUtils.isNotNegativeDouble returns for
                // ecpmFloor.
                FAdsNumberUtils.isNotNegativeDouble(params.ecpmFloor)
            }
            else -> false
        }
    }
}
