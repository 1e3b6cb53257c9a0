package features

import com.lanbezo.applovinmax.AdsParams
import com.lanbezo.applovinmax.isNotBlank
import com.lanbezo.applovinmax.isValidThreshold
import features.AdFeature.*

/**
 * Resolves whether a feature is enabled from the ads configuration.
 * Features without a mapping are reported as disabled.
 */
class ConfigFeatureChecker(val fAdsParams: AdsParams): FeatureChecker {

    // Locks on this checker instance, so concurrent isEnabled calls are serialized. The touch-size
    // helpers below do not take the lock when called directly.
    @Synchronized
    override fun isEnabled(feature: Feature): Boolean {
        when (feature) {
            SHOULD_INVOKE_REWARD_FALLBACK -> return fAdsParams.appConfig
            MEDIATION_SEQUENTIAL_CACHING_BANNER -> return fAdsParams.rewardedFailed
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL -> return fAdsParams.bannerIsReady
            MEDIATION_SEQUENTIAL_CACHING_REWARDED -> return fAdsParams.mediationReady
            MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> return fAdsParams.adLoadStarted
            MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> return fAdsParams.autoReload
            // Comparing with true turns a null listeners object into false.
            MEDIATION_POST_BID_BANNER -> return fAdsParams.bannerListeners?.isDalvaVelBannerEnabled == true
            MEDIATION_POST_BID_INTERSTITIAL -> return fAdsParams.bannerListeners?.isDalvaVelInterstitialEnabled == true
            MEDIATION_POST_BID_REWARDED -> return fAdsParams.bannerListeners?.isDalvaVelRewardedEnabled == true
            SEGMENTATION_BY_ADUNIT_BANNER -> return fAdsParams.rewardedIsShowing
            SEGMENTATION_BY_ADUNIT_INTERSTITIAL -> return fAdsParams.currentAdUnit
            SEGMENTATION_BY_ADUNIT_REWARDED -> return fAdsParams.bannerFailed
            // The comparison is strict, so 0 and negative values both disable the delay.
            DELAY_START_AFTER_INITIALIZATION_BANNER -> return fAdsParams.mediationKey > 0L
            DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL -> return fAdsParams.networkNames > 0L
            DELAY_START_AFTER_INITIALIZATION_REWARDED -> return fAdsParams.ready > 0L
            INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> return fAdsParams.verboseLogging
            INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> return fAdsParams.consentGiven
            REWARDED_TEST_OPTION_FAIL_TO_PLAY -> return fAdsParams.tcfEnabled
            REWARDED_TEST_OPTION_FAIL_TO_SHOW -> return fAdsParams.bannerAdUnit
            INTERSTITIAL_EXTRA_WF -> return fAdsParams.bannerSize.isNotBlank()
            INTERSTITIAL_EXTRA_WF_IS_LAUNCH_ON_START -> return fAdsParams.bannerLoadInProgress
            REWARDED_EXTRA_WF -> return fAdsParams.bannerLongWaterfall.isNotBlank()
            REWARDED_EXTRA_WF_IS_LAUNCH_ON_START -> return fAdsParams.requestTimeout
            INTERSTITIAL_FAST_WF -> return fAdsParams.interstitialLongWaterfall.isNotBlank()
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST -> return fAdsParams.bannerAdUnitInfo
            MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA -> return fAdsParams.rewardedAdUnit
            MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA -> return fAdsParams.adSettingsInfo
            CHECK_CONNECTION_BEFORE_WF_START -> return fAdsParams.rewardedEnabled
            IS_IMMEDIATELY_EVENTS -> return fAdsParams.retryCount
            MAPPING_NETWORKS -> return fAdsParams.eventTracker
            BLOCK_BANNER_TOUCH_RIGHT_SIZE -> return hasRightTouchSize()
            BLOCK_BANNER_TOUCH_LEFT_SIZE -> return hasLeftTouchSize()
            BLOCK_BANNER_TOUCH_TOP_SIZE -> return hasTopTouchSize()
            BLOCK_BANNER_TOUCH_BOTTOM_SIZE -> return hasBottomTouchSize()
            BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS -> return fAdsParams.lastRequestTime
            // Enabled when at least one side has a positive touch size. It is false only when all
            // four sides are zero or below.
            BLOCK_BANNER_TOUCH_SIZE ->
                return hasRightTouchSize() || hasLeftTouchSize() || hasTopTouchSize() || hasBottomTouchSize()
            BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK -> return fAdsParams.loadInProgress
            BLOCK_BANNER_TOUCH_BY_ZONE -> return fAdsParams.hardwareAcceleration?.isNotEmpty() == true
            // Needs the banner price config to be present. A null config gives false here, not
            // true.
            BANNER_SINGLE_VIEW_AUTO_REFRESH -> return fAdsParams.bannerPrice?.isOn == false
            // Single-view and two-view timer refresh both need isOn true. isDoubleViews picks
            // exactly one of them, and a null config disables both.
            BANNER_SINGLE_VIEW_TIMER_REFRESH -> return fAdsParams.bannerPrice?.isDoubleViews == false
                    && fAdsParams.bannerPrice?.isOn == true
            BANNER_TWO_VIEWS_TIMER_REFRESH -> return fAdsParams.bannerPrice?.isDoubleViews == true
                    && fAdsParams.bannerPrice?.isOn == true
            BANNER_IS_DISABLED_AUTO_RETRIES -> return fAdsParams.rewardedShowing
            IS_CLICK_RESUME_TIME_HANDLER -> return fAdsParams.rewardedReady
            BANNER_EXTRA_WF -> return fAdsParams.bannerExtraWaterfall?.isNotEmpty() == true
            IS_EVENT_REVENUE_PAID_BANNER -> return fAdsParams.bannerPaused
            IS_EVENT_REVENUE_PAID_INTERSTITIAL -> return fAdsParams.interstitialPaused
            IS_EVENT_REVENUE_PAID_REWARDED -> return fAdsParams.autoRefresh
            IS_EVENT_BANNER_EXPANDED -> return fAdsParams.timeoutStart
            // A missing value falls back to the feature's own default. A present but empty value
            // gives false, not the default.
            IS_MANUAL_EXPIRATION_INTERSTITIAL -> return fAdsParams.interstitialManualExpiration?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_INTERSTITIAL.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA -> return fAdsParams.interstitialExtraManualExpiration?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_INTERSTITIAL_EXTRA.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST -> return fAdsParams.rewardedLongWaterfall?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_INTERSTITIAL_FAST.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_REWARDED -> return fAdsParams.rewardedManualExpiration?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_REWARDED.isEnabledByDefault()
            IS_MANUAL_EXPIRATION_REWARDED_EXTRA -> return fAdsParams.interstitialLongRequest?.isNotEmpty() ?: IS_MANUAL_EXPIRATION_REWARDED_EXTRA.isEnabledByDefault()
            IS_EVENT_REQUEST_STARTED -> return fAdsParams.adsReady
            IS_INTERSTITIAL_REPORTING_THRESHOLD -> return fAdsParams.nativeAds.isValidThreshold()
            IS_IMMEDIATELY_ADJUST_EVENTS -> return fAdsParams.adRequestPending
            IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_FAST_WF -> return fAdsParams.rewardedEvents
            IS_SKIP_DIRECT_SOLD_REVENUE_INTERSTITIAL_WF -> return fAdsParams.bannerConfig
            IS_SKIP_DIRECT_SOLD_REVENUE_REWARDED_WF -> return fAdsParams.adList
            IS_EVENT_EXPIRED_AD -> return fAdsParams.timeoutEnd
            IS_EXPIRED_CHANGE_SHOW_EVENT -> return fAdsParams.sdkInitialized
            IS_INTERSTITIAL_FLOOR_OPTIMIZATION -> {
                val interstitialCascade = fAdsParams.rewardedBids
                // All three ad unit ids must be non-blank. One blank id, or a null cascade,
                // disables the feature.
                return (interstitialCascade != null
                        && interstitialCascade.adUnitHigh.isNotBlank()
                        && interstitialCascade.adUnitMedium.isNotBlank()
                        && interstitialCascade.adUnitMain.isNotBlank())
            }
            IS_CLICK_TREATMENT_FOR_BANNER -> return fAdsParams.interstitialPrice?.isOn == true
            IS_SHOW_INTER_REWARDED_ON_FAIL -> return fAdsParams.lastLoadTime
            IS_AUTO_SHOW_INTER_ON_FAIL -> return fAdsParams.interstitialLoaded
            IS_AUTO_SHOW_REWARDED_ON_FAIL -> return fAdsParams.bannerReady
            IS_AUTO_SHOW_INTER_REWARDED_NEEDED -> return fAdsParams.rewardedLoaded
            // Both null and empty give false. Only a non-empty value enables the timer.
            FAIL_TO_SHOW_PLACEMENTS_TIMER_INTERSTITIAL -> return !fAdsParams.headerBidding.isNullOrEmpty()
            FAIL_TO_SHOW_PLACEMENTS_TIMER_REWARDED -> return !fAdsParams.waterfallLoaded.isNullOrEmpty()
            IS_BANNER_DYN_SHOW_TIME -> return fAdsParams.bannerBids?.isOn == true
            IS_ANR_DETECTOR -> return fAdsParams.bannerEnabled
            IS_ANR_DETECTOR_WATCHER_DISABLE -> return fAdsParams.interstitialEnabled
            // Needs a non-null config with at least one waterfall. An empty list counts the same
            // as missing.
            IS_BANNER_CASCADE_FLOOR -> return fAdsParams.rewardedClicked?.waterfalls?.isNotEmpty() == true
            IS_EVENT_ADLOAD_FAILURE_INFO -> return fAdsParams.interstitialShowing
            IS_REWARDED_CASCADE_WF -> return fAdsParams.interstitialBid?.waterfalls?.isNotEmpty() == true
            IS_INTERSTITIAL_SEGMENTATION_BY_ECMP -> return fAdsParams.bannerBid?.adUnits?.isNotEmpty() == true
            IS_INTERSTITIAL_CASCADE_WF -> return fAdsParams.rewardedPrice?.waterfalls?.isNotEmpty() == true
            ADS_EDGE_TO_EDGE_SUPPORT -> return !fAdsParams.sessionKey.isNullOrEmpty()
            IS_BANNER_VIEW_CLICK_HANDLER -> return fAdsParams.interstitialReady
            // A missing value counts as enabled. Otherwise only a positive count enables it: null
            // gives true, 0 gives false, 3 gives true.
            BANNER_CACHED_EVENT_SEND -> return fAdsParams.init?.let { it > 0 } ?: true
            BANNER_REQUEST_EVENT_SEND -> return fAdsParams.ccpaApply?.let { it > 0 } ?: true
            AD_CONTENT_TARGET_URL -> return fAdsParams.adUnitInterstitial

            // Same condition as two-view timer refresh, plus the rotation must report active ad
            // units. A null rotation gives false.
            BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION -> return fAdsParams.bannerPrice?.isDoubleViews == true
                    && fAdsParams.bannerPrice?.isOn == true
                    && fAdsParams.bannerPrice?.bannerAdUnitRotation?.hasActiveAdUnits() == true

            BANNER_IMPRESSION_EVENT_SKIP -> return fAdsParams.bannerNetworks
            BANNER_IGNORE_CLIENT_WIDTH -> return fAdsParams.adLoadFinished
        }
        // Reached only for features with no branch above. Any feature not mapped here therefore
        // reports disabled.
        return false
    }

    // Each side counts only when strictly positive, so 0 disables that side.
    fun hasRightTouchSize() = fAdsParams.rewardedTimes > 0
    fun hasLeftTouchSize() = fAdsParams.interstitialTimes > 0
    fun hasTopTouchSize() = fAdsParams.networkParams > 0
    fun hasBottomTouchSize() = fAdsParams.bannerTimes > 0
}
