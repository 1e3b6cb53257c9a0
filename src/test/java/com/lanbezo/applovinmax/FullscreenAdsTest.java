/*
 * Drives the full-screen ad classes through load, show and close inside Robolectric, with
 * HappyColorActivity as host, and checks the listener calls they make. Each test builds one ad
 * object from a shared FAdsParams, no-op collaborators and a proxied listener. The listener logs
 * every callback into calls and the last parameter map of each event into sent. idleUntil advances
 * the main looper and drives any full-screen activity the ad starts, so the assertions are made on
 * the order and content of recorded events. start fills the default interstitial and rewarded
 * units, and a test may change the params before or after the ad is built to steer which units
 * load.
 */
package com.lanbezo.applovinmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.mediation.MaxAd;
import com.almedex.applovinmax.interstitital.models.FAdsInterstitialFloorOptimizationModel;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.unity3d.player.HappyColorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cascade.FAdsRewardedCascadeModel;
import cascade.FAdsWaterfallModel;
import com.almedex.applovinmax.networks.bidmachine.DalvaVelConfig;
import events.AdLoadFailureInfo;
import features.ConfigFeatureChecker;
import features.Feature;
import features.FeatureChecker;
import models.AdUnitSegmentByECPMModel;
import models.FAdsInterstitialECPMSegmentationModel;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsBackgroundTimeTracking;
import usecase.FAdsFlagsParams;
import usecase.SegmentationByAdUnitUseCase;

