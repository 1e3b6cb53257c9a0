/*
 * Feeds JSON ad configs to FAdsConfigUtils.loadAdConfig under Robolectric and checks what ends up
 * in a fresh FAdsParams and what a ConfigFeatureChecker built over it reports. The full config
 * carries ad units, a cascade, delays in seconds, a fail-to-show placement, post-bidders and
 * settings. From it the test expects the completion callback to run, init to be set, seconds to
 * become milliseconds and flags to follow from the keys. A truncated config is expected to report
 * its parse failure through the listener's FAdsEvent and leave the params uninitialized.
 */
package com.lanbezo.applovinmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cascade.FAdsWaterfallModel;
import features.ConfigFeatureChecker;
import features.Feature;
import kotlin.Unit;
import models.FAdsDataModelsPlacementsFailToShow;

/** The lanbezo V3 engine's config load (the first step of its initialize) into FAdsParams and its features. */
@RunWith(RobolectricTestRunner.class)
public class FAdsConfigUtilsTest {
    /**
     * Filled by the listener below with one entry per FAdsEvent call, in call order; states takes
     * the same call's state parameter, so both lists stay index-aligned.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> states = new ArrayList<>();

    /**
     * Only FAdsEvent records anything; every other callback does nothing, so the tests see just
     * event names and their state values.
     */
    private final FAdsApplovinMaxListener listener = new FAdsApplovinMaxListener() {
        @Override public void FAdsOnImpressionRevenue(int adType, String revenue) { }
        @Override public void FAdsStartedFullscreen() { }
        @Override public void FAdsEndedFullscreen() { }
        @Override public void FAdsBannerPosition(View view, int width, int height) { }
        @Override public void FAdsAdjustReporting(double value, String currency, String adUnit, String adType) { }
        @Override public void FAdsEvent(String name, HashMap<String, String> params, int value) {
            events.add(name);
            states.add(params.get("state"));
        }
        @Override public void FAdsEventImmediately(String name, HashMap<String, String> params, int value) { }
        @Override public void FAdsShouldReward() { }
        @Override public void FAdsMaxInitialized() { }
        @Override public void FAdsABTestStateReceived(String state) { }
        @Override public void FAdsABTestStateChanged(String state) { }
        @Override public void FAdsABTestFeatureEngaged(String key, boolean engaged) { }
    };

