/*
 * Robolectric tests that drive the AppLovin MAX ad engine through FAdsApplovinMax's static calls
 * and check a recording listener, along with direct checks of the consent wrapper, the bidder
 * config mapper and the banner task executor. Setup swaps the service locator's context, resets
 * the wrapper's static SDK field by reflection, registers the Recorder and enables all three ad
 * formats, so a test only needs to call initialize with a config and wait for FAdsMaxInitialized.
 * Because the engine works on background threads, idle and idleUntil pass real time in slices of
 * at most 10 ms while advancing the main looper by the same amount. After each slice, device runs
 * and then destroys the AppLovin fullscreen activity that a show starts, which is what lets close
 * and end callbacks arrive.
 */
package com.almedex.applovinmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.almedex.admobmediation.FadsCommonKeys;
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxWrapper;
import com.almedex.applovinmax.cmp.injection.FAdsApplovinMaxServiceLocator;
import com.almedex.applovinmax.networks.bidmachine.BidMachineNetwork;
import com.almedex.applovinmax.networks.bidmachine.DalvaVelConfig;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.HappyColorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import start.Start;

/** The V3 engine's jobs, driven as the facade drives them: FAdsApplovinMax statics and the listener. */
@RunWith(RobolectricTestRunner.class)
public class FAdsApplovinMaxTest {
    /**
     * Empty interstitial, rewarded, banner and settings objects give the tests exact substrings
     * such as "\"settings\":{}," to replace with richer blocks; the filter rule denies firebase
     * for names matching com.game.*.
     */
    private static final String CONFIG = "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"unit-banner\","
            + "\"interstitialAdUnit\":\"unit-inter\",\"rewardedAdUnit\":\"unit-rewarded\","
            + "\"interstitial\":{},\"rewarded\":{},\"banner\":{},\"settings\":{},"
            + "\"filter_events\":[{\"mask\":\"com.game.*\",\"services_deny\":[\"firebase\"]}]}}}";

    private ActivityController<HappyColorActivity> controller;
    private HappyColorActivity activity;
    /**
     * The fullscreen ad activity that device is currently running, or null when none is open.
     */
    private ActivityController<AppLovinFullscreenActivity> adScreen;
    /**
     * A new instance per test, since JUnit creates the test object anew for each test method.
     */
    private final Recorder listener = new Recorder();

