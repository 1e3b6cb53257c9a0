/*
 * Holds the string constants used as analytics event names and as keys for event data. Most event
 * names follow the pattern ad_<format>_<action>. Interstitial and rewarded ads each also have a
 * parallel "Extra" set of names. Nothing here is computed or stored at run time; callers compare
 * or send these literals, so changing a value changes what is emitted and what any matching code
 * expects.
 */
package ads

import androidx.annotation.VisibleForTesting

/**
 * Many constants may have no reader within this module, and many are marked for testing, so the
 * unused and visibility warnings are silenced for the whole object.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
object AdEventKeys {

    /**
     * A reason value, not a key: it is the text that stands for "no reason".
     */
    const val REASON_NONE = "none"

    /**
     * VisibleForTesting with PACKAGE_PRIVATE keeps the constant public for tests; lint flags its
     * use from non-test code outside this package. The compiler does not enforce this.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val TYPE                      = "type"
    /**
     * Constants without the annotation, such as this one, are ordinary public API with no lint
     * restriction.
     */
    const val IDENTITY                  = "identity"
    const val REASON_CODE               = "reasonCode"
    const val REASON_DESCRIPTION        = "reasonDescription"
    const val NOT_READY_ADAPTER         = "notReadyAdapter"
    /**
     * Ends with an underscore, so any text appended to it stays separated from the prefix.
     */
    const val TIME_PREFIX               = "time_"
    /**
     * Same underscore rule as TIME_PREFIX.
     */
    const val IMMEDIATELY_PREFIX        = "immediately_"
    const val BLOCK_BANNER_TOUCH_RECTS  = "block_banner_touch_rects"
    const val APP_EXIT_REASON_DATA      = "appExitReasonData"

    /**
     * Plain keys for an event name and for error text; AdParamKeys.ERROR holds the same "error"
     * string, so both write to one entry if used in the same map.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val EVENT                             = "event"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val ERROR                             = "error"
    /**
     * A readable message rather than a key; it contains spaces, unlike the keys around it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val REVENUE_PARSE_ERROR               = "error parsing revenue value"
    /**
     * Test names use CamelCase, unlike the snake_case event names.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val TEST_FAIL_TO_PLAY                 = "TestFailToPlay"
    /**
     * Has no VisibleForTesting mark, unlike TEST_FAIL_TO_PLAY, so lint lets code outside the
     * package use it.
     */
    const val TEST_FAIL_TO_SHOW                 = "TestFailToShow"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_ASSERT                         = "ad_assert"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val APP_ASSERT                        = "app_assert"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val ADS_ERROR                         = "ads_error"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_SDK_DATA                       = "ad_sdk_data"
    /**
     * The only event name in this object without the ad_<format>_<action> shape and without the
     * testing mark.
     */
    const val AD_INITIALIZED                    = "ad_initialized"
    /**
     * Banner events have no "Extra" variants, unlike interstitial and rewarded.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_BANNER_REQUEST                 = "ad_banner_request"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_BANNER_CACHED                  = "ad_banner_cached"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_BANNER_IMPRESSION              = "ad_banner_impression"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_BANNER_CLICK                   = "ad_banner_click"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_BANNER_FAILED                  = "ad_banner_failed"
    /**
     * Each interstitial action below comes as a pair of constants, the plain name and the "Extra"
     * name, and a change to one usually needs the same change to the other.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_REQUEST           = "ad_interstitial_request"
    /**
     * The "Extra" segment is camelCase inside a snake_case name. As a result a prefix check for
     * "ad_interstitial" matches both "ad_interstitial_request" and "ad_interstitialExtra_request";
     * a check for "ad_interstitial_" matches only the first.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_REQUEST     = "ad_interstitialExtra_request"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_CACHED            = "ad_interstitial_cached"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_CACHED      = "ad_interstitialExtra_cached"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_IMPRESSION        = "ad_interstitial_impression"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_IMPRESSION  = "ad_interstitialExtra_impression"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_CLICK             = "ad_interstitial_click"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_CLICK       = "ad_interstitialExtra_click"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_CLOSE             = "ad_interstitial_close"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_CLOSE       = "ad_interstitialExtra_close"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_SHOW              = "ad_interstitial_show"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_SHOW        = "ad_interstitialExtra_show"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_FAILED            = "ad_interstitial_failed"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_FAILED      = "ad_interstitialExtra_failed"
    /**
     * failtoplay and failtoshow are separate events with separate names and must not be merged
     * when matching.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_FAILTOPLAY        = "ad_interstitial_failtoplay"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_FAILTOPLAY  = "ad_interstitialExtra_failtoplay"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_FAILTOSHOW        = "ad_interstitial_failtoshow"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_FAILTOSHOW  = "ad_interstitialExtra_failtoshow"
    /**
     * Two words after the format here, adunit and changed, so code that splits on "_" gets more
     * parts than for the one-word actions.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_ADUNIT_CHANGED        = "ad_interstitial_adunit_changed"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_INTERSTITIAL_EXTRA_ADUNIT_CHANGED  = "ad_interstitialExtra_adunit_changed"
    /**
     * The rewarded set repeats the interstitial actions and adds shouldreward and its fallback,
     * which exist for rewarded only.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_REQUEST               = "ad_rewarded_request"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_REQUEST         = "ad_rewardedExtra_request"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_CACHED                = "ad_rewarded_cached"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_CACHED          = "ad_rewardedExtra_cached"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_IMPRESSION            = "ad_rewarded_impression"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_IMPRESSION      = "ad_rewardedExtra_impression"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_CLICK                 = "ad_rewarded_click"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_CLICK           = "ad_rewardedExtra_click"
    /**
     * Only rewarded has this action; there is no interstitial counterpart.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_SHOULDREWARD          = "ad_rewarded_shouldreward"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_SHOULDREWARD    = "ad_rewardedExtra_shouldreward"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_SHOW                  = "ad_rewarded_show"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_SHOW            = "ad_rewardedExtra_show"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_CLOSE                 = "ad_rewarded_close"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_CLOSE           = "ad_rewardedExtra_close"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_FAILED                = "ad_rewarded_failed"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_FAILED          = "ad_rewardedExtra_failed"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_FAILTOPLAY            = "ad_rewarded_failtoplay"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_FAILTOPLAY      = "ad_rewardedExtra_failtoplay"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_FAILTOSHOW            = "ad_rewarded_failtoshow"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_FAILTOSHOW      = "ad_rewardedExtra_failtoshow"
    /**
     * Extends AD_REWARDED_SHOULDREWARD with "_fallback", so a prefix match on the shouldreward
     * name also matches this one.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_SHOULDREWARD_FALLBACK         = "ad_rewarded_shouldreward_fallback"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_SHOULDREWARD_FALLBACK   = "ad_rewardedExtra_shouldreward_fallback"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_ADUNIT_CHANGED            = "ad_rewarded_adunit_changed"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val AD_REWARDED_EXTRA_ADUNIT_CHANGED      = "ad_rewardedExtra_adunit_changed"

    /**
     * Format names that match the middle part of the event names. For example, "ad_" + REWARDED +
     * "_show" equals AD_REWARDED_SHOW, and "ad_" + INTERSTITIAL + "_click" equals
     * AD_INTERSTITIAL_CLICK.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val REWARDED                  = "rewarded"
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    const val INTERSTITIAL              = "interstitial"
}
