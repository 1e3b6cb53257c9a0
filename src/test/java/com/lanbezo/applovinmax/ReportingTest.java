/*
 * Checks the revenue and diagnostic reports that reach the ad listener, all captured as strings in
 * one shared list. A proxy listener records each call as its method name, first argument and, when
 * the second argument is a map, that map sorted by key, so the order of event parameters never
 * changes the text compared. Revenue trackers run either on a real background dispatcher, which
 * the test polls with waitFor, or on a scheduler that runs each task at once. The timing and ANR
 * tests drive the main looper and the shadowed ActivityManager, and the @After step resets the
 * static tracker and stops the watchdog threads.
 */
package com.lanbezo.applovinmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import anr.AnrDetector;
import features.ConfigFeatureChecker;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import revenue.FAdsUserReporting;
import revenue.FAdsUserReportingGroup;
import revenue.ImpressionRevenueListener;
import tracking.AdjustRevenueTracker;
import tracking.Ltv2RevenueTracker;
import tracking.LtvRevenueTracker;

/** The lanbezo V3 engine's reports as FAdsManager makes them: LTV, LTV 2 and Adjust revenue, long timings, ANRs. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the trackers and the ANR watchdog call the listener from background
     * threads while the test thread reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final FAdsParams params = new FAdsParams();
    private final FAdsApplovinMaxListener listener = (FAdsApplovinMaxListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{FAdsApplovinMaxListener.class}, (proxy, method, args) -> {
                calls.add(method.getName() + " " + args[0] + (args.length > 1 && args[1] instanceof Map ? " " + new TreeMap<>((Map<?, ?>) args[1]) : ""));
                return null;
            });

    /**
     * AdEventTracker keeps its listener in static state, and watchdog threads are found by name
     * and interrupted, so neither carries over into the next test.
     */
    @After
    public void stopWatchdogs() {
        AdEventTracker.reset();
        Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("|ANR-WatchDog|")).forEach(Thread::interrupt);
    }

    @Test
    public void ltvLtv2AndAdjustReportEachThresholdAndStepPointOfTheStoredRevenue() {
        // Sets the three trackers' thresholds and steps: LTV 1 and 0.5, LTV 2 0.5 and 0.25, Adjust
        // 1 and 0.5.
        FAdsConfigUtils.loadAdConfig(Robolectric.buildActivity(Activity.class).get(), params, "{\"ads\":{\"phone\":{\"ltv_reporting\":{\"threshold\":1,\"step\":0.5},"
                + "\"ltv_reporting_2\":{\"threshold\":0.5,\"step\":0.25},\"adjustReporting\":{\"threshold\":1,\"step\":0.5}}}}",
                null, "group", listener, () -> Unit.INSTANCE);
        // A real dispatcher, so each impression's work finishes later on another thread and the
        // loop below has to wait for it.
        TaskScheduler scheduler = new ThreadDispatcher(null);
        // One store is shared by all three trackers, and each keeps its own running sum under its
        // own key.
        KeyValueStore store = new SharedPrefsKeyValueStore(app);
        FAdsUserReporting[] trackers = {new LtvRevenueTracker(scheduler, store, params),
                new Ltv2RevenueTracker(scheduler, store, params), new AdjustRevenueTracker(scheduler, store, params)};
        for (FAdsUserReporting tracker : trackers) {
            tracker.setListener(listener);
        }
        // The group hands each impression to every tracker in the array.
        ImpressionRevenueListener group = new FAdsUserReportingGroup(trackers).setListener(listener);

        // Each row is the revenue of one impression and the running sum every tracker should have
        // stored after it: 0.6, then 0.6 + 0.6 = 1.2, then 1.2 + 0.5 = 1.7.
        String[][] impressions = {{"0.6", "0.6"}, {"0.6", "1.2"}, {"0.5", "1.7"}};
        // Running totals of listener calls. The first impression makes 2: one LTV update and LTV 2
        // reaching its 0.5 threshold. The second adds 5: an update, LTV at 1, LTV 2 at 0.75 and
        // 1.0, and Adjust at 1. The third adds 5 more: an update, LTV at 1.5, LTV 2 at 1.25 and
        // 1.5, and Adjust's step.
        int[] callsAfter = {2, 7, 12};
        for (int i = 0; i < impressions.length; i++) {
            group.onImpression(impressions[i][0], new HashMap<>(Map.of("network", "max")));
            String sum = impressions[i][1];
            int expected = callsAfter[i];
            // Waiting for both the call count and all three stored sums keeps the next impression
            // from being sent before this one's work is done.
            waitFor(() -> calls.size() == expected && Stream.of("fads_ltv_user_value", "fads_ltv_2_user_value", "fads_adjust_user_value")
                    .allMatch(key -> store.getString(key).equals(sum)));
        }

        assertEquals(List.of("FAdsOnUpdateLTVRevenue 0.6", "FAdsOnUpdateLTVRevenue 0.6", "FAdsOnUpdateLTVRevenue 0.5"), only("FAdsOnUpdateLTVRevenue"));
        // The "{" in the prefix keeps the ad_user_value_2 events out of this list.
        assertEquals(List.of("FAdsEvent ad_user_value {mediation=v3, network=max, step=0.5, threshold=1.0, value=1}",
                "FAdsEvent ad_user_value {mediation=v3, network=max, step=0.5, threshold=1.0, value=0.5}"), only("FAdsEvent ad_user_value {"));
        // One report a point passed: 0.5 at the threshold, then each step of 0.25 up to the sum.
        assertEquals(Stream.of("0.5", "0.25", "0.25", "0.25", "0.25")
                .map(v -> "FAdsEvent ad_user_value_2 {mediation=v3, network=max, step=0.25, threshold=0.5, value=" + v + "}").toList(),
                only("FAdsEvent ad_user_value_2"));
        // Adjust sends the whole sum at its threshold, then what was added since.
        assertEquals(List.of("FAdsAdjustReporting 1.2", "FAdsAdjustReporting 0.5"), only("FAdsAdjustReporting"));
    }

    @Test
    public void revenueThatCannotCountOrATrackerWithoutThresholdSendsNothing() {
        // Runs each scheduled Function0 right away on the calling thread, so no waiting is needed.
        TaskScheduler inline = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{TaskScheduler.class},
                (proxy, method, args) -> ((Function0<?>) args[0]).invoke());
        // Only the LTV tracker gets a threshold; the Adjust tracker is left without one.
        params.setLtvThreshold(0.5);
        params.setLtvStep(0.5);
        KeyValueStore store = new SharedPrefsKeyValueStore(app);
        LtvRevenueTracker ltv = new LtvRevenueTracker(inline, store, params);
        AdjustRevenueTracker adjust = new AdjustRevenueTracker(inline, store, params);
        ltv.setListener(listener);
        adjust.setListener(listener);

        // A negative amount and a non-numeric one are both left out of the sum, so the LTV key
        // stays empty and nothing is reported.
        ltv.dispatchEvent("-1", new HashMap<>());
        ltv.dispatchEvent("abc", new HashMap<>());
        adjust.dispatchEvent("2", new HashMap<>());

        assertEquals("", store.getString("fads_ltv_user_value"));
        // The Adjust tracker still adds the revenue to its sum, but with no threshold it reports
        // nothing.
        assertEquals("2", store.getString("fads_adjust_user_value"));
        assertEquals(List.of(), calls);
    }

    @Test
    public void aThresholdWithoutStepReportsTheWholeSumWhenFirstReached() {
        TaskScheduler inline = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{TaskScheduler.class},
                (proxy, method, args) -> ((Function0<?>) args[0]).invoke());
        // With no step set, the event carries step=-1.0. The sums 0.6 and then 1.2 give a single
        // report, and it holds the whole sum once 1.0 is passed.
        params.setLtvThreshold(1);
        LtvRevenueTracker ltv = new LtvRevenueTracker(inline, new SharedPrefsKeyValueStore(app), params);
        ltv.setListener(listener);

        ltv.dispatchEvent("0.6", new HashMap<>(Map.of("network", "max")));
        ltv.dispatchEvent("0.6", new HashMap<>(Map.of("network", "max")));

        assertEquals(List.of("FAdsEvent ad_user_value {mediation=v3, network=max, step=-1.0, threshold=1.0, value=1.2}"), calls);
    }

    @Test
    public void onlyATimingLongerThanItsFormatsConfiguredTimeIsReported() {
        // 3 s for interstitials. Of the timed loops below, 4 s is over the limit and is reported,
        // while 2 s is not.
        params.setInterstitialLongWaterfall(3f);
        AdEventTracker.init(listener, params);
        for (int seconds : new int[]{4, 2}) {
            FAdsWaterfallLogger.startInterstitialTimer();
            // Moves the looper's clock forward by the given time, which the waterfall timer
            // measures.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            FAdsWaterfallLogger.reportInterstitialLongWaterfall(null, true, null);
        }
        // The rewarded time is not set (0): its timings are never reported.
        FAdsWaterfallLogger.startRewardedTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        FAdsWaterfallLogger.reportRewardedLongWaterfall(null, true, null);
        // After the reset the tracker no longer has the listener, so this 4 s timing, though over
        // the limit, is not recorded.
        AdEventTracker.reset();
        FAdsWaterfallLogger.startInterstitialTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        FAdsWaterfallLogger.reportInterstitialLongWaterfall(null, true, null);

        assertEquals(List.of("FAdsEvent ad_interstitial_longwaterfall {mediation=v3, success=1, time_1s=4.0}"), calls);
    }

    @Test
    public void aMainThreadStuckPastTheWatchdogIsReportedOnTheNextStart() {
        params.setAnrDetector(true);
        ConfigFeatureChecker features = new ConfigFeatureChecker(params);
        // The file the watchdog writes and the next check reads and deletes.
        File saved = new File(app.getFilesDir(), "fads_anr.bin");

        // The watchdog starts on a thread of its own, and its tick posted to the main looper is
        // never run here.
        new AnrDetector(listener, features).startAnrDetector(app);
        // The main looper runs nothing meanwhile: the watchdog's tick waits past its 5 s and it saves the time.
        waitFor(() -> saved.length() == 8);
        // A second detector stands for the next start. Its check reads the saved file, reports
        // through the old API and deletes the file. The loop idles the main looper because the
        // check runs work there.
        new AnrDetector(listener, features).scheduleAnrCheck(app);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !calls.isEmpty() && !saved.exists();
        });

        assertEquals(List.of("FAdsEvent ad_sdk_data {detect_new_api=0, detect_old_api=1, event=anr_detector, mediation=v3}"), calls);
    }

    @Test
    public void anAnrTheSystemKeptIsReportedOnceAndOnlyForThisProcess() {
        params.setAnrDetector(true);
        // Without the watcher, only the system's exit records can be reported through the new API.
        params.setAnrDetectorWatcherDisabled(true);
        AnrDetector detector = new AnrDetector(listener, new ConfigFeatureChecker(params));
        long now = System.currentTimeMillis();
        // An ANR exit of this process one second ago, so it is newer than any earlier check.
        addExit(Application.getProcessName(), now - 1_000);

        detector.scheduleAnrCheck(app);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !calls.isEmpty();
        });
        // The next start: that ANR is older than the last check, and a newer one is another process's.
        addExit("other.process", now + 60_000);
        // The timestamp of the last check. Waiting for the clock to pass it lets the next check
        // save a different value, which shows that the check has finished.
        long checked = detector.getLastSessionTs(app);
        waitFor(() -> System.currentTimeMillis() > checked);
        // This check must report nothing: this process's ANR is older than the saved time, and the
        // newer one belongs to another process.
        detector.scheduleAnrCheck(app);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return detector.getLastSessionTs(app) != checked;
        });

        assertEquals(List.of("FAdsEvent ad_sdk_data {detect_new_api=1, detect_old_api=unsupported, event=anr_detector, mediation=v3}"), calls);
    }

    private void addExit(String process, long timestamp) {
        // Adds an exit record with reason ANR to the shadowed ActivityManager, which the new-API
        // check then reads.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(timestamp).build());
    }

    /**
     * Filters by prefix, keeping the order in which the calls arrived.
     */
    private List<String> only(String prefix) {
        return calls.stream().filter(call -> call.startsWith(prefix)).toList();
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 20 s. An interrupt while sleeping is
     * turned into an assertion failure.
     */
    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
