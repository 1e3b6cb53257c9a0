/*
 * Robolectric tests that drive the AdMob ad engine only through FAdsAdmob's static calls and check
 * what reaches a recording listener. Each test starts the providers, builds a fresh activity and
 * registers the Recorder before any facade call; most tests then pass a config to initializeConfig
 * and wait for FAdsAdMobInitialized before they enable or show a format. The engine works on its
 * own thread, so idle and idleUntil let real time pass in 10 ms slices while they advance the main
 * looper by the same amount. After every slice, device plays the ad screen that a show launches,
 * running AdActivity from the started intent and destroying it once it finishes, which lets close
 * and end callbacks arrive.
 */
package com.almedex.admobmediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdActivity;
import com.unity3d.player.HappyColorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.Start;

/** The V4 engine's jobs, driven as the facade drives them: FAdsAdmob statics and the listener. */
@RunWith(RobolectricTestRunner.class)
public class FAdsAdmobTest {
    /**
     * One phone block with three ad units, an interstitial-after-interstitial delay of 1, an
     * interstitial-after-rewarded delay of 0, and a filter rule that denies firebase for names
     * matching com.game.*. Tests build variants with String.replace on exact substrings of this
     * text, so changing its spacing or key order would make those replacements match nothing and
     * leave the config unchanged.
     */
    private static final String CONFIG = "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"unit/banner\","
            + "\"interstitialAdUnit\":\"unit/inter\",\"rewardedAdUnit\":\"unit/rewarded\","
            + "\"delayInterstitialInterstitial\":1,\"delayRewardedInterstitial\":0,"
            + "\"filter_events\":[{\"mask\":\"com.game.*\",\"services_deny\":[\"firebase\"]}]}}}";

    private ActivityController<HappyColorActivity> controller;
    /**
     * The activity handed to every facade call; device watches its started intents for ad screens.
     */
    private HappyColorActivity activity;
    /**
     * A new instance per test, since JUnit creates the test object anew for each test method.
     */
    private final Recorder listener = new Recorder();
    /**
     * The ad activity that device is currently running, or null when none is open.
     */
    private ActivityController<AdActivity> adScreen;