    @Before
    public void start() {
        try {
            // The checked exception is wrapped because this method declares none;
            // reportsRevenueOnly... also calls start() directly.
            Start.startProviders();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
        // The consent wrapper's locator keeps its first context weakly: each test's activity
        // takes the place of the last one's, which the collector may already have taken.
        FAdsApplovinMaxServiceLocator.Companion.swap();
        // fadsSDK is static, so without this reset an SDK from an earlier test would outlive it;
        // setting it to null with a null target works only on a static field.
        try {
            Field sdk = FadsApplovinMaxWrapper.class.getDeclaredField("fadsSDK");
            sdk.setAccessible(true);
            sdk.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FAdsApplovinMax.setListener(listener);
        // All formats are enabled before initialization so the engine may load them once it
        // starts; a test that needs a disabled banner turns it off again after init.
        FAdsApplovinMax.fadsEnableInterstitial(activity, true);
        FAdsApplovinMax.fadsEnableRewarded(activity, true);
        FAdsApplovinMax.fadsEnableBanner(activity, true);
        idle(0);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Blocks until the init callback arrives or 30 s pass.
     */
    private void initialize(String config) {
        FAdsApplovinMax.initializeConfig(activity, config, "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsMaxInitialized"));
    }

    @Test
    public void initializesFromTheGivenConfig() {
        initialize(CONFIG);
        assertTrue(FAdsApplovinMax.isInit());
        assertTrue(listener.calls.contains("FAdsMaxInitialized"));
        HashMap<String, String> event = listener.event("ad_initialized");
        // A config passed as text reports ok_downloaded, with the group given to initializeConfig
        // as ab_group_name.
        assertEquals("ok_downloaded", event.get("state"));
        assertEquals("groupA", event.get("ab_group_name"));
    }

    @Test
    public void aBrokenConfigLeavesTheModuleUninitialized() {
        FAdsApplovinMax.initializeConfig(activity, "{\"ads\":", "ads", "groupA");
        // A broken config fires no callback, so the test waits a fixed 4 s before checking that
        // nothing initialized.
        idle(4000);
        assertFalse(FAdsApplovinMax.isInit());
        assertFalse(listener.calls.contains("FAdsMaxInitialized"));
        // Here the interstitial status takes a placement; without initialization it reads not
        // enabled.
        assertEquals(FadsCommonKeys.READY_STATE_NOT_ENABLED, FAdsApplovinMax.interstitialReadyStatus("level_end"));
    }

    @Test
    public void showsALoadedInterstitial() {
        initialize(CONFIG);
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
        assertEquals(FadsCommonKeys.READY_STATE_LOADED, FAdsApplovinMax.interstitialReadyStatus("level_end"));
        FAdsApplovinMax.interstitialShow("level_end", "tag");
        idleUntil(() -> listener.calls.contains("FAdsEndedFullscreen"));
        List<String> fullscreen = List.of("FAdsStartedFullscreen", "FAdsEvent ad_interstitial_close", "FAdsEndedFullscreen");
        // Filtering the calls down to these three names checks their order: start, close event,
        // then end.
        assertEquals(fullscreen, listener.calls.stream().filter(fullscreen::contains).collect(Collectors.toList()));
        HashMap<String, String> impression = listener.event("ad_interstitial_impression");
        assertEquals("unit-inter", impression.get("adUnit"));
        assertEquals("level_end", impression.get("placement"));
        assertTrue(listener.calls.contains("FAdsEvent ad_interstitial_close"));
    }

    @Test
    public void keepsTheLoadedInterstitialWhenTheActivityIsRecreatedByARotation() {
        initialize(CONFIG);
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
        // Recreating rebuilds the activity; activity is reassigned so that device and later calls
        // use the new one.
        controller.recreate();
        activity = controller.get();
        idle(0);
        assertTrue(FAdsApplovinMax.isInit());
        assertEquals(FadsCommonKeys.READY_STATE_LOADED, FAdsApplovinMax.interstitialReadyStatus("level_end"));
    }

    @Test
    public void anInterstitialWithoutAnAdUnitIsNotCachedAndNotShown() {
        // Removes the interstitial ad unit key altogether.
        initialize(CONFIG.replace("\"interstitialAdUnit\":\"unit-inter\",", ""));
        assertEquals(FadsCommonKeys.READY_STATE_NOT_ENABLED, FAdsApplovinMax.interstitialReadyStatus("level_end"));
        FAdsApplovinMax.interstitialShow("level_end", "tag");
        // A fixed 500 ms wait, since a refused show fires nothing to wait for.
        idle(500);
        assertFalse(listener.calls.contains("FAdsStartedFullscreen"));
    }

    @Test
    public void extraWaterfallsLoadTheirOwnAdUnitsFromTheStart() {
        // Adds an extra interstitial with isLaunchOnStart 1 and one extra banner with manual
        // delays on; both request their own ad units with no show call made.
        initialize(CONFIG.replace("\"settings\":{},", "\"settings\":{},\"interstitialExtraAdUnit\":\"unit-inter-extra\","
                + "\"interstitialExtra\":{\"settings\":{\"isLaunchOnStart\":1}},"
                + "\"bannersExtra\":[{\"adUnit\":\"unit-banner-extra\",\"id\":\"1\",\"manualDelays\":{\"isOn\":1}}],"));
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_interstitialExtra_request")
                && listener.calls.contains("FAdsEvent ad_banner_request"));
        assertEquals("unit-inter-extra", listener.event("ad_interstitialExtra_request").get("adUnit"));
        assertEquals("unit-banner-extra", listener.event("ad_banner_request").get("adUnit"));
    }

    @Test
    public void mibeFenBlockAllHidesABlockedAdWhileObserveModeKeepsItReady() {
        // Turns the habr block on with isBlckAll 1, interstitial mode 1 and rewarded mode 2.
        initialize(CONFIG.replace("\"settings\":{},", "\"settings\":{},\"habr\":{\"key\":\"hb-key\",\"isOn\":1,"
                + "\"dbg\":1,\"isBlckAll\":1,\"interstitial\":{\"mode\":1},\"rewarded\":{\"mode\":2}},"));
        // The cached event shows the interstitial did load, so its status below differs from
        // LOADED only because of the habr settings, while the rewarded still reads LOADED.
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_interstitial_cached")
                && FAdsApplovinMax.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        assertEquals(FadsCommonKeys.READY_STATE_LOADED, FAdsApplovinMax.rewardedReadyStatus());
        assertFalse(FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
    }

    @Test
    public void rewardsAShownRewarded() {
        initialize(CONFIG);
        idleUntil(() -> FAdsApplovinMax.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        assertEquals(FadsCommonKeys.READY_STATE_LOADED, FAdsApplovinMax.rewardedReadyStatus());
        FAdsApplovinMax.rewardedShow("bonus", "tag");
        idleUntil(() -> listener.calls.contains("FAdsEndedFullscreen"));
        // Expected order for a rewarded show: start, reward, close event, end.
        List<String> fullscreen = List.of("FAdsStartedFullscreen", "FAdsShouldReward", "FAdsEvent ad_rewarded_close", "FAdsEndedFullscreen");
        assertEquals(fullscreen, listener.calls.stream().filter(fullscreen::contains).collect(Collectors.toList()));
        // The reward event carries the placement given to rewardedShow.
        assertEquals("bonus", listener.event("ad_rewarded_shouldreward").get("placement"));
    }

    @Test
    public void placesTheBannerWhenShown() {
        initialize(CONFIG);
        FAdsApplovinMax.bannerShow(activity, "main", "tag");
        // The position callback is recorded as its two ints, giving "320x50" here.
        idleUntil(() -> listener.calls.contains("FAdsBannerPosition 320x50") && listener.calls.contains("FAdsEvent ad_banner_impression"));
        assertTrue(listener.calls.contains("FAdsBannerPosition 320x50"));
        assertEquals(50, FAdsApplovinMax.fAdsApplyBannerHeight(activity));
        assertEquals("unit-banner", listener.event("ad_banner_impression").get("adUnit"));
    }

    @Test
    public void aDisabledBannerIsNeitherLoadedNorPlacedWhenShown() {
        initialize(CONFIG);
        // Disabled after initialization, undoing the enable made in setup.
        FAdsApplovinMax.fadsEnableBanner(activity, false);
        FAdsApplovinMax.bannerShow(activity, "main", "tag");
        // Waits a fixed 3 s and then checks that no banner request and no placement happened.
        idle(3000);
        assertFalse(listener.calls.contains("FAdsEvent ad_banner_request"));
        assertFalse(listener.calls.contains("FAdsBannerPosition 320x50"));
    }

    @Test
    public void rotatesTheExtraWaterfallBannerAfterItsShowTime() {
        // Manual delays with a timeToShow of 0.5 for the Applovin network, used for both the main
        // banner and the extra waterfall.
        String delays = "\"manualDelays\":{\"isOn\":1,\"timeToShowByNetworks\":[{\"network\":\"Applovin\",\"timeToShow\":0.5}]}";
        // The replacement puts a bannersExtra list right after the banner block; the comma that
        // followed "\"banner\":{}" in CONFIG now follows that list.
        initialize(CONFIG.replace("\"banner\":{}", "\"banner\":{" + delays + "},"
                + "\"bannersExtra\":[{\"adUnit\":\"unit-banner-extra\",\"id\":\"1\"," + delays + "}]"));
        FAdsApplovinMax.bannerShow(activity, "main", "tag");
        // At least two impressions mean the banner was shown again after its show time ran out.
        idleUntil(() -> listener.calls.stream().filter("FAdsEvent ad_banner_impression"::equals).count() >= 2);
        int first = listener.calls.indexOf("FAdsEvent ad_banner_impression");
        // A request recorded after the first impression shows that a new load followed the
        // rotation.
        assertTrue(listener.calls.subList(first, listener.calls.size()).contains("FAdsEvent ad_banner_request"));
        assertTrue(listener.calls.stream().filter("FAdsEvent ad_banner_impression"::equals).count() >= 2);
    }

    @Test
    public void passesConsentAndCcpaToTheSdk() {
        List<String> cmp = new ArrayList<>();
        // The delegate is registered before the SDK is initialized, yet it is expected to run
        // after the init function.
        FadsApplovinMaxWrapper.FAdsConsentSetDelegate(() -> cmp.add("delegate"));
        // SDK key "max", user id "user-1", and a function to run once the SDK is ready.
        FadsApplovinMaxWrapper.FAdsInitializeApplovinMax(activity, "max", "user-1", null, () -> cmp.add("function"));
        idleUntil(() -> cmp.size() == 2);
        assertEquals(List.of("function", "delegate"), cmp);
        // The user id passed to the wrapper reaches the SDK instance.
        assertEquals("user-1", AppLovinSdk.getInstance(activity).getUserIdentifier());

        // Consent and do-not-sell are checked through AppLovinPrivacySettings, and revoking
        // consent afterwards must clear it again.
        FAdsApplovinMax.grantConsent(activity, true);
        FAdsApplovinMax.setCCPA(activity, true, true);
        idle(0);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        FAdsApplovinMax.grantConsent(activity, false);
        idle(0);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void addsEachImpressionToTheLifetimeRevenue() {
        initialize(CONFIG);
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
        idleUntil(() -> FAdsApplovinMax.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        // The lifetime total is read first, since it is kept in stored preferences and may hold
        // revenue from before.
        double before = FAdsApplovinMax.getLTVRevenue(activity);
        FAdsApplovinMax.interstitialShow("level_end", "tag");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_interstitial_close"));
        FAdsApplovinMax.rewardedShow("bonus", "tag");
        // Each impression adds 0.01: after only the interstitial the total is before + 0.01, below
        // the 0.015 mark, so the wait ends only once both add up to before + 0.02.
        idleUntil(() -> FAdsApplovinMax.getLTVRevenue(activity) > before + 0.015);
        assertEquals(before + 0.02, FAdsApplovinMax.getLTVRevenue(activity), 1e-9);
        assertTrue(listener.calls.contains("FAdsOnUpdateLTVRevenue"));
    }

    @Test
    public void reportsRevenueOnlyOverTheConfiguredThresholdsWithEachReportersOwnValue() {
        // %<s reuses the previous argument, so the ltv threshold always equals the adjust
        // threshold; ("0.05", "0.05") sets all three thresholds to 0.05.
        String reporting = "\"settings\":{\"interstitialReportingThreshold\":%s},"
                + "\"adjustReporting\":{\"threshold\":%s,\"step\":0.01},\"ltv_reporting\":{\"threshold\":%<s,\"step\":0.0001},";
        initialize(CONFIG.replace("\"settings\":{},", String.format(reporting, "0.05", "0.05")));
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
        FAdsApplovinMax.interstitialShow("level_end", "tag");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_interstitial_close"));
        // One 0.01 impression is below the 0.05 thresholds, so neither report is sent.
        assertFalse(listener.calls.contains("FAdsInterstitialReportingOverThreshold"));
        assertFalse(listener.calls.toString().contains("FAdsAdjustReporting"));

        // Tears the activity down and reruns setup, so the second half starts from a fresh
        // activity and engine state.
        controller.pause().stop().destroy();
        start();
        // Clears the stored fads_v1 preferences so revenue from the first half does not count
        // toward the second.
        activity.getSharedPreferences("fads_v1", 0).edit().clear().commit();
        // Thresholds of 0.005 for the interstitial and 0.0001 for adjust and ltv: the 0.01
        // impression exceeds each, and adjust receives 0.01.
        initialize(CONFIG.replace("\"settings\":{},", String.format(reporting, "0.005", "0.0001")));
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
        FAdsApplovinMax.interstitialShow("level_end", "tag");
        idleUntil(() -> listener.calls.contains("FAdsInterstitialReportingOverThreshold") && listener.calls.contains("FAdsAdjustReporting 0.01"));
        assertTrue(listener.calls.contains("FAdsInterstitialReportingOverThreshold"));
        assertTrue(listener.calls.contains("FAdsAdjustReporting 0.01"));
    }

    @Test
    public void filtersEventsByTheConfigRules() {
        assertTrue(FAdsApplovinMax.shouldLogEvent("com.game.app", "firebase"));
        initialize(CONFIG);
        // "FIREBASE" is still denied, so the service name is matched without regard to case.
        assertFalse(FAdsApplovinMax.shouldLogEvent("com.game.app", "FIREBASE"));
        assertTrue(FAdsApplovinMax.shouldLogEvent("com.game.app", "adjust"));
        assertTrue(FAdsApplovinMax.shouldLogEvent("com.other.app", "firebase"));
        // A name with two segments after com.game is still logged to firebase, so the mask does
        // not match it.
        assertTrue(FAdsApplovinMax.shouldLogEvent("com.game.a.b", "firebase"));
    }

    @Test
    public void keepsTheTabletSettingAndTheConnectionName() {
        FAdsApplovinMax.setTablet(true);
        idle(0);
        assertTrue(FAdsApplovinMax.isTablet(activity));
        assertFalse(FAdsApplovinMax.getConnectionName(activity).isEmpty());
    }

    @Test
    public void bidMachinePostBidKeepsEachFormatOnWithItsOwnFloor() throws Exception {
        FAdsParams params = new FAdsParams();
        // Each format has its own postBidders list with a bidmachine entry and its own
        // priceFloorMultiplier given as text.
        BiddersConfigMapper.transform(params, new JSONObject(
                "{\"banner\":{\"postBidders\":[{\"name\":\"bidmachine\",\"params\":{\"sellerId\":\"s1\",\"priceFloorMultiplier\":\"2\"}}]},"
                + "\"rewarded\":{\"postBidders\":[{\"name\":\"bidmachine\",\"params\":{\"sellerId\":\"s1\",\"priceFloorMultiplier\":\"3\"}}]}}"));
        BidMachineNetwork.INSTANCE.extractParamsFromConfig(params);
        DalvaVelConfig config = params.getDalvaVelConfig();
        assertTrue(config.isDalvaVelBidderBannerEnabled());
        assertTrue(config.isDalvaVelBidderRewardedEnabled());
        // The multiplier text "2" becomes a banner floor of 2.0, while the rewarded floor stays
        // 3.0 from its own entry.
        assertEquals(2.0, config.getDalvaVelBidderBannerPriceFloor(), 1e-9);
        assertEquals(3.0, config.getDalvaVelBidderRewardedPriceFloor(), 1e-9);
    }

    @Test
    public void aBannerTaskRemovedBeforeItsTimeDoesNotRun() {
        // The executor holds the activity only through a weak reference.
        FadsTaskExecutorImpl executor = new FadsTaskExecutorImpl(new WeakReference<>(activity));
        List<String> ran = new ArrayList<>();
        Function0<Unit> timer = () -> {
            ran.add("timer");
            return Unit.INSTANCE;
        };
        executor.runOnUiThreadBanner(timer, 100L);
        // Removal is by the same Function0 instance that was scheduled, so the lambda is kept in a
        // variable.
        executor.removeOnUiThreadBanner(timer);
        // 300 ms is well past the 100 ms delay, so a task still scheduled would have run by now.
        idle(300);
        assertTrue(ran.isEmpty());
    }


    /** Runs the main looper while the engine's background threads work, until done (at most 30 s). */
    private void idleUntil(BooleanSupplier done) {
        // Checks the condition before each slice; at the 30 s limit it returns without failing,
        // and the asserts that follow report the failure.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(10);
        }
    }

    /**
     * Unlike the AdMob test, the last slice is cut to what is left: ms = 25 sleeps and advances
     * 10, 10 and 5, exactly 25 ms.
     */
    private void idle(long ms) {
        for (long left = ms; left > 0; left -= 10) {
            try {
                Thread.sleep(Math.min(10, left));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            device();
        }
        // Runs the tasks already due, even when ms is 0.
        shadowOf(Looper.getMainLooper()).idle();
        device();
    }

    /** The device: runs the ad screen that a show starts, and stops it when it finishes. */
    private void device() {
        // Takes the next intent the activity started, so each intent is handled only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // The fullscreen activity is built from that intent and brought up to the resumed
            // state.
            adScreen = Robolectric.buildActivity(AppLovinFullscreenActivity.class, started).setup();
        }
        if (adScreen != null && adScreen.get().isFinishing()) {
            adScreen.pause().stop().destroy();
            adScreen = null;
        }
    }

    /**
     * calls and events are filled in step, so an index in one matches the same index in the other;
     * non-event callbacks store null data.
     */
    private static class Recorder implements FAdsApplovinMaxListener {
        final List<String> calls = new ArrayList<>();
        final List<HashMap<String, String>> events = new ArrayList<>();

        HashMap<String, String> event(String name) {
            // Returns the data of the first event with that name; an event never recorded gives
            // index -1 and an IndexOutOfBoundsException.
            return events.get(calls.indexOf("FAdsEvent " + name));
        }

        private void record(String call, HashMap<String, String> data) {
            calls.add(call);
            events.add(data);
        }

        @Override
        public void FAdsStartedFullscreen() {
            record("FAdsStartedFullscreen", null);
        }

        @Override
        public void FAdsEndedFullscreen() {
            record("FAdsEndedFullscreen", null);
        }

        @Override
        public void FAdsShouldReward() {
            record("FAdsShouldReward", null);
        }

        @Override
        public void FAdsMaxInitialized() {
            record("FAdsMaxInitialized", null);
        }

        @Override
        public void FAdsAdjustReporting(double lifetimeRevenue, String currency, String pubID, String adType) {
            // Only the revenue is recorded, in Java's double text, for example
            // "FAdsAdjustReporting 0.01".
            record("FAdsAdjustReporting " + lifetimeRevenue, null);
        }

        @Override
        public void FAdsInterstitialReportingOverThreshold() {
            record("FAdsInterstitialReportingOverThreshold", null);
        }

        @Override
        public void FAdsOnUpdateLTVRevenue(double finalDaysRevenue) {
            record("FAdsOnUpdateLTVRevenue", null);
        }

        @Override
        public void FAdsBannerPosition(View view, int position, int baseLayout) {
            // Both ints go into the key in order, which is what the "320x50" checks match.
            record("FAdsBannerPosition " + position + "x" + baseLayout, null);
        }

        @Override
        public void FAdsABTestFeatureEngaged(String feature, boolean engaged) {
            record("FAdsABTestFeatureEngaged", null);
        }

        @Override
        public void FAdsABTestStateChanged(String state) {
            record("FAdsABTestStateChanged", null);
        }

        @Override
        public void FAdsABTestStateReceived(String state) {
            record("FAdsABTestStateReceived", null);
        }

        @Override
        public void FAdsEvent(String eventName, HashMap<String, String> events, int level) {
            // The map is copied so that what was recorded cannot change if the engine later alters
            // the map it passed.
            record("FAdsEvent " + eventName, new HashMap<>(events));
        }
    }
}
