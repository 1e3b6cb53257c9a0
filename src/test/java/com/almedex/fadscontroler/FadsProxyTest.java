package com.almedex.fadscontroler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.HappyColorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The facade as the game drives it: FadsProxy statics on the running activity, callbacks read from
 * what the Unity stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class FadsProxyTest {
    private static final String CONFIG_V4 = "{\"ads\":{\"adsab\":{\"version\":4,\"ab_group_name\":\"groupB\"}}}";
    private static final String CONFIG_V3 = "{\"ads\":{\"adsab\":{\"version\":3,\"ab_group_name\":\"groupA\"}}}";

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The facade keeps its state in statics for the life of the process: each test starts a
        // fresh one.
        Field module = FadsProxy.class.getDeclaredField("fAdsVersionModule");
        module.setAccessible(true);
        module.set(null, new DefaultVersion());
        Field gate = FadsProxy.class.getDeclaredField("fAdsVersionDefaultModule");
        gate.setAccessible(true);
        ((AtomicInteger) gate.get(null)).set(0);
        for (Field field : FadsProxyStorage.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, null);
            }
        }
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
    }

    @After
    public void stop() {
        System.setOut(stdout);
    }

    /** Runs the main looper while the facade's background thread works, until Unity got the line. */
    private String unity(String message) throws InterruptedException {
        String line = "UnitySendMessage FAdsManager." + message;
        for (int i = 0; i < 500 && !printed.toString().contains(line); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        String all = printed.toString();
        assertTrue("Unity never got " + line + " in:\n" + all, all.contains(line));
        return all;
    }

    @Test
    public void aConfigPicksTheEngineAndTheGameHearsItStarted() throws Exception {
        assertEquals("v0", FadsProxy.FAdsVersion());
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V4, "ads", "fromPlugin");
        String sent = unity("SdkInitialized");
        assertEquals("v4", FadsProxy.FAdsVersion());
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
        FadsProxyStorage.writeToFile(activity, CONFIG_V3, "ads", null);
        FadsProxy.FAdsProxyFailConfig(activity);
        unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
    }

    @Test
    public void aFailedConfigWithNothingStoredUsesTheShippedOne() throws Exception {
        FadsProxy.FAdsProxyFailConfig(activity);
        unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
        assertEquals(3, FadsProxyStorage.getMediationVersion());
    }

    @Test
    public void onceAnEngineRunsAForcedChangeIsOnlyStoredForTheNextStart() throws Exception {
        FadsProxy.FAdsProxyInitializeConfig(activity, CONFIG_V3, "ads", "first");
        unity("SdkInitialized");
        FadsProxy.FAdsProxyInitializeConfig(activity,
                "{\"ads\":{\"adsab\":{\"version\":4,\"ab_group_name\":\"groupB\",\"isForce\":1}}}", "ads", "second");
        for (int i = 0; i < 100 && FadsProxyStorage.getMediationVersion() != 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, FadsProxyStorage.getMediationVersion());
        assertEquals("v3", FadsProxy.FAdsVersion());
    }

    @Test
    public void anUnsupportedVersionRunsV3WithTheDefaultGroup() throws Exception {
        FadsProxy.FAdsProxyInitializeConfig(activity,
                "{\"ads\":{\"adsab\":{\"version\":9,\"ab_group_name\":\"b\"}}}", "ads", "x");
        String sent = unity("SdkInitialized");
        assertEquals("v3", FadsProxy.FAdsVersion());
        assertTrue(sent, sent.contains("\"stringValue\":\"default\""));
    }

    @Test
    public void configMapperReadsTheAndroidBlockFirstAndDefaultsToV3() {
        assertEquals(3, FadsProxyConfigMapper.Companion.getVersionFromConfig("{\"ads\":{}}"));
        assertEquals(2, FadsProxyConfigMapper.Companion.getVersionFromConfig(
                "{\"ads\":{\"adsab\":{\"version\":4},\"android\":{\"adsab\":{\"version\":2}}}}"));
        assertEquals("snake", FadsProxyConfigMapper.Companion.getAbGroupFromConfig(
                "{\"adsab\":{\"abGroupName\":\"camel\",\"ab_group_name\":\"snake\"}}"));
        assertTrue(FadsProxyConfigMapper.Companion.isConfigMustBeChangedForced("{\"adsab\":{\"isForce\":1}}"));
        assertFalse(FadsProxyConfigMapper.Companion.isConfigMustBeChangedForced("{\"adsab\":{\"isForce\":2}}"));
    }
}