    @Before
    public void start() throws Exception {
        Start.startProviders();
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
        // Set before any facade call so that the first callbacks of initialization are recorded.
        FAdsAdmob.setListener(listener);
        // Runs whatever the setup posted to the main looper before the test begins.
        idle(0);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void initializesFromTheGivenConfig() {
        // The third argument names the top-level key of the config ("ads"), and the fourth comes
        // back as ab_group_name in the ad_initialized event.
        FAdsAdmob.initializeConfig(activity, CONFIG, "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
        assertTrue(FAdsAdmob.isInit());
        assertTrue(listener.calls.contains("FAdsAdMobInitialized"));
        HashMap<String, String> event = listener.event("ad_initialized");
        // A config passed in as text reports ok_downloaded; the stored-file case below reports
        // ok_cache instead.
        assertEquals("ok_downloaded", event.get("state"));
        assertEquals("groupA", event.get("ab_group_name"));
    }

    @Test
    public void initializesFromTheStoredFileAndRefusesACorruptOne() throws Exception {
        // Mode 0 is a private app file; its content is the config run through XorCipher keyed by
        // the package name, the form the engine is expected to read back.
        try (OutputStream out = activity.openFileOutput("FAdsConfigV4", 0)) {
            out.write(FAdsUtils.XorCipher.encrypt(CONFIG, activity.getPackageName()).getBytes(StandardCharsets.UTF_8));
        }
        // A null config makes the engine use the stored file, as the ok_cache state then shows.
        FAdsAdmob.initializeConfig(activity, null, "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
        assertTrue(FAdsAdmob.isInit());
        assertEquals("ok_cache", listener.event("ad_initialized").get("state"));

        // Tears the engine down so that isInit below reflects only the corrupt config that
        // follows.
        FAdsAdmob.getFAdsInstance().onDestroy(activity);
        listener.calls.clear();
        // Registered again after onDestroy, so the second initialization reports to the same
        // Recorder.
        FAdsAdmob.setListener(listener);
        // A truncated JSON text; it fires no callback, so the test waits a fixed 500 ms rather
        // than for a condition.
        FAdsAdmob.initializeConfig(activity, "{\"ads\":", "ads", "groupA");
        idle(500);
        assertFalse(FAdsAdmob.isInit());
        assertFalse(listener.calls.contains("FAdsAdMobInitialized"));
    }

    @Test
    public void interstitialLoadsShowsAndThenWaitsItsDelay() {
        initialized();
        FAdsAdmob.fadsEnableInterstitial(activity, true);
        idleUntil(() -> FAdsAdmob.interstitialReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        assertEquals(FadsCommonKeys.READY_STATE_LOADED, FAdsAdmob.interstitialReadyStatus());
        // Placement "level_end" shows up in the show event below.
        FAdsAdmob.interstitialShow("level_end", "win");
        // Both callbacks arrive only after device has run the ad screen and seen it finish.
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_interstitial_close") && listener.calls.contains("FAdsEndedFullscreen"));
        assertEquals("level_end", listener.event("ad_interstitial_show").get("placement"));
        // Revenue reaches the event as text, "0.01" for this paid impression.
        assertEquals("0.01", listener.event("ad_interstitial_impression").get("revenue"));
        assertTrue(listener.calls.contains("FAdsEvent ad_interstitial_close"));
        assertTrue(listener.calls.contains("FAdsEndedFullscreen"));
        // With delayInterstitialInterstitial at 1 in CONFIG, the status right after a show is a
        // skip by delay rather than a new load.
        assertEquals(FadsCommonKeys.READY_STATE_SKIP_BY_DELAY, FAdsAdmob.interstitialReadyStatus());
    }

    @Test
    public void rewardedShowRewardsThePlayer() {
        initialized();
        FAdsAdmob.fadsEnableRewarded(activity, true);
        idleUntil(() -> FAdsAdmob.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        assertEquals(FadsCommonKeys.READY_STATE_LOADED, FAdsAdmob.rewardedReadyStatus());
        FAdsAdmob.rewardedShow("shop", "coins");
        idleUntil(() -> listener.calls.contains("FAdsShouldReward"));
        assertTrue(listener.calls.contains("FAdsShouldReward"));
        // The shown ad is used up, so right after the reward the status reads not cached.
        assertEquals(FadsCommonKeys.READY_STATE_NOT_CACHED, FAdsAdmob.rewardedReadyStatus());
    }

    @Test
    public void bannerShowsAtTheBottomAndHides() {
        initialized();
        // The banner must be enabled first; the next test shows that without this no container is
        // added.
        FAdsAdmob.fadsEnableBanner(activity, true);
        FAdsAdmob.bannerShow(activity, "menu", "main");
        // The position callback is recorded as width x height, 320x50 for the standard banner.
        idleUntil(() -> listener.calls.contains("FAdsBannerPosition 320x50") && listener.calls.contains("FAdsEvent ad_banner_impression"));
        assertTrue(listener.calls.contains("FAdsBannerPosition 320x50"));
        assertEquals("menu", listener.event("ad_banner_impression").get("placement"));
        assertEquals(50, FAdsAdmob.fAdsApplyBannerHeight(activity));
        // The banner's container is found by its tag anywhere under the decor view.
        View container = activity.getWindow().getDecorView().findViewWithTag("main_banner_container");
        assertEquals(View.VISIBLE, container.getVisibility());
        FAdsAdmob.bannerHide();
        // The hide takes effect on the main looper, so it is run before the visibility is read.
        idle(0);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void aDisabledBannerIsNotShownAndAnotherActivityGetsTheShownOne() {
        initialized();
        FAdsAdmob.bannerShow(activity, "menu", "main");
        // Waits a full second to show that nothing is added for a banner that was never enabled.
        idle(1000);
        assertNull(activity.getWindow().getDecorView().findViewWithTag("main_banner_container"));

        FAdsAdmob.fadsEnableBanner(activity, true);
        FAdsAdmob.bannerShow(activity, "menu", "main");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_banner_impression"));
        ActivityController<HappyColorActivity> next = Robolectric.buildActivity(HappyColorActivity.class).setup();
        // Showing the same banner for a second activity moves the container: the first activity
        // loses it and the new one gains it.
        FAdsAdmob.bannerShow(next.get(), "menu", "main");
        idle(0);
        assertNull(activity.getWindow().getDecorView().findViewWithTag("main_banner_container"));
        assertNotNull(next.get().getWindow().getDecorView().findViewWithTag("main_banner_container"));
        next.pause().stop().destroy();
    }

    @Test
    public void theBannerRequestWaitsForBidMachinesBid() {
        // With logging on, the engine writes under the tag "AdMob[F]", which ShadowLog captures
        // for the order check below.
        FAdsAdmob.setLog(true);
        // Inserts a banner bidders list with one bidmachine entry into the phone block.
        FAdsAdmob.initializeConfig(activity, CONFIG.replace("\"phone\":{",
                "\"phone\":{\"banner\":{\"bidders\":[{\"name\":\"bidmachine\",\"params\":{\"sellerId\":\"seller\"}}]},"), "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
        FAdsAdmob.fadsEnableBanner(activity, true);
        FAdsAdmob.bannerShow(activity, "menu", "main");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_banner_impression"));
        FAdsAdmob.setLog(false);
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("AdMob[F]").forEach(item -> log.add(item.msg));
        int bid = log.indexOf("[Bidding] Banner. BidMachineRequest success. Extras: AuctionResult{price=0.01}");
        // The bid's log line must come before the request line; that line ends with the
        // ad_banner_request data as HashMap text, so its format must match the engine's. On
        // failure the whole log is printed.
        assertTrue(log.toString(), bid >= 0 && bid < log.indexOf("banner requested. with params:\n" + listener.event("ad_banner_request")));
    }

    @Test
    public void consentAndCcpaArePassedOn() {
        initialized();
        FAdsAdmob.grantConsent(activity, true);
        FAdsAdmob.setCCPA(activity, true, true);
        idle(0);
        // Consent and CCPA are checked both in the personal manager's memory and in the values
        // stored through FAdsUtils.
        assertEquals(Boolean.TRUE, FAdsPersonalManager.INSTANCE.isConsentAgree());
        assertTrue(FAdsUtils.readBool(activity, FAdsUtils.CONSENT_GRANTED));
        assertTrue(FAdsPersonalManager.INSTANCE.ccpaOptOut());
        assertTrue(FAdsUtils.readBool(activity, "ccpa_apply"));
    }

    @Test
    public void paidImpressionsAddUpToTheLtv() {
        initialized();
        FAdsAdmob.fadsEnableRewarded(activity, true);
        idleUntil(() -> FAdsAdmob.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        FAdsAdmob.rewardedShow("shop", "coins");
        idleUntil(() -> FAdsAdmob.getLTVRevenue(activity) > 0);
        // One rewarded impression worth 0.01 gives a lifetime total of 0.01, compared with a
        // tolerance of 1e-9.
        assertEquals(0.01, FAdsAdmob.getLTVRevenue(activity), 1e-9);
    }

    @Test
    public void eventsAreFilteredByTheConfigRulesOnlyAfterInit() {
        // Before initialization there are no rules, so every event is logged.
        assertTrue(FAdsAdmob.shouldLogEvent("com.game.level", "firebase"));
        initialized();
        // After init, the com.game.* rule denies only firebase; another service or another name is
        // still logged.
        assertFalse(FAdsAdmob.shouldLogEvent("com.game.level", "firebase"));
        assertTrue(FAdsAdmob.shouldLogEvent("com.game.level", "adjust"));
        assertTrue(FAdsAdmob.shouldLogEvent("com.other.level", "firebase"));
    }

    @Test
    public void interstitialIsRefusedBeforeInitWithoutAnAdUnitAndAfterARewardedShow() {
        assertEquals(FadsCommonKeys.READY_STATE_NOT_ENABLED, FAdsAdmob.interstitialReadyStatus());
        // An empty interstitial ad unit keeps the format not enabled even after it is enabled and
        // 2 s pass.
        FAdsAdmob.initializeConfig(activity, CONFIG.replace("unit/inter", ""), "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
        FAdsAdmob.fadsEnableInterstitial(activity, true);
        idle(2000);
        assertEquals(FadsCommonKeys.READY_STATE_NOT_ENABLED, FAdsAdmob.interstitialReadyStatus());

        FAdsAdmob.getFAdsInstance().onDestroy(activity);
        listener.calls.clear();
        FAdsAdmob.setListener(listener);
        // A 30 delay after a rewarded show is what makes the interstitial report a skip by
        // rewarded delay below.
        FAdsAdmob.initializeConfig(activity, CONFIG.replace("\"delayRewardedInterstitial\":0", "\"delayRewardedInterstitial\":30"), "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
        FAdsAdmob.fadsEnableInterstitial(activity, true);
        FAdsAdmob.fadsEnableRewarded(activity, true);
        idleUntil(() -> FAdsAdmob.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        FAdsAdmob.rewardedShow("shop", "coins");
        idleUntil(() -> FAdsAdmob.interstitialReadyStatus() == FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY);
        assertEquals(FadsCommonKeys.READY_STATE_SKIP_BY_REWARDED_DELAY, FAdsAdmob.interstitialReadyStatus());
    }

    @Test
    public void aTabletGetsTheLeaderboardOfItsOwnBlock() {
        // Set before initialization so that the tablet block of the config is the one chosen.
        FAdsAdmob.setTablet(true);
        idle(0);
        // The tablet block has its own ad unit and isBannerAdaptive 0, which gives the fixed 90 px
        // leaderboard checked below.
        FAdsAdmob.initializeConfig(activity, CONFIG.replace("\"phone\":{",
                "\"tablet\":{\"bannerAdUnit\":\"unit/tablet\",\"settings\":{\"isBannerAdaptive\":0}},\"phone\":{"), "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
        FAdsAdmob.fadsEnableBanner(activity, true);
        FAdsAdmob.bannerShow(activity, "menu", "main");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_banner_impression"));
        assertEquals(90, FAdsAdmob.fAdsApplyBannerHeight(activity));
        assertEquals("unit/tablet", listener.event("ad_banner_impression").get("adUnit"));
    }

    @Test
    public void eachReporterSendsItsOwnValueWhenRevenueReachesItsThreshold() {
        // 20000 micros is 0.02 of revenue per paid impression, the value the adjust reporter is
        // checked for below.
        System.setProperty("gma.revenue.micros", "20000");
        try {
            // Both ltv reporters have threshold and step 0.0002; adjust has threshold 0.005 and
            // step 0.01, so the one 0.02 impression passes every threshold.
            FAdsAdmob.initializeConfig(activity, CONFIG.replace("\"phone\":{", "\"phone\":{\"ltv_reporting\":{\"threshold\":0.0002,\"step\":0.0002},"
                    + "\"ltv_reporting_2\":{\"threshold\":0.0002,\"step\":0.0002},\"adjustReporting\":{\"threshold\":0.005,\"step\":0.01},"), "ads", "groupA");
            idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
            FAdsAdmob.fadsEnableRewarded(activity, true);
            idleUntil(() -> FAdsAdmob.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
            assertFalse(listener.calls.contains("FAdsEvent ad_user_value"));
            FAdsAdmob.rewardedShow("shop", "coins");
            idleUntil(() -> listener.calls.contains("FAdsEvent ad_user_value") && listener.calls.contains("FAdsAdjustReporting 0.02"));
            // The ltv reporter sends "0.00020", its own threshold at five decimals, while adjust
            // receives the 0.02 revenue itself.
            assertEquals("0.00020", listener.event("ad_user_value").get("value"));
            assertTrue(listener.calls.contains("FAdsAdjustReporting 0.02"));
        } finally {
            // Cleared in finally so that later tests see the default revenue even when this one
            // fails.
            System.clearProperty("gma.revenue.micros");
        }
    }

    private void initialized() {
        FAdsAdmob.initializeConfig(activity, CONFIG, "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsAdMobInitialized"));
    }

    /** Lets real time pass for the engine's background thread while the main looper runs. */
    private void idle(long ms) {
        try {
            for (long left = ms; left > 0; left -= 10) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                device();
            }
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        // Runs the tasks already due, even when ms is 0.
        shadowOf(Looper.getMainLooper()).idle();
        device();
    }

    /** Runs the main looper while the engine's background thread works, until done (at most 30 s). */
    private void idleUntil(BooleanSupplier done) {
        // Checks the condition before each 10 ms slice; at the 30 s limit it returns without
        // failing, and the asserts that follow report the failure.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(10);
        }
    }

    /** The device: runs the ad screen that a show starts, and stops it when it finishes. */
    private void device() {
        // Takes the next intent the activity started, so each intent is handled only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // The ad activity is built from that intent and brought up to the resumed state.
            adScreen = Robolectric.buildActivity(AdActivity.class, started).setup();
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
    private static class Recorder implements FAdsAdmobMediationListener {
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
        public void FAdsBannerPosition(View banner, int screenWidth, int height) {
            record("FAdsBannerPosition " + screenWidth + "x" + height, null);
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
        public void FAdsAdMobInitialized() {
            record("FAdsAdMobInitialized", null);
        }

        @Override
        public void FAdsEvent(String eventname, HashMap<String, String> eventData, int adType) {
            // The map is copied so that what was recorded cannot change if the engine later alters
            // the map it passed.
            record("FAdsEvent " + eventname, new HashMap<>(eventData));
        }

        @Override
        public void FAdsAdjustReporting(double revenue, String placment, String adunit, String ad_type) {
            // Only the revenue is recorded, in Java's double text, for example
            // "FAdsAdjustReporting 0.02".
            record("FAdsAdjustReporting " + revenue, null);
        }
    }
}