/** The lanbezo V3 engine's full-screen ads as FAdsManager makes them: default interstitial and rewarded, the interstitial cascade, floor optimization, eCPM segmentation, extra waterfall and BidMachine post-bid. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdsTest {
    private ActivityController<HappyColorActivity> controller;
    private HappyColorActivity activity;
    /**
     * The full-screen ad activity that idleUntil is driving, or null when none is open.
     */
    private ActivityController<AppLovinFullscreenActivity> adScreen;
    /**
     * Holds each listener call as its method name, or for FAdsEvent as "FAdsEvent name adUnit";
     * tests match these exact strings and compare their indexes to check order.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps the last parameter map seen per event name, copied when recorded; a repeated event
     * replaces the earlier entry.
     */
    private final Map<String, HashMap<?, ?>> sent = new ConcurrentHashMap<>();
    /**
     * Shared by every ad a test builds; tests change it before or after construction to choose the
     * units that load.
     */
    private final FAdsParams params = new FAdsParams();
    private FAdsApplovinMaxListener listener;
    /**
     * Wraps the params object itself, so flags follow changes a test makes to params later, as the
     * cascade test's check of IS_INTERSTITIAL_CASCADE_WF shows.
     */
    private ConfigFeatureChecker features;

    @Before
    public void start() throws Exception {
        // Called before the host activity is built.
        start.Start.startProviders();
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
        params.setAdUnitInterstitial("unit-inter");
        params.setAdUnitRewarded("unit-rewarded");
        features = new ConfigFeatureChecker(params);
        // A dynamic proxy handles every listener method in one handler and returns null for each
        // call. Concatenating a null adUnit yields "null" and an empty one leaves a trailing
        // space, which is why some expected strings end in "null" or in a space.
        listener = (FAdsApplovinMaxListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FAdsApplovinMaxListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (method.getName().equals("FAdsEvent") ? " " + args[0] + " " + ((HashMap<?, ?>) args[1]).get("adUnit") : ""));
                    if (method.getName().equals("FAdsEvent")) sent.put((String) args[0], new HashMap<>((HashMap<?, ?>) args[1]));
                    return null;
                });
    }

    @After
    public void stop() {
        // One test sets this property to lower the reported revenue; clearing it returns later
        // tests to the default.
        System.clearProperty("applovin.revenue");
        controller.pause().stop().destroy();
    }

    /**
     * Builds a default interstitial over the shared params with no-op collaborators; each call
     * makes a new FailToShowTimer over the shared features and params.
     */
    private InterstitialAdApiImpl interstitial() {
        return new InterstitialAdApiImpl(activity, params, listener, null, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new Segmentation(), new Tracking(), new ParamsProvider(), revenue -> { }, new AdLoadFailureInfo(listener, features));
    }

    @Test
    public void loadsAndShowsTheDefaultInterstitial() {
        InterstitialAdApiImpl ad = interstitial();
        // Auto-reload is switched on before the wait, which relies on the ad loading without an
        // explicit load call.
        ad.setAutoReload(true);
        idleUntil(ad::isLoaded);
        ad.setAdUnitId("level_end");
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-inter"));
        List<String> flow = List.of("FAdsEvent ad_interstitial_request unit-inter", "FAdsEvent ad_interstitial_cached unit-inter",
                "FAdsEvent ad_interstitial_show unit-inter", "FAdsStartedFullscreen", "FAdsEvent ad_interstitial_impression unit-inter",
                "FAdsEvent ad_interstitial_close unit-inter");
        // Only the listed calls are kept, and duplicates collapse to their first occurrence, so
        // extra events are tolerated but these six must first appear in this order.
        assertEquals(flow, calls.stream().filter(flow::contains).distinct().collect(java.util.stream.Collectors.toList()));
        // The unit id set just before the show is what getPlacement reports.
        assertEquals("level_end", ad.getPlacement());
    }

    @Test
    public void newParamsBringTheirInterstitialUnitToTheNextLoad() {
        InterstitialAdApiImpl ad = interstitial();
        ad.setAutoReload(true);
        idleUntil(ad::isLoaded);
        FAdsParams updated = new FAdsParams();
        updated.setAdUnitInterstitial("unit-new");
        // The wait below passes only once a load after the show caches on unit-new, the unit of
        // the replaced params.
        ad.setParams(updated);
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_cached unit-new"));
    }

    private RewardedAdApiImpl rewarded() {
        return new RewardedAdApiImpl(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, features, new Segmentation(), new FailToShowTimer(activity, features, params),
                new Tracking(), new ParamsProvider(), new AdLoadFailureInfo(listener, features));
    }

    @Test
    public void loadsShowsAndRewardsTheDefaultRewarded() {
        RewardedAdApiImpl ad = rewarded();
        ad.setActive(true);
        // The show is requested before the ad is ready; the close awaited below arrives without
        // another show call.
        ad.showWithTestOptions();
        idleUntil(ad::isAdReady);
        ad.setPlacementAndTag("bonus", "tag");
        idleUntil(() -> calls.contains("FAdsEvent ad_rewarded_close unit-rewarded"));
        assertTrue(calls.contains("FAdsShouldReward"));
        assertTrue(calls.contains("FAdsEvent ad_rewarded_impression unit-rewarded"));
    }

    @Test
    public void aSecondFailToShowOfTheSameRewardedGrantsNoSecondFallbackReward() {
        // With fallback rewards on, a failed show grants a reward; a second failed show of the
        // same ad must not add another.
        params.setShouldRewardFallback(true);
        RewardedAdApiImpl ad = rewarded();
        ad.setActive(true);
        ad.showWithTestOptions();
        idleUntil(ad::isAdReady);
        ad.showAfterFail();
        ad.showAfterFail();
        assertEquals(1, Collections.frequency(calls, "FAdsShouldReward"));
    }

    @Test
    public void theCascadeMovesToTheNextWaterfallWhenOneFailsToLoad() {
        // The first waterfall's unit is empty, which the stand-in fails.
        params.setAdUnitInterstitial("");
        // Two waterfalls with a retry of 1; the first one's unit is empty, like the main one.
        params.setInterstitialCascade(new FAdsRewardedCascadeModel(
                List.of(new FAdsWaterfallModel("", "first"), new FAdsWaterfallModel("unit-second", "second")), 1));
        assertTrue(features.isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF));
        InterstitialCascade cascade = new InterstitialCascade(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new Segmentation(), new Tracking(), new ParamsProvider(), revenue -> { }, new AdLoadFailureInfo(listener, features));
        idleUntil(cascade::isLoaded);
        // indexOf gives -1 when the call is absent, so the >= 0 check makes sure the failure was
        // logged at all before positions are compared.
        int failed = calls.indexOf("FAdsEvent ad_interstitial_failed ");
        assertTrue(failed >= 0 && failed < calls.indexOf("FAdsEvent ad_interstitial_request unit-second"));
        assertTrue(calls.contains("FAdsEvent ad_interstitial_cached unit-second"));
    }

    @Test
    public void newParamsWithoutTheCurrentWaterfallsUnitMoveTheCascadeToOneThatIsLeft() {
        params.setInterstitialCascade(new FAdsRewardedCascadeModel(
                List.of(new FAdsWaterfallModel("unit-first", "first"), new FAdsWaterfallModel("unit-second", "second")), 1));
        InterstitialCascade cascade = new InterstitialCascade(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new Segmentation(), new Tracking(), new ParamsProvider(), revenue -> { }, new AdLoadFailureInfo(listener, features));
        idleUntil(cascade::isLoaded);
        FAdsParams updated = new FAdsParams();
        updated.setAdUnitInterstitial("unit-inter");
        // The new cascade keeps only the second waterfall; the first one's unit is gone, so the
        // cascade must move on and cache on unit-second.
        updated.setInterstitialCascade(new FAdsRewardedCascadeModel(List.of(new FAdsWaterfallModel("unit-second", "second")), 1));
        cascade.setParams(updated);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_cached unit-second"));
    }

    @Test
    public void theRewardedFallsBackToTheExtraWaterfallWhenTheMainOneFails() {
        // The main unit is empty, which the stand-in fails; its failure starts the extra waterfall.
        params.setAdUnitRewarded("");
        params.setAdUnitRewardedExtra("unit-extra");
        FAdsRewardedExtra ad = new FAdsRewardedExtra(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, features, new Segmentation(), new FailToShowTimer(activity, features, params),
                new Tracking(), new ParamsProvider(), new AdLoadFailureInfo(listener, features));
        ad.setActive(true);
        ad.showWithTestOptions();
        idleUntil(ad::isAdReady);
        ad.setPlacementAndTag("bonus", "tag");
        idleUntil(() -> calls.contains("FAdsEvent ad_rewarded_close unit-extra"));
        assertTrue(calls.contains("FAdsEvent ad_rewarded_failed "));
        assertTrue(calls.contains("FAdsShouldReward"));
    }

    @Test
    public void aRewardedCascadeWhoseParamsDropTheCurrentWaterfallLoadsTheOneLeft() {
        params.setRewardedCascade(new FAdsRewardedCascadeModel(
                List.of(new FAdsWaterfallModel("unit-first", "first"), new FAdsWaterfallModel("unit-second", "second")), 1));
        FAdsRewardedCascade ad = new FAdsRewardedCascade(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, features, new Segmentation(), new FailToShowTimer(activity, features, params),
                new Tracking(), new ParamsProvider(), new AdLoadFailureInfo(listener, features));
        idleUntil(() -> calls.contains("FAdsEvent ad_rewarded_cached unit-first"));
        // The same params instance is changed in place and passed back, so the ad has to notice
        // that the waterfall list changed even though the params object did not.
        params.setRewardedCascade(new FAdsRewardedCascadeModel(List.of(new FAdsWaterfallModel("unit-second", "second")), 1));
        ad.setParams(params);
        idleUntil(() -> calls.contains("FAdsEvent ad_rewarded_cached unit-second"));
    }

    @Test
    public void withTheCascadeFlagOnTheRewardedTakesTheNewParamsUnitOnReload() {
        // The extra rewarded's base waterfall is built with no ad unit of its own.
        params.setRewardedCascade(new FAdsRewardedCascadeModel(List.of(new FAdsWaterfallModel("unit-first", "first")), 1));
        params.setAdUnitRewardedExtra("unit-extra");
        FAdsRewardedExtra ad = new FAdsRewardedExtra(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, features, new Segmentation(), new FailToShowTimer(activity, features, params),
                new Tracking(), new ParamsProvider(), new AdLoadFailureInfo(listener, features));
        // The new params replace the originals before activation, and the cache awaited below must
        // be on their rewarded unit rather than on unit-first or unit-extra.
        FAdsParams updated = new FAdsParams();
        updated.setAdUnitRewarded("unit-new");
        ad.setParams(updated);
        ad.setActive(true);
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_rewarded_cached unit-new"));
    }

    /**
     * Takes the checker as a parameter so that a test can force flags that params alone would not
     * enable; the timer and the failure info use the same checker.
     */
    private InterstitialFloorOptimizer floorOptimizer(FeatureChecker checker) {
        return new InterstitialFloorOptimizer(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, checker, params), checker,
                new Segmentation(), new Tracking(), new ParamsProvider(), revenue -> { }, new AdLoadFailureInfo(listener, checker),
                new InterstitialEcpmSegmentation(activity, params));
    }

    /** Segments of floor 1.0, 2.0 and 3.0 (the last on the given unit); eCPM over the last window shows, coefficients 1.0 then 0.6. */
    private void segments(int window, String topUnit) {
        params.setInterstitialEcpmSegmentation(new FAdsInterstitialECPMSegmentationModel(window, 1.0, List.of(1.0, 0.6), 2, 1.5,
                new CopyOnWriteArrayList<>(List.of(new AdUnitSegmentByECPMModel("u1", 1.0),
                        new AdUnitSegmentByECPMModel("u2", 2.0), new AdUnitSegmentByECPMModel(topUnit, 3.0)))));
    }

    private FAdsInterstitialFacade segmented() {
        InterstitialEcpmSegmentation storage = new InterstitialEcpmSegmentation(activity, params);
        for (int i = 0; i < 3; i++) {
            storage.addRevenue(0.004, "unit-inter");
        }
        // A new session reads eCPM 4.0 from the stored revenues, so its unit is the one of floor 3.0.
        FAdsInterstitialFacade ad = new FAdsInterstitialFacade(activity, params, listener, null, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new Segmentation(), new Tracking(), new ParamsProvider(), revenue -> { }, new AdLoadFailureInfo(listener, features),
                new InterstitialEcpmSegmentation(activity, params));
        ad.setAutoReload(true);
        return ad;
    }

    @Test
    public void theFloorOptimizerLoadsAndShowsOnTheHighWaterfallAndStoresItsRevenueForTheSegmentation() {
        // The high, medium and main units with 3 allowed rounds; here the high unit loads, so
        // neither lower unit may ever be requested.
        params.setFAdsInterstitialFloorOptimizationModel(new FAdsInterstitialFloorOptimizationModel("unit-high", "unit-medium", "unit-main", 3));
        // A window of 1 makes the stored eCPM reflect only the latest show.
        segments(1, "u3");
        InterstitialFloorOptimizer ad = floorOptimizer(features);
        idleUntil(ad::isLoaded);
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-high"));
        assertFalse(calls.contains("FAdsEvent ad_interstitial_request unit-medium") || calls.contains("FAdsEvent ad_interstitial_request unit-main"));
        // The stand-in pays 0.01 an impression: eCPM 10 over the last show.
        assertEquals(10.0, new InterstitialEcpmSegmentation(activity, params).computeEcpm(), 1e-9);
    }

    @Test
    public void theFloorOptimizerStepsDownOnLoadFailuresAndKeepsOnlyMainOnceItsRetriesAreUsed() {
        // All three units are blank (told apart by length), so every load fails; the flag is on as a config
        // with them would have it, and two rounds are allowed.
        params.setFAdsInterstitialFloorOptimizationModel(new FAdsInterstitialFloorOptimizationModel(" ", "  ", "   ", 2));
        // The lambda forces the floor optimization flag on and passes every other flag to the
        // config checker.
        floorOptimizer(f -> f == Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION || features.isEnabled(f));
        // Seven failures: high, medium and main in each of the two rounds, then main alone.
        idleUntil(() -> calls.stream().filter(c -> c.startsWith("FAdsEvent ad_interstitial_failed")).count() == 7);
        // The fixed prefix is cut off, leaving one, two or three spaces, which name the high,
        // medium and main units in that order.
        assertEquals(List.of(" ", "  ", "   ", " ", "  ", "   ", "   "), calls.stream().filter(c -> c.startsWith("FAdsEvent ad_interstitial_failed"))
                .map(c -> c.substring("FAdsEvent ad_interstitial_failed ".length())).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void theEcpmSegmentedInterstitialLoadsAndShowsItsSegmentsUnit() {
        // A window of 3 covers the three revenues of 0.004 stored by segmented: their average of
        // 0.004 times 1000 gives an eCPM of 4.0.
        segments(3, "u3");
        FAdsInterstitialFacade ad = segmented();
        idleUntil(ad::isLoaded);
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close u3"));
        // The segment event carries no adUnit parameter, hence the null.
        assertTrue(calls.contains("FAdsEvent ad_segment_adunit_changed null"));
        // The default unit is never requested once a segment unit is chosen.
        assertFalse(calls.contains("FAdsEvent ad_interstitial_request unit-inter"));
    }

    @Test
    public void theEcpmSegmentedInterstitialMovesToTheNextSegmentAfterNoFills() {
        // The floor-3.0 unit is blank, which the stand-in fails; after two no-fills the 0.6 coefficient picks floor 2.0.
        segments(3, " ");
        FAdsInterstitialFacade ad = segmented();
        idleUntil(ad::isLoaded);
        // Two spaces follow the event name: the separator plus the single-space unit of the top
        // segment.
        assertEquals(2, Collections.frequency(calls, "FAdsEvent ad_interstitial_failed  "));
        assertTrue(calls.contains("FAdsEvent ad_interstitial_cached u2"));
        // One segment event for the start on the blank unit, one for the move.
        assertEquals(2, Collections.frequency(calls, "FAdsEvent ad_segment_adunit_changed null"));
    }

    /**
     * Builds the interstitial with an extra waterfall, using a ThreadDispatcher that holds the
     * activity through a weak reference.
     */
    private InterstitialWithExtraWaterfall extraWaterfall() {
        InterstitialWithExtraWaterfall ad = new InterstitialWithExtraWaterfall(activity, params, listener, null, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new ThreadDispatcher(new WeakReference<>(activity)), new Segmentation(), new Tracking(), new ParamsProvider(),
                revenue -> { }, new AdLoadFailureInfo(listener, features));
        ad.setAutoReload(true);
        return ad;
    }

    /**
     * Turns retry on before every show made through this helper.
     */
    private void show(FAdsInterstitial ad) {
        ad.setRetryEnabled(true);
        ad.showWithTestOptions();
    }

    @Test
    public void theExtraWaterfallLoadsBesideTheMainOneAndTheRicherReadyAdIsShown() {
        params.setAdUnitInterstitialExtra("unit-extra");
        // Launch-on-start makes the extra waterfall load together with the main one.
        params.setUPIsLaunchOnStartInterstitialExtraWF(true);
        InterstitialWithExtraWaterfall ad = extraWaterfall();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_cached unit-inter") && calls.contains("FAdsEvent ad_interstitialExtra_cached unit-extra"));
        // Equal revenues: the main waterfall shows.
        show(ad);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-inter"));
        assertTrue(!calls.contains("FAdsEvent ad_interstitialExtra_show unit-extra"));
        // Main reloads at a lower revenue, so the extra one shows next.
        System.setProperty("applovin.revenue", "0.001");
        // The second cached event on unit-inter is the main waterfall's reload at the lower
        // revenue.
        idleUntil(() -> Collections.frequency(calls, "FAdsEvent ad_interstitial_cached unit-inter") == 2);
        show(ad);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitialExtra_close unit-extra"));
        assertTrue(calls.contains("FAdsEvent ad_interstitialExtra_impression unit-extra"));
    }

    @Test
    public void aFailedMainWaterfallStartsTheExtraOneAndAShowWithNeitherReadyIsAnAssert() {
        params.setAdUnitInterstitial("");
        params.setAdUnitInterstitialExtra("unit-extra");
        InterstitialWithExtraWaterfall ad = extraWaterfall();
        show(ad);
        // A show with neither waterfall ready sends ad_assert of this type at once, before any
        // idling.
        assertEquals("interstitialExtraIsNotLoaded", sent.get("ad_assert").get("type"));
        idleUntil(ad::isLoaded);
        assertTrue(calls.contains("FAdsEvent ad_interstitial_failed "));
        show(ad);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitialExtra_close unit-extra"));
        // A failed show of the extra ad is reported with the mediation field.
        ad.showWithFailOption();
        assertTrue(sent.get("ad_interstitialExtra_failtoshow").containsKey("mediation"));
    }

    private DalvaVelInterstitialAd postBid() {
        DalvaVelConfig config = new DalvaVelConfig();
        config.setUpDalvaVelBidderInterstitialEnabled(true);
        params.setDalvaVelConfig(config);
        // Enabling the bidder in the config is enough to turn the post-bid flag on.
        assertTrue(features.isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL));
        DalvaVelInterstitialAd ad = new DalvaVelInterstitialAd(activity, params, listener, null, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new ThreadDispatcher(new WeakReference<>(activity)), new Segmentation(), new Tracking(), new ParamsProvider(),
                revenue -> { }, new AdLoadFailureInfo(listener, features));
        ad.setAutoReload(true);
        return ad;
    }

    @Test
    public void theMaxAdIsBidAgainstByBidMachineWhoseWinIsShown() {
        DalvaVelInterstitialAd ad = postBid();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_cached unit-inter"));
        // The cached event's dalvavel_state records how the bid ended.
        assertEquals("BM_cached", sent.get("ad_interstitial_cached").get("dalvavel_state"));
        // The floor is the MAX CPM (0.01 * 1000) times the multiplier 1.1; the stand-in wins at it.
        assertEquals(0.011, ad.getRevenue(), 1e-9);
        assertTrue(ad.isLoaded());
        show(ad);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-inter"));
        assertTrue(String.valueOf(sent.get("ad_interstitial_show").get("network")).startsWith("BM_"));
        assertTrue(calls.contains("FAdsEvent ad_interstitial_impression unit-inter"));
        // FAdsStartedFullscreen is absent because the bid's winning ad is shown instead of the MAX
        // ad.
        assertTrue(!calls.contains("FAdsStartedFullscreen"));
    }

    @Test
    public void aTimedOutBidLeavesTheMaxAdToBeShown() {
        DalvaVelInterstitialAd ad = postBid();
        // Set after construction but before any idling, so the first bid already times out.
        params.getDalvaVelConfig().setUpIsTestRequestTimeout(true);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_cached unit-inter"));
        assertEquals("BM_timeout", sent.get("ad_interstitial_cached").get("dalvavel_state"));
        assertTrue(ad.isLoaded());
        show(ad);
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-inter"));
        // Here the MAX ad is shown, so the full-screen start is reported.
        assertTrue(calls.contains("FAdsStartedFullscreen"));
    }

    private CombinedInterstitial fastWaterfall() {
        // The fast unit is set in params before the combined ad is built.
        params.setupAdUnitInterstitialFast("unit-fast");
        CombinedInterstitial ad = new CombinedInterstitial(activity, params, listener, (value, data) -> { }, new Revenue(),
                (source, unit, format, value, l) -> { }, new FailToShowTimer(activity, features, params), features,
                new ThreadDispatcher(new WeakReference<>(activity)), new Segmentation(), new Tracking(), new ParamsProvider(),
                revenue -> { }, new AdLoadFailureInfo(listener, features));
        ad.setAutoReload(true);
        return ad;
    }

    @Test
    public void theFastWaterfallShowsItsAdAndItsLoadStartsTheMainWaterfall() {
        // The main unit is empty, which the stand-in fails, so only the fast ad is ready.
        params.setAdUnitInterstitial("");
        CombinedInterstitial ad = fastWaterfall();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_failed "));
        // The fast ad caches before the main waterfall is requested; the main request's empty unit
        // leaves the trailing space.
        assertTrue(calls.indexOf("FAdsEvent ad_interstitial_cached unit-fast") < calls.indexOf("FAdsEvent ad_interstitial_request "));
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-fast"));
        // waterfallsStates joins the shown waterfall and each waterfall's state with |.
        assertEquals("fast|mainNotCached|fastCached", sent.get("ad_interstitial_show").get("waterfallsStates"));
    }

    @Test
    public void theFastWaterfallLeavesTheShowToTheMainOneUnlessItPaysMoreAndReportsWhenNothingIsLoaded() {
        CombinedInterstitial ad = fastWaterfall();
        ad.showWithTestOptions();
        // A show before anything has loaded sends this assert at once.
        assertEquals("interstitialFastIsNotLoaded", sent.get("ad_assert").get("type"));
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_cached unit-inter"));
        // Both pay the stand-in's 0.01: a tie goes to the main waterfall.
        ad.showWithTestOptions();
        idleUntil(() -> calls.contains("FAdsEvent ad_interstitial_close unit-inter"));
        assertFalse(calls.contains("FAdsEvent ad_interstitial_show unit-fast"));
    }

    private void idleUntil(BooleanSupplier done) {
        // A wall-clock deadline of 30 seconds; each pass moves the main looper on by 100 ms of
        // virtual time and stops as soon as the condition holds.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The ad screen starts as an intent on the host activity; building that activity
            // through Robolectric runs its lifecycle, so the impression and close can happen.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                adScreen = Robolectric.buildActivity(AppLovinFullscreenActivity.class, started).setup();
            }
            // A finished ad screen is torn down and cleared, so the next show can open a new one.
            if (adScreen != null && adScreen.get().isFinishing()) {
                adScreen.pause().stop().destroy();
                adScreen = null;
            }
        }
        // Fails the test if the deadline passed before the condition held.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Revenue resolver that reports nothing and turns a revenue into a model holding the value and
     * its string form.
     */
    private static class Revenue implements FAdsRevenueResolverUseCase {
        @Override
        public void handleAd(MaxAd ad, FAdsApplovinMaxListener listener, FAdsAdType format, double revenue) {
        }

        @Override
        public FAdsRevenueDataModel createRequest(FAdsApplovinMaxListener listener, Feature flagKey, double revenue, String adUnitId, String networkName) {
            return new FAdsRevenueDataModel(revenue, String.valueOf(revenue));
        }
    }

    /**
     * Returns 0.0 and an empty string for every key and type.
     */
    private static class Segmentation implements SegmentationByAdUnitUseCase {
        @Override
        public double parseValue(String segmentationKey, FAdsAdType type) {
            return 0.0;
        }

        @Override
        public String formatValue(double inputValue, FAdsAdType type) {
            return "";
        }
    }

    /**
     * Ignores all tracking calls.
     */
    private static class Tracking implements FAdsBackgroundTimeTracking {
        @Override
        public void onTrackingStart(String event, java.util.Map<String, String> params) {
        }

        @Override
        public void onTouch(float realX, float realY) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    }

    /**
     * Gives an empty network name, zero counts and no network response info for every ad.
     */
    private static class ParamsProvider implements FAdsAdParamsProvider {
        @Override
        public String getNetworkName(FAdsFlagsParams flagsParams) {
            return "";
        }

        @Override
        public int getAdCount() {
            return 0;
        }

        @Override
        public int getRevenueCount() {
            return 0;
        }

        @Override
        public MaxNetworkResponseInfo getNetworkResponseInfo(MaxAd ad) {
            return null;
        }
    }
}
