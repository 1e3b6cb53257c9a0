/*
 * Drives the FadsProxy static facade on a Robolectric activity the way the game does and reads the
 * game's callbacks from "UnitySendMessage FAdsManager." lines printed to System.out. Each test
 * first puts the facade back to its pre-config state with reflection: a new DefaultVersion module,
 * the counter at zero, and the storage fields nulled. A config then picks the engine by its adsab
 * version, which FAdsVersion reports. Tests wait for messages by running the main looper alongside
 * real sleeps, and check the ad flows, banner layout, privacy, AB-test messages and the config
 * mapper. stop destroys the activity, which the engines drop their state with.
 */
package com.almedex.fadscontroler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almedex.admobmediation.FAdsAdmob;
import com.almedex.applovinmax.FAdsApplovinMax;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.unity3d.player.HappyColorActivity;

import start.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The facade as the game drives it: FadsProxy statics on the running activity, callbacks read from
 * what the Unity stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class FadsProxyTest {
    /**
     * V4 carries only the adsab block; V3 also names the phone ad units that the ad-showing tests
     * load.
     */
    private static final String CONFIG_V4 = "{\"ads\":{\"adsab\":{\"version\":4,\"ab_group_name\":\"groupB\"}}}";
    private static final String CONFIG_V3 = "{\"ads\":{\"adsab\":{\"version\":3,\"ab_group_name\":\"groupA\"},"
            + "\"phone\":{\"bannerAdUnit\":\"b-1\",\"interstitialAdUnit\":\"i-1\",\"rewardedAdUnit\":\"r-1\"}}}";

    /**
     * Gets everything printed after start redirects System.out; unity() searches it for messages.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    /**
     * Kept so that stop can take the activity through pause, stop and destroy.
     */
    private ActivityController<HappyColorActivity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The facade keeps its state in statics for the life of the process: each test starts a
        // fresh one.
        Field module = FadsProxy.class.getDeclaredField("fAdsVersionModule");
        module.setAccessible(true);
        // Tests expect FAdsVersion to report "v0" right after this, before any config.
        module.set(null, new DefaultVersion());
        Field gate = FadsProxy.class.getDeclaredField("fAdsVersionDefaultModule");
        gate.setAccessible(true);
        ((AtomicInteger) gate.get(null)).set(0);
        // getFields lists only public fields. Final ones are skipped because set would throw, and
        // a null receiver works only for static fields.
        for (Field field : FadsProxyStorage.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, null);
            }
        }
        stdout = System.out;
        // Redirected before the providers and the activity start, so everything they print is
        // captured.
        System.setOut(new PrintStream(printed, true));
        Start.startProviders();
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // The engines drop their state with the activity.
        controller.pause().stop().destroy();
        System.setOut(stdout);
    }

    /** Runs the main looper while the facade's background thread works, until done (at most 30 s). */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The sleep lets the facade's thread progress while idleFor advances the looper 10 ms. On
        // timeout it returns quietly, so callers assert afterwards.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits until Unity got the message; returns all that it got. */
    private String unity(String message) throws InterruptedException {
        String line = "UnitySendMessage FAdsManager." + message;
        idleUntil(() -> printed.toString().contains(line));
        String all = printed.toString();
        // On failure, the message includes the whole buffer so the missing line can be compared
        // with what did arrive.
        assertTrue("Unity never got " + line + " in:\n" + all, all.contains(line));
        return all;
    }

    /**
     * Depth-first search for the first view whose FrameLayout params have a positive top margin; a
     * parent is checked before its children, and null means none was found.
     */
    private static FrameLayout.LayoutParams topBanner(View view) {
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin > 0) {
            return (FrameLayout.LayoutParams) view.getLayoutParams();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FrameLayout.LayoutParams found = topBanner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the default engine, V3, as the game does with a config from its server. */
    private void startV3() throws Exception {
        // "ads" names the config block to read. The last argument turns up in the ad_sdk_data
        // event, as the first test checks with "fromPlugin".
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V3, "ads", "t");
        unity("SdkInitialized");
    }

    @Test
    public void aConfigPicksTheEngineAndTheGameHearsItStarted() throws Exception {
        assertEquals("v0", FadsProxy.FAdsVersion());
        // Before a config the default module forwards to every engine in the build.
        FadsProxy.FAdsProxySetLog(true);
        // Logging is set on both engines, and the wait ends only when both report it.
        idleUntil(() -> FAdsApplovinMax.isLog() && FAdsAdmob.isLog());
        assertTrue(FAdsApplovinMax.isLog() && FAdsAdmob.isLog());
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V4, "ads", "fromPlugin");
        String sent = unity("SdkInitialized");
        assertEquals("v4", FadsProxy.FAdsVersion());
        // Takes the first AdsEvent line and parses the JSON from its first brace to the end of
        // that line.
        String event = sent.substring(sent.indexOf("UnitySendMessage FAdsManager.AdsEvent: "));
        JSONObject json = new JSONObject(event.substring(event.indexOf('{'), event.indexOf('\n')));
        assertEquals("ad_sdk_data", json.getString("eventName"));
        String parameters = json.getJSONArray("parameters").toString();
        assertTrue(parameters, parameters.contains("\"stringValue\":\"groupB\""));
        assertTrue(parameters, parameters.contains("\"stringValue\":\"v4\""));
        assertTrue(parameters, parameters.contains("\"stringValue\":\"fromPlugin\""));
        // The config is kept for the next start, tagged with its id.
        assertEquals(4, FadsProxyStorage.getMediationVersion());
        assertEquals("groupB", FadsProxyStorage.getMediationAbGroup());
    }

    @Test
    public void aFailedConfigFallsBackToTheStoredOne() throws Exception {
        // The stored config is kept under the "ads" key, so the failed fetch below falls back to
        // it and runs V3.
        FadsProxyStorage.writeToFile(activity, CONFIG_V3, "ads", null);
        FadsProxy.FAdsProxyFailConfig(activity);
        unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
    }

    @Test
    public void aFailedConfigWithNothingStoredUsesTheShippedOne() throws Exception {
        // With nothing stored, the shipped config runs V3 and is also written to storage as
        // version 3.
        FadsProxy.FAdsProxyFailConfig(activity);
        unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
        assertEquals(3, FadsProxyStorage.getMediationVersion());
    }

    @Test
    public void onceAnEngineRunsAForcedChangeIsOnlyStoredForTheNextStart() throws Exception {
        startV3();
        // isForce 1 while V3 already runs: the wait is on storage because only the stored version
        // changes, to 4, and the running engine stays v3.
        FadsProxy.FAdsProxyInitializeConfig(activity,
                "{\"ads\":{\"adsab\":{\"version\":4,\"ab_group_name\":\"groupB\",\"isForce\":1}}}", "ads", "second");
        idleUntil(() -> FadsProxyStorage.getMediationVersion() == 4);
        assertEquals(4, FadsProxyStorage.getMediationVersion());
        assertEquals("v3", FadsProxy.FAdsVersion());
    }

    @Test
    public void anUnsupportedVersionRunsV3WithTheDefaultGroup() throws Exception {
        // Version 9 is unsupported, so V3 runs and the ad_sdk_data event carries the group
        // "default" instead of "b".
        FadsProxy.FAdsProxyInitializeConfig(activity,
                "{\"ads\":{\"adsab\":{\"version\":9,\"ab_group_name\":\"b\"}}}", "ads", "x");
        String sent = unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
        assertTrue(sent, sent.contains("\"stringValue\":\"default\""));
    }

    @Test
    public void anInterstitialLoadsThenShowsFullscreen() throws Exception {
        // Before a config the default module answers "not enabled" whatever the engines say.
        assertEquals(2, FadsProxy.FAdsProxyInterstitialReadyState("menu"));
        startV3();
        // Enabling starts the load, and 0 is the state the test waits for before it shows.
        FadsProxy.FAdsProxyEnableInterstitial(activity, true);
        idleUntil(() -> FadsProxy.FAdsProxyInterstitialReadyState("menu") == 0);
        assertEquals(0, FadsProxy.FAdsProxyInterstitialReadyState("menu"));
        FadsProxy.FAdsProxyInterstitialShow("menu", "0.1");
        unity("NativeStartedFullscreen");
        unity("AdsEvent: {\"eventName\":\"ad_interstitial_close\"");
    }

    @Test
    public void aRewardedAdShowsAndTheGameRewards() throws Exception {
        startV3();
        FadsProxy.FAdsProxyEnableRewarded(activity, true);
        idleUntil(() -> FadsProxy.FAdsProxyRewardedReadyState() == 0);
        assertEquals(0, FadsProxy.FAdsProxyRewardedReadyState());
        FadsProxy.FAdsProxyRewardedShow("shop", "0.2");
        unity("ShouldReward");
        // Each impression adds to the lifetime revenue the game is told of.
        unity("OnUpdateLTVRevenue: {\"dummy\":0.01}");
        idleUntil(() -> FadsProxy.FAdsLTVRevenue(activity) > 0);
        // Matches the 0.01 sent in the OnUpdateLTVRevenue message above.
        assertEquals(0.01, FadsProxy.FAdsLTVRevenue(activity), 1e-9);
    }

    @Test
    public void immediateEventsGoToAnalytics() throws Exception {
        FadsProxy.FAdsProxyInitializeConfig(activity, "{\"ads\":{\"adsab\":{\"version\":3},\"phone\":{"
                + "\"interstitialAdUnit\":\"i-1\",\"settings\":{\"isImmediatelyEvents\":1}}}}", "ads", "t");
        unity("SdkInitialized");
        FadsProxy.FAdsProxyEnableInterstitial(activity, true);
        idleUntil(() -> FadsProxy.FAdsProxyInterstitialReadyState("menu") == 0);
        FadsProxy.FAdsProxyInterstitialShow("menu", "0.1");
        idleUntil(() -> !ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("logEvent ad_interstitial_impression_v2"));
    }

    @Test
    public void aBannerShowsAtTheChosenEdgeWithItsOffset() throws Exception {
        startV3();
        // 1 puts the banner at the top, which isBannerOnTop confirms. 0.5 is a margin of half the
        // 50 dp height: at density 2, 100 px gives 50 px.
        FadsProxy.FAdsProxySetBannerPosition(1, 0.5f);
        assertTrue(FadsProxy.isBannerOnTop());
        FadsProxy.FAdsProxyEnableBanner(activity, true);
        FadsProxy.FAdsProxyBannerShow(activity, "0.1", "main");
        unity("AdsEvent: {\"eventName\":\"ad_banner_impression\"");
        // The banner is anchored at the top, its margin half its height (50 dp).
        FrameLayout.LayoutParams params = topBanner(activity.getWindow().getDecorView());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(FAdsDeviceManager.Companion.dpToPx(activity, 50) / 2, params.topMargin);
        assertEquals(50, FadsProxy.FAdsApplyBannerHeight(activity));
        assertFalse(FadsProxy.FAdsIsBannerAdaptive());
    }

    @Test
    public void consentAndCcpaReachTheEngine() throws Exception {
        startV3();
        FadsProxy.FAdsProxyGrantConsent(activity, true);
        FadsProxy.FAdsProxySetCCPA(activity, true, true);
        // Only consent is waited on; do-not-sell is then expected to be set too.
        idleUntil(() -> AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
    }

    @Test
    public void deviceQueriesAnswerFromTheRunningEngine() throws Exception {
        // Both answer before any engine has started, from the default module.
        assertFalse(FadsProxy.FAdsProxyIsTablet(activity));
        assertEquals(50, FadsProxy.FAdsApplyBannerHeight(activity));
        startV3();
        assertFalse(FadsProxy.FAdsProxyGetConnectionType(activity).isEmpty());
        assertEquals("unknown", FadsProxy.FAdsGetWebViewVersion(activity));
    }

    @Test
    public void abTestsReachTheGameOnceEach() throws Exception {
        // "none" while no test runs is ignored.
        FadsProxy.FAdsProxySetABTests(activity, "none", "none");
        FadsProxy.FAdsProxySetABTests(activity, "FAdsAB-PostBidding-X", "groupC");
        unity("NativeABTestStateReceived: {\"abTestName\":\"FAdsAB-PostBidding-X\",\"abGroupName\":\"groupC\"}");
        unity("NativeABTestStateChanged");
        // The earlier "none" pair must never reach the game.
        assertFalse(printed.toString().contains("\"none\""));
        // Cleared so the checks below see only what the next two calls send.
        printed.reset();
        // The same test and group again is not news; a forbidden test is received only.
        FadsProxy.FAdsProxySetABTests(activity, "FAdsAB-PostBidding-X", "groupC");
        FadsProxy.FAdsProxySetABTests(activity, "FAdsAB-Mediation", "g");
        unity("NativeABTestStateReceived: {\"abTestName\":\"FAdsAB-Mediation\"");
        Thread.sleep(100);
        assertFalse(printed.toString(), printed.toString().contains("groupC") || printed.toString().contains("StateChanged"));
    }

    @Test
    public void anEngineStartEngagesTheStoredPostBiddingTest() throws Exception {
        // Set before any engine starts. The test then expects the feature-engaged message for this
        // stored test once V3 starts.
        FadsProxy.FAdsProxySetABTests(activity, "FAdsAB-PostBidding-X", "groupC");
        unity("NativeABTestStateChanged");
        startV3();
        unity("NativeABTestFeatureEngaged: {\"abTestName\":\"FAdsAB-PostBidding-X\",\"abGroupName\":\"groupC\"");
    }

    @Test
    public void configMapperReadsTheAndroidBlockFirstAndDefaultsToV3() {
        // No adsab block gives version 3, and the android block wins over the shared one.
        assertEquals(3, FadsProxyConfigMapper.Companion.getVersionFromConfig("{\"ads\":{}}"));
        assertEquals(2, FadsProxyConfigMapper.Companion.getVersionFromConfig(
                "{\"ads\":{\"adsab\":{\"version\":4},\"android\":{\"adsab\":{\"version\":2}}}}"));
        // The snake_case key wins over the camelCase one.
        assertEquals("snake", FadsProxyConfigMapper.Companion.getAbGroupFromConfig(
                "{\"adsab\":{\"abGroupName\":\"camel\",\"ab_group_name\":\"snake\"}}"));
        assertTrue(FadsProxyConfigMapper.Companion.isConfigMustBeChangedForced("{\"adsab\":{\"isForce\":1}}"));
        // Only an isForce of 1 counts as forced; 2 does not.
        assertFalse(FadsProxyConfigMapper.Companion.isConfigMustBeChangedForced("{\"adsab\":{\"isForce\":2}}"));
    }
}
