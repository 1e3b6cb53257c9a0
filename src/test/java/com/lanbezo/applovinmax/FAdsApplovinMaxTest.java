/*
 * Drives the lanbezo V3 engine through FAdsApplovinMax's statics with a Robolectric activity,
 * enabling all three formats before every test. The engine works on background threads, so idle()
 * advances real time and looper time together in 10 ms slices, and idleUntil repeats it until a
 * condition holds. After each slice, device() builds any fullscreen ad activity the engine started
 * and tears it down once it finishes, acting as the device would. A Recorder keeps each listener
 * call in order, with a copy of each event's params for lookup by name.
 */
package com.lanbezo.applovinmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.almedex.admobmediation.FadsCommonKeys;
import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.HappyColorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import start.Start;

/** The lanbezo V3 engine's jobs through its FAdsApplovinMax statics, as V3Version drives them. */
@RunWith(RobolectricTestRunner.class)
public class FAdsApplovinMaxTest {
    /**
     * Variants are made by replacing "\"settings\":{}" or "\"interstitial\":{}", so both
     * substrings have to stay in this exact form.
     */
    private static final String CONFIG = "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"unit-banner\","
            + "\"interstitialAdUnit\":\"unit-inter\",\"rewardedAdUnit\":\"unit-rewarded\","
            + "\"interstitial\":{},\"rewarded\":{},\"banner\":{},\"settings\":{}}}}";

    private ActivityController<HappyColorActivity> controller;
    private HappyColorActivity activity;
    /**
     * The ad screen that is currently running, or null; only one is tracked, and a newly started
     * one replaces the reference.
     */
    private ActivityController<AppLovinFullscreenActivity> adScreen;
    private final Recorder listener = new Recorder();

    @Before
    public void start() throws Exception {
        Start.startProviders();
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
        FAdsApplovinMax.setListener(listener);
        FAdsApplovinMax.fadsEnableInterstitial(activity, true);
        FAdsApplovinMax.fadsEnableRewarded(activity, true);
        FAdsApplovinMax.fadsEnableBanner(activity, true);
        // With zero milliseconds the slice loop does not run, so this only runs the tasks that are
        // due and performs one device() pass.
        idle(0);
    }

    @After
    public void stop() {
        // Drives the activity through the full teardown rather than destroy alone.
        controller.pause().stop().destroy();
    }

    private void initialize(String config) {
        // The last argument reappears as ab_group_name in the ad_initialized event.
        FAdsApplovinMax.initializeConfig(activity, config, "ads", "groupA");
        idleUntil(() -> listener.calls.contains("FAdsMaxInitialized"));
    }

    @Test
    public void initializesFromTheGivenConfigAndHandsTheSdkTheUserIdSetAfterIt() {
        // The user id is set after initializeConfig but before the wait, and it still ends up in
        // the SDK settings.
        FAdsApplovinMax.initializeConfig(activity, CONFIG, "ads", "groupA");
        FAdsApplovinMax.fadsSetUserId("user-42");
        idleUntil(() -> listener.calls.contains("FAdsMaxInitialized"));
        assertTrue(FAdsApplovinMax.isInit());
        assertEquals("user-42", AppLovinSdk.getInstance(activity).getSettings().getUserIdentifier());
        HashMap<String, String> event = listener.event("ad_initialized");
        assertEquals("ok_downloaded", event.get("state"));
        assertEquals("groupA", event.get("ab_group_name"));
    }

