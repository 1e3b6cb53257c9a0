/*
 * Drives the facade's static entry points, from the game side and from the Flutter plugin, through
 * initialize, consent, interstitial and banner flows. Because the facade keeps its state in static
 * fields, start() resets those fields by reflection, redirects System.out, starts the providers
 * and builds a HappyColorActivity; stop() tears the activity down and restores stdout. Callbacks
 * are seen only as printed lines, so every check waits through idleUntil. That method lets
 * background work run while it steps the main looper, and each check then asserts on the whole
 * printed output.
 */
package com.lanbezo.fadscontroler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanbezo.fads_flutter.FAdsAndroid;
import com.unity3d.player.HappyColorActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The lanbezo facade as the game (FadsProxy) and a Flutter host (FAdsAndroid) drive it, on the V4
 * engine; callbacks read from what the Unity stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class FadsProxyTest {
    /**
     * A version 4 config with A/B group groupB, three ad unit ids and both interstitial delays set
     * to 0. The v3 test reuses it by replacing the version field.
     */
    private static final String CONFIG_V4 = "{\"ads\":{\"adsab\":{\"version\":4,\"ab_group_name\":\"groupB\"},"
            + "\"phone\":{\"bannerAdUnit\":\"ca-app-pub-0/banner\",\"interstitialAdUnit\":\"ca-app-pub-0/inter\","
            + "\"rewardedAdUnit\":\"ca-app-pub-0/rewarded\",\"delayInterstitialInterstitial\":0,\"delayRewardedInterstitial\":0,"
            + "\"banner\":{},\"interstitial\":{},\"rewarded\":{},\"settings\":{}}}}";

    /**
     * Printed lines are the only way the tests observe the Unity and Flutter callbacks.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ActivityController<HappyColorActivity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The facade keeps its state in statics for the life of the process: each test starts a
        // fresh one.
        Field module = FadsProxy.class.getDeclaredField("fAdsVersionModule");
        module.setAccessible(true);
        // DefaultVersion is the engine in place before any config is read, which is why the first
        // test expects "v0".
        module.set(null, new DefaultVersion());
        Field gate = FadsProxy.class.getDeclaredField("fAdsVersionDefaultModule");
        gate.setAccessible(true);
        ((AtomicInteger) gate.get(null)).set(0);
        FadsProxy.FAdsProxySetDelegate(null);
        // Clears every public non-final field of the storage class. Final fields are skipped
        // because they cannot be set.
        for (Field field : FadsProxyStorage.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, null);
            }
        }
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        Start.startProviders();
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // The activity is destroyed before stdout is restored, so anything printed while it shuts
        // down still goes into the buffer.
        controller.pause().stop().destroy();
        System.setOut(stdout);
    }

    /** Runs the main looper while the facade's background thread works, until done (at most 30 s). */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 10 ms for the background thread and then moves the main looper 10 ms
        // ahead. The loop gives up silently at 30 s, leaving the failure to the caller's
        // assertion.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits until Unity got the message; returns all that was printed. */
    private String unity(String message) throws InterruptedException {
        return printed("UnitySendMessage FAdsManager." + message);
    }

    private String printed(String line) throws InterruptedException {
        idleUntil(() -> printed.toString().contains(line));
        String all = printed.toString();
        // The failure message includes everything printed, so a missing callback can be traced.
        assertTrue("Never got " + line + " in:\n" + all, all.contains(line));
        return all;
    }

    @Test
    public void aConfigPicksTheEngineAndTheGameHearsItStartedWithTheConsentGiven() throws Exception {
        assertEquals("v0", FadsProxy.FAdsVersion());
        // Consent is granted before initialization, so consent_state "granted" is among the
        // SdkInitialized parameters.
        FadsProxy.FAdsProxyGrantConsent(activity, true);
        // The last argument comes back as the config_id parameter.
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V4, null, "fromPlugin");
        String sent = unity("SdkInitialized");
        assertEquals("v4", FadsProxy.FAdsVersion());
        assertTrue(sent, sent.contains("{\"name\":\"ab_group_name\",\"type\":1,\"stringValue\":\"groupB\"}"));
        assertTrue(sent, sent.contains("{\"name\":\"config_id\",\"type\":1,\"stringValue\":\"fromPlugin\"}"));
        assertTrue(sent, sent.contains("{\"name\":\"consent_state\",\"type\":1,\"stringValue\":\"granted\"}"));
        assertEquals(4, FadsProxyStorage.getMediationVersion());
        assertEquals("groupB", FadsProxyStorage.getMediationAbGroup());
    }

    @Test
    public void anInterstitialShowsFullscreenAndItsRevenueAddsUp() throws Exception {
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V4, null, "t");
        unity("SdkInitialized");
        FadsProxy.FAdsProxyEnableInterstitial(activity, true);
        // Waiting for the cached event first makes sure there is an interstitial to show.
        unity("AdsEvent: {\"eventName\":\"ad_interstitial_cached\"");
        FadsProxy.FAdsProxyInterstitialShow("level_end", "tag");
        unity("NativeStartedFullscreen");
        unity("AdsEvent: {\"eventName\":\"ad_interstitial_close\"");
        // The revenue is added up on the engine's background thread.
        idleUntil(() -> FadsProxy.FAdsLTVRevenue(activity) > 0);
        // The sum of revenue from the one interstitial shown.
        assertEquals(0.01, FadsProxy.FAdsLTVRevenue(activity), 1e-9);
        assertEquals("gprs", FadsProxy.FAdsProxyGetConnectionType(activity));
    }

    @Test
    public void aVersion3ConfigRunsTheApplovinEngine() throws Exception {
        // The same config with version 3 selects the v3 engine, and "mediation" becomes "v3" in
        // the parameters.
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V4.replace("\"version\":4", "\"version\":3"), null, "t");
        unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
        FadsProxy.FAdsProxyEnableInterstitial(activity, true);
        unity("AdsEvent: {\"eventName\":\"ad_interstitial_cached\"");
        FadsProxy.FAdsProxyInterstitialShow("level_end", "tag");
        unity("NativeEndedFullscreen");
        assertTrue(printed.toString().contains("{\"name\":\"mediation\",\"type\":1,\"stringValue\":\"v3\"}"));
    }

    @Test
    public void aFlutterHostDrivesTheSameFacadeAndHearsItsCallbacks() throws Exception {
        // Attaching the plugin sends the callbacks to the Flutter channel instead of Unity, as the
        // last assertion checks.
        new FAdsAndroid().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity, new BinaryMessenger(), new TextureRegistry()));
        FAdsAndroid.InitializeAds(activity, false, true, CONFIG_V4, null, "q");
        printed("flutter com.lanbezo/sdk/platform/callbacks.SdkInitialized: null");
        assertEquals("v4", FAdsAndroid.GetMediationName());
        FAdsAndroid.EnableAds(activity, 1);
        FAdsAndroid.ShowBanner(activity, "bottom", "tag");
        printed("flutter com.lanbezo/sdk/platform/callbacks.AdsEvent: {\"eventName\":\"ad_banner_impression\"");
        // Under this config, 360 maps to a banner height of 50.
        assertEquals(50, FAdsAndroid.ApplyBannerHeight(activity, 360));
        assertFalse(printed.toString().contains("UnitySendMessage"));
    }
}
