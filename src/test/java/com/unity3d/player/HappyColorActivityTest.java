/*
 * Drives the game's launcher activity through Robolectric and checks that the static native
 * helpers answer from that running activity. Each test builds and sets up a fresh activity, which
 * becomes the player's current activity, and the tear-down destroys it. Screen metrics, touch
 * positions, advertising-id results, trim-memory callbacks, ringer mode and battery temperature
 * are each checked against values fed in through the framework or its shadows.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HappyColorActivityTest {
    /**
     * Kept so that recreate and the tear-down act on the same activity's lifecycle.
     */
    private ActivityController<HappyColorActivity> controller;
    private HappyColorActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Ends each test's activity lifecycle before the next test builds its own.
        controller.destroy();
    }

    @Test
    public void startsAndAnswersScreenQueriesFromTheRunningActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Must equal the running activity's display metrics exactly; the height is only checked to
        // be positive.
        assertEquals(width, AndroidNative.getScreenWidth());
        assertTrue(AndroidNative.getScreenHeight() > 0);
        assertEquals(activity.getResources().getDisplayMetrics().xdpi, AndroidNative.getDpi(), 0.01f);
    }

    @Test
    public void touchesOnThePlayerAreTrackedWithYFromTheBottom() {
        UnityPlayer player = activity.getUnityPlayer();
        // Lays the player out 1920 pixels tall, which gives the flipped Y axis a known base.
        player.layout(0, 0, 100, 1920);
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40f, 300f, 0));
        assertEquals(40f, AndroidNative.getTouchX(0), 0f);
        // Y is measured from the bottom: 1920 minus the touch's 300 gives 1620.
        assertEquals(1620f, AndroidNative.getTouchY(0), 0f);
        // An up keeps the last position.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90f, 10f, 0));
        assertEquals(40f, AndroidNative.getTouchX(0), 0f);
    }

    @Test
    public void advertisingIdLoadsOnTheExecutorThenCallsBack() throws Exception {
        // A recreated activity gets a working executor again.
        controller.recreate();
        CountDownLatch done = new CountDownLatch(1);
        // The callback runs once loading finishes on the executor; the latch lets the test wait up
        // to 5 seconds for it.
        AndroidNative.loadAdvertisingId(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        StringResult id = AndroidNative.getAdvertisingId();
        assertFalse(id.getIsFailure());
        // 36 characters, the length of a hyphenated UUID string.
        assertEquals(36, id.getValue().length());
        assertFalse(AndroidNative.getIsLimitAdTrackingEnabled().getValue());
    }

    @Test
    public void failedResultsReportTheClassWhenTheMessageIsBlank() {
        // A failure whose message is only whitespace, so both results carry the exception's class
        // text as their error.
        AdvertisingId.INSTANCE.fail(new IOException(" "));
        assertTrue(AndroidNative.getAdvertisingId().getIsFailure());
        assertEquals("class java.io.IOException", AndroidNative.getIsLimitAdTrackingEnabled().getError());
        // A message that is not blank is kept as the error unchanged.
        assertEquals("disk", StringResult.failure(new IOException("disk")).getError());
    }

    @Test
    public void onlyCriticalTrimLevelsReachTheCallbacksOnTheExecutor() throws Exception {
        List<String> levels = new ArrayList<>();
        CountDownLatch two = new CountDownLatch(2);
        AndroidNative.setCallbacks(level -> {
            // Records each level name together with whether the callback ran on a thread whose
            // name starts with happy_color_thread_.
            levels.add(level + "@" + Thread.currentThread().getName().startsWith("happy_color_thread_"));
            two.countDown();
        });
        // UI_HIDDEN is below the critical levels and must give no callback, so only the next two
        // calls count the latch down.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(two.await(5, TimeUnit.SECONDS));
        // Both order and thread are checked: the two critical levels arrived in dispatch order,
        // each on an executor thread.
        assertEquals(List.of("TRIM_MEMORY_RUNNING_CRITICAL@true", "TRIM_MEMORY_COMPLETE@true"), levels);
    }

    @Test
    public void onlyTheNormalRingerModeIsAudible() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Only RINGER_MODE_NORMAL counts as audible; vibrate already reads as silent.
        assertFalse(AndroidNative.isSilentMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(AndroidNative.isSilentMode());
    }

    @Test
    public void batteryTemperatureIsInTenthsAndMissingIsMinusOne() {
        // No battery broadcast has been sent yet, so the missing temperature reads as -1.
        assertEquals(-1f, AndroidNative.getBatteryTemperatureCelsius(), 0f);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2.
        assertEquals(31.2f, AndroidNative.getBatteryTemperatureCelsius(), 0.001f);
    }
}