    @Test
    public void showsTheInterstitialThenRewardsTheRewardedWithoutAFailToShowFromTheAdScreen() {
        initialize(CONFIG);
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED
                && FAdsApplovinMax.rewardedReadyStatus() == FadsCommonKeys.READY_STATE_LOADED);
        FAdsApplovinMax.interstitialShow("level_end", "tag");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_interstitial_close"));
        // The extra idles after each close give the ad screen time to send any late callback, so a
        // stray fail-to-show would show up in the check below.
        idle(1500);
        FAdsApplovinMax.rewardedShow("bonus", "tag");
        idleUntil(() -> listener.calls.contains("FAdsEvent ad_rewarded_close"));
        idle(6000);
        List<String> fullscreen = List.of("FAdsStartedFullscreen", "FAdsShouldReward", "FAdsEndedFullscreen");
        // The filter keeps only the fullscreen calls, in order: the interstitial's start and end,
        // then the rewarded ad's start, reward and end.
        assertEquals(List.of("FAdsStartedFullscreen", "FAdsEndedFullscreen", "FAdsStartedFullscreen", "FAdsShouldReward", "FAdsEndedFullscreen"),
                listener.calls.stream().filter(fullscreen::contains).collect(Collectors.toList()));
        assertEquals("level_end", listener.event("ad_interstitial_impression").get("placement"));
        assertEquals("tag", listener.event("ad_interstitial_impression").get("tag"));
        assertEquals("bonus", listener.event("ad_rewarded_shouldreward").get("placement"));
        assertFalse(listener.calls.stream().anyMatch(call -> call.endsWith("_failtoshow")));
        assertEquals(0.02, FAdsApplovinMax.getLTVRevenue(activity), 1e-9);
    }

    @Test
    public void theEcpmSegmentedInterstitialLoadsWithTheCascadeConfiguredToo() {
        initialize(CONFIG.replace("\"settings\":{}", "\"settings\":{},\"interstitialECPMSegmentation\":{\"adUnits\":[{\"adUnit\":\"unit-seg\",\"floor\":1}]},"
                + "\"interstitialCascade\":{\"waterfalls\":[{\"adUnit\":\"unit-high\",\"id\":\"h\"}]}"));
        idleUntil(() -> FAdsApplovinMax.interstitialReadyStatus("level_end") == FadsCommonKeys.READY_STATE_LOADED);
        // Even with segmentation and a cascade configured, the cached event reports the main
        // interstitial unit.
        assertEquals("unit-inter", listener.event("ad_interstitial_cached").get("adUnit"));
    }

    @Test
    public void placesTheBannerWhenShown() {
        initialize(CONFIG);
        FAdsApplovinMax.bannerShow(activity, "main", "tag");
        idleUntil(() -> listener.calls.contains("FAdsBannerPosition 320x50"));
        assertEquals(50, FAdsApplovinMax.fAdsApplyBannerHeight(activity, 1.0));
        assertEquals("unit-banner", listener.event("ad_banner_impression").get("adUnit"));
    }

    @Test
    public void passesConsentAndCcpaToTheSdk() {
        initialize(CONFIG);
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
    public void disablesB2bOnTheInterstitialCascadeAdUnits() {
        initialize(CONFIG.replace("\"interstitial\":{}", "\"interstitial\":{\"isSequentialDisabled\":1}")
                .replace("\"settings\":{}", "\"settings\":{},\"interstitialCascade\":"
                + "{\"waterfalls\":[{\"adUnit\":\"unit-cascade\",\"id\":\"c1\"}]}"));
        // The expected string is pinned exactly, including its order, its ", " separator and the
        // repeated unit-inter.
        assertEquals("unit-inter, unit-cascade, unit-inter",
                AppLovinSdk.getInstance(activity).getSettings().getExtraParameters().get("disable_b2b_ad_unit_ids"));
    }

    /** Runs the main looper while the engine's background threads work, until done (at most 30 s). */
    private void idleUntil(BooleanSupplier done) {
        // The condition is checked before each 10 ms idle; on timeout the helper returns quietly,
        // and the assertion that follows is what fails.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(10);
        }
    }

    private void idle(long ms) {
        // Real sleep and looper time advance in step, so background work and main-looper tasks
        // progress together; 15 ms, for example, runs a 10 ms slice and then a 5 ms slice.
        for (long left = ms; left > 0; left -= 10) {
            try {
                Thread.sleep(Math.min(10, left));
            } catch (InterruptedException e) {
                // Rethrown unchecked so the helpers need no throws clause.
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            device();
        }
        shadowOf(Looper.getMainLooper()).idle();
        device();
    }

    /** The device: runs the ad screen that a show starts, and stops it when it finishes. */
    private void device() {
        // getNextStartedActivity removes the intent it returns, so each started ad screen is built
        // only once; setup() takes it through resume.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            adScreen = Robolectric.buildActivity(AppLovinFullscreenActivity.class, started).setup();
        }
        // A finishing ad screen is taken through pause, stop and destroy, as the system would do,
        // before the reference is cleared.
        if (adScreen != null && adScreen.get().isFinishing()) {
            adScreen.pause().stop().destroy();
            adScreen = null;
        }
    }

    /**
     * calls and events grow in step, with null data for calls that are not FAdsEvent, so an index
     * in one list matches the other.
     */
    private static class Recorder implements FAdsApplovinMaxListener {
        final List<String> calls = new ArrayList<>();
        final List<HashMap<String, String>> events = new ArrayList<>();

        HashMap<String, String> event(String name) {
            // Returns the first matching event; if no such event exists, indexOf gives -1 and get
            // throws, which fails the test.
            return events.get(calls.indexOf("FAdsEvent " + name));
        }

        private void record(String call, HashMap<String, String> data) {
            calls.add(call);
            events.add(data);
        }

        @Override public void FAdsOnImpressionRevenue(int adType, String revenue) { }
        @Override public void FAdsStartedFullscreen() { record("FAdsStartedFullscreen", null); }
        @Override public void FAdsEndedFullscreen() { record("FAdsEndedFullscreen", null); }
        @Override public void FAdsBannerPosition(View view, int width, int height) { record("FAdsBannerPosition " + width + "x" + height, null); }
        @Override public void FAdsAdjustReporting(double value, String currency, String adUnit, String adType) { }
        /**
         * The params are copied at call time, so later changes the engine makes to its own map do
         * not alter what was recorded.
         */
        @Override public void FAdsEvent(String name, HashMap<String, String> params, int value) { record("FAdsEvent " + name, new HashMap<>(params)); }
        @Override public void FAdsEventImmediately(String name, HashMap<String, String> params, int value) { }
        @Override public void FAdsShouldReward() { record("FAdsShouldReward", null); }
        @Override public void FAdsMaxInitialized() { record("FAdsMaxInitialized", null); }
        @Override public void FAdsABTestStateReceived(String state) { }
        @Override public void FAdsABTestStateChanged(String state) { }
        @Override public void FAdsABTestFeatureEngaged(String key, boolean engaged) { }
    }
}