    /**
     * A Robolectric activity run through its setup lifecycle and passed to the loader as its
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadsAdUnitsCascadesAndSettingsIntoParams() {
        // Everything sits under ads.phone, and delays are given in seconds; the second waterfall
        // has a blank adUnit so that the dropping of empty units can be checked.
        String config = "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"b1\",\"interstitialAdUnit\":\"i1\",\"rewardedAdUnit\":\"r1\",\"interstitialExtraAdUnit\":\"ie1\",\"rewardedExtraAdUnit\":\"re1\","
                + "\"delayInterstitialInterstitial\":2.5,"
                + "\"interstitialCascade\":{\"waterfalls\":[{\"adUnit\":\"i-high\",\"id\":\"h\"},{\"adUnit\":\"\",\"id\":\"x\"}],\"retry\":2},"
                + "\"interstitial\":{\"waterfallsDelays\":[1.5,3],\"settings\":{\"failToShow\":[{\"placement\":\"menu\",\"delay\":4}]},"
                + "\"postBidders\":[{\"name\":\"bidmachine\",\"params\":{\"sellerId\":\"s1\"}}]},"
                + "\"settings\":{\"appStoreUrl\":\"store-url\",\"isAnrDetector\":1,\"isEventRevenuePaidBanner\":1,\"edgeToEdgeSupport\":[\"com.applovin\"],\"cachedEventDays\":0}}}}";
        FAdsParams params = new FAdsParams();
        List<String> loaded = new ArrayList<>();

        // The completion is a Kotlin function type, so the Java lambda must return Unit.INSTANCE;
        // it appends to loaded, which lets the test count how often it ran.
        FAdsConfigUtils.loadAdConfig(activity, params, config, null, "group", listener, () -> {
            loaded.add("done");
            return Unit.INSTANCE;
        });

        assertEquals(List.of("done"), loaded);
        assertTrue(params.isInit());
        assertEquals("i1", params.getAdUnitInterstitial());
        // delayInterstitialInterstitial of 2.5 seconds becomes 2500 milliseconds; likewise the
        // first waterfallsDelays entry, 1.5, becomes 1500.
        assertEquals(2500L, params.getDelayInterstitial());
        assertEquals(1500L, params.getInterstitialRequestDelay()[0]);

        // The checker reads the filled params, so every flag checked below follows from a key in
        // the config.
        ConfigFeatureChecker features = new ConfigFeatureChecker(params);
        assertTrue(features.isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF));
        // The config has no rewarded cascade, so that flag stays off while the interstitial one is
        // on.
        assertFalse(features.isEnabled(Feature.IS_REWARDED_CASCADE_WF));
        // BidMachine named among the interstitial's post-bidders turns its post-bid on.
        assertTrue(features.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL));
        // The extra waterfalls are on for their ad units, which their managers read, as OpenWrap its store URL.
        assertTrue(features.isEnabled(Feature.INTERSTITIAL_EXTRA_WF));
        assertEquals("ie1", params.getAdUnitInterstitialExtra());
        assertTrue(features.isEnabled(Feature.REWARDED_EXTRA_WF));
        assertEquals("re1", params.getAdUnitRewardedExtra());
        assertEquals("store-url", params.getPubmaticAppStoreUrl());
        List<String> cascade = new ArrayList<>();
        for (FAdsWaterfallModel waterfall : params.getInterstitialCascade().getWaterfalls()) {
            cascade.add(waterfall.getId() + ":" + waterfall.getAdUnit());
        }
        // The blank ad unit is dropped and the format's own ad unit runs last.
        assertEquals(List.of("h:i-high", "main:i1"), cascade);
        // The cascade's retry of 2 is carried over unchanged.
        assertEquals(2, params.getInterstitialCascade().getRetry());

        assertTrue(features.isEnabled(Feature.FAIL_TO_SHOW_PLACEMENTS_TIMER_INTERSTITIAL));
        FAdsDataModelsPlacementsFailToShow failToShow =
                (FAdsDataModelsPlacementsFailToShow) params.getInterstitialShowRetryPlacements().get(0);
        // The placement's delay of 4 becomes 4000 milliseconds; the cast is needed because the
        // list's declared element type is wider than this model.
        assertEquals(4000L, failToShow.getDelay());
        assertTrue(features.isEnabled(Feature.IS_ANR_DETECTOR));
        assertTrue(features.isEnabled(Feature.IS_EVENT_REVENUE_PAID_BANNER));
        // No banner floor key is given, so this flag is off, while the settings' values of 1 turn
        // their own flags on.
        assertFalse(features.isEnabled(Feature.IS_BANNER_CASCADE_FLOOR));
        assertTrue(features.isEnabled(Feature.ADS_EDGE_TO_EDGE_SUPPORT));
        // A 0 turns the banner's cached events off; a missing count leaves its request events on.
        assertFalse(features.isEnabled(Feature.BANNER_CACHED_EVENT_SEND));
        assertTrue(features.isEnabled(Feature.BANNER_REQUEST_EVENT_SEND));
    }

    @Test
    public void aBrokenConfigReportsTheParseErrorAndNeverCallsBack() {
        FAdsParams params = new FAdsParams();
        List<String> loaded = new ArrayList<>();

        // The JSON is cut off after its first key, so parsing fails.
        FAdsConfigUtils.loadAdConfig(activity, params, "{\"ads\":", null, "group", listener, () -> {
            loaded.add("done");
            return Unit.INSTANCE;
        });

        // On failure the completion never runs and init stays false.
        assertTrue(loaded.isEmpty());
        assertFalse(params.isInit());
        // Exactly one event is sent, ad_initialized, and its state begins with error_json_parse_
        // followed by whatever the loader appends.
        assertEquals(List.of("ad_initialized"), events);
        assertTrue(states.get(0).startsWith("error_json_parse_"));
        // Nothing was copied into the params, so the interstitial cascade keeps its initial null.
        assertNull(params.getInterstitialCascade());
    }
}
