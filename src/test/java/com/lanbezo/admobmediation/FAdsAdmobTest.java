/*
 * Drives the lanbezo V4 ad engine through FAdsAdmob's static facade with a Robolectric activity. A
 * listener writes callbacks and events into a thread-safe list, and helpers search that list, some
 * of them polling because reporters call back from a background thread. Most tests enable a format
 * first, then initialize from a JSON config and run the main looper for fixed spans so that loads,
 * shows and closes complete. Other tests build the storage, the click-resume time tracker, the
 * feature provider and the consent path directly.
 */
package com.lanbezo.admobmediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lanbezo.admobmediation.banner.BannerTouchBlockSettings;
import com.lanbezo.admobmediation.featureprovider.AdsFeature;
import com.lanbezo.admobmediation.featureprovider.DefaultFeatureProvider;
import com.unity3d.player.HappyColorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The lanbezo V4 engine's jobs through FAdsAdmob, as the facade drives them, with a listener that records. */
@RunWith(RobolectricTestRunner.class)
public class FAdsAdmobTest {
    /**
     * Tests derive variants with String.replace on exact substrings
     * ("delayInterstitialInterstitial\":0", "\"settings\":{}", the interstitial/rewarded pair,
     * "ca-app-pub-0/rewarded"); if CONFIG changes, those substrings must still match or the
     * variant silently becomes CONFIG itself.
     */
    private static final String CONFIG = "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"ca-app-pub-0/banner\","
            + "\"interstitialAdUnit\":\"ca-app-pub-0/inter\",\"rewardedAdUnit\":\"ca-app-pub-0/rewarded\","
            + "\"delayInterstitialInterstitial\":0,\"delayRewardedInterstitial\":0,"
            + "\"banner\":{},\"interstitial\":{},\"rewarded\":{},\"settings\":{}}}}";

    // Reporters call the listener from their background thread.
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<HappyColorActivity> controller;
    private HappyColorActivity activity;
    /**
     * Set by FAdsBannerPosition so the banner tests can inspect the placed view.
     */
    private View bannerView;

    /**
     * FAdsEvent entries are written as the name followed by the params map's toString, which is
     * why tests search for text such as "user_id=user-42" or "state=ok_downloaded". Adjust
     * reporting and immediate events are ignored, except for immediate Adjust events, which are
     * recorded by token.
     */
    private final FAdsAdmobMediationListener listener = new FAdsAdmobMediationListener() {
        @Override public void FAdsAdMobInitialized() { calls.add("initialized"); }
        @Override public void FAdsAdjustReporting(double revenue, String partner, String type, String id) { }
        @Override public void FAdsBannerPosition(View view, int width, int height) {
            bannerView = view;
            calls.add("bannerPosition " + width + "x" + height);
        }
        @Override public void FAdsEndedFullscreen() { calls.add("endedFullscreen"); }
        @Override public void FAdsEvent(String name, HashMap<String, String> params, int level) { calls.add(name + " " + params); }
        @Override public void FAdsEventImmediately(String name, HashMap<String, String> params, int level) { }
        @Override public void FAdsEventImmediatelyAdjust(String token, HashMap<String, String> params, int level) { calls.add("adjust " + token); }
        @Override public void FAdsShouldReward() { calls.add("shouldReward"); }
        @Override public void FAdsStartedFullscreen() { calls.add("startedFullscreen"); }
    };

    @Before
    public void start() {
        // The device starts the app's content providers (androidx.startup's among them) first.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.norsalix.art.coloring.color.number.androidx-startup").close();
        controller = Robolectric.buildActivity(HappyColorActivity.class).setup();
        activity = controller.get();
        // The facade's listener is static, so each test sets it again after building its own
        // activity.
        FAdsAdmob.setListener(listener);
    }

    @After
    public void stop() {
        controller.destroy();
        // Gives the tasks posted by the activity's destruction 100 ms of looper time to run before
        // the next test starts.
        idle(100);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void initialize(String config) {
        FAdsAdmob.initializeConfig(activity, config, null, null);
        // Three seconds of looper time for initialization before the test asserts on isInit and
        // the listener.
        idle(3000);
    }

    private boolean called(String prefix) {
        // Iterating a synchronizedList has to hold the list's own lock, or a background add during
        // the loop could throw.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    /** Waits up to two seconds for a call that a background thread makes. */
    private boolean awaitCall(String prefix) throws InterruptedException {
        // At most 200 rounds of 10 ms sleep plus 10 ms of looper time, about two seconds; the
        // result is rechecked once after the loop ends.
        for (int i = 0; i < 200 && !called(prefix); i++) {
            Thread.sleep(10);
            idle(10);
        }
        return called(prefix);
    }

    @Test
    public void initializesFromTheConfigAndTellsTheListener() {
        // The user id is set before initializing and later appears among the ad_initialized
        // params.
        FAdsAdmob.fadsSetUserId("user-42");
        assertFalse(FAdsAdmob.isInit());
        initialize(CONFIG);
        assertTrue(FAdsAdmob.isInit());
        assertTrue(called("initialized"));
        assertTrue(called("ad_initialized"));
        assertTrue(calls.toString().contains("user_id=user-42"));
        assertTrue(calls.toString().contains("state=ok_downloaded"));
    }

    @Test
    public void initializesWithoutInterstitialAndRewardedBlocks() {
        initialize(CONFIG.replace(",\"interstitial\":{},\"rewarded\":{}", ""));
        assertTrue(FAdsAdmob.isInit());
        assertTrue(called("initialized"));
    }

    @Test
    public void aConfigWithoutItsAdsBlockLeavesTheEngineUninitialized() {
        // Without an "ads" block, initialization neither completes nor reaches the listener.
        initialize("{\"other\":{}}");
        assertFalse(FAdsAdmob.isInit());
        assertFalse(called("initialized"));
    }

    @Test
    public void interstitialLoadsShowsReportsRevenueAndLoadsAgain() throws InterruptedException {
        FAdsAdmob.fadsEnableInterstitial(activity, true);
        // Readiness comes back as an FAdsAdTypes constant. The test pins which one is returned
        // before initializing and which one is returned afterwards.
        assertEquals(FAdsAdTypes.INTERSTITIAL_TYPE, FAdsAdmob.interstitialReadyStatus());
        // Mapping the impression event to a token and marking Adjust as initialized is what makes
        // the show also produce "adjust token-1".
        FAdsAdmob.setAdjustEventToken("ad_interstitial_impression_v2", "token-1");
        FAdsAdmob.setAdjustInitialized(true);
        initialize(CONFIG);
        assertEquals(FAdsAdTypes.UNKNOWN_TYPE, FAdsAdmob.interstitialReadyStatus());

        FAdsAdmob.interstitialShow("level_end", "sub");
        idle(2000);
        assertTrue(called("ad_interstitial_show"));
        assertTrue(called("startedFullscreen"));
        assertTrue(called("ad_interstitial_impression"));
        assertTrue(called("adjust token-1"));
        assertTrue(called("endedFullscreen"));
        // Bounded at about two seconds; if the revenue is still zero, the assertion below fails.
        for (int i = 0; i < 200 && FAdsAdmob.getLTVRevenue(activity) == 0; i++) {
            Thread.sleep(10); // the reporters keep the revenue from their background thread
        }
        assertEquals(0.01, FAdsAdmob.getLTVRevenue(activity), 1e-9);
        assertEquals(FAdsAdTypes.UNKNOWN_TYPE, FAdsAdmob.interstitialReadyStatus());
    }

    @Test
    public void anInterstitialWaitsOutItsDelayAfterAShow() {
        FAdsAdmob.fadsEnableInterstitial(activity, true);
        // With a 30 s interstitial delay, the status after a show differs from the zero-delay run
        // above, where it returns to UNKNOWN_TYPE.
        initialize(CONFIG.replace("\"delayInterstitialInterstitial\":0", "\"delayInterstitialInterstitial\":30"));
        FAdsAdmob.interstitialShow("level_end", "sub");
        idle(2000);
        assertEquals(FAdsAdTypes.REWARDED_VIDEO_TYPE, FAdsAdmob.interstitialReadyStatus());
    }

    @Test
    public void revenueOverTheLtvThresholdIsReported() throws InterruptedException {
        FAdsAdmob.fadsEnableInterstitial(activity, true);
        // The preceding test shows that one interstitial show brings the lifetime revenue to 0.01,
        // which exceeds this 0.005 threshold, so the ad_user_value event must follow.
        initialize(CONFIG.replace("\"settings\":{}", "\"settings\":{},\"ltv_reporting\":{\"threshold\":0.005}"));
        FAdsAdmob.interstitialShow("level_end", "sub");
        idle(2000);
        assertTrue(awaitCall("ad_user_value {"));
        assertTrue(calls.toString().contains("threshold=0.005"));
    }

    @Test
    public void theStorageTellsAStoredKeyFromAStoredFalse() {
        PreferencesStorage storage = new PreferencesStorage(activity);
        storage.putString("name", "x");
        storage.putBoolean("flag", false);
        assertTrue(storage.containsKey("name"));
        assertTrue(storage.containsKey("flag"));
        assertFalse(storage.containsKey("absent"));
        // containsKey sees the key even though its stored value is false, so callers can tell a
        // stored false from a missing key.
        assertFalse(storage.getBoolean("flag"));
    }

    @Test
    public void anAdClickIsTimedWhenTheAppComesBack() {
        FAdsParams params = new FAdsParams();
        params.setClickResumeTimeHandler(true); // the config's isClickResumeTimeHandler
        f.BackgroundTimeTracker2 tracker = new f.BackgroundTimeTracker2(listener, new DefaultFeatureProvider(params), params);
        // singletonMap is immutable and is not a HashMap, so it is copied into one before the
        // event is tracked.
        tracker.trackEvent("ad_interstitial_click", new HashMap<>(Collections.singletonMap("network", "AdMob")));
        tracker.recordClickResume();
        idle(500);
        tracker.onAppResumed();
        // The message argument prints every recorded call if the timed event is missing.
        assertTrue(calls.toString(), calls.toString().contains("event=time_ad_interstitial_click"));
    }

    @Test
    public void blockZonesTurnOnTouchBlockingAndPackagesTurnOnEdgeToEdge() throws Exception {
        FAdsParams params = new FAdsParams();
        String side = "{\"padding\":\"left\",\"value\":10}";
        // One block rect for AdMob, with all four sides set to 10 of left padding, is enough to
        // switch zone blocking on; an empty edgeToEdgeSupport list leaves edge-to-edge unblocked.
        BannerTouchBlockSettings.Companion.parseSettings(activity, new JSONObject("{\"blockBannerTouches\":{\"rects\":[{\"identity\":\"close\","
                + "\"networks\":[\"AdMob\"],\"horz1\":" + side + ",\"horz2\":" + side + ",\"vert1\":" + side + ",\"vert2\":" + side + "}]}}"), params);
        c.EdgeToEdgeParser.Companion.parseSupportedPackages(new JSONObject("{\"edgeToEdgeSupport\":[]}"), params);
        // The provider is built once and still reflects the later changes to params, so it reads
        // params each time it is asked.
        DefaultFeatureProvider features = new DefaultFeatureProvider(params);
        assertTrue(features.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE));
        assertFalse(features.isBlocked(AdsFeature.ADS_EDGE_TO_EDGE_SUPPORT));

        // Null zones switch zone blocking off again, and a config without edgeToEdgeSupport blocks
        // edge-to-edge.
        BannerTouchBlockSettings.Companion.applyBlockZones(params, null);
        c.EdgeToEdgeParser.Companion.parseSupportedPackages(new JSONObject("{}"), params);
        assertFalse(features.isBlocked(AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE));
        assertTrue(features.isBlocked(AdsFeature.ADS_EDGE_TO_EDGE_SUPPORT));
    }

    @Test
    public void rewardedShowsAndRewards() {
        FAdsAdmob.fadsEnableRewarded(activity, true);
        initialize(CONFIG);
        assertEquals(FAdsAdTypes.UNKNOWN_TYPE, FAdsAdmob.rewardedReadyStatus());

        FAdsAdmob.rewardedShow("bonus", "sub");
        idle(2000);
        assertTrue(called("ad_rewarded_show"));
        assertTrue(called("shouldReward"));
        assertTrue(called("ad_rewarded_close"));
    }

    @Test
    public void aSecondRewardedShowIsNotTakenForAFailedOne() {
        FAdsAdmob.fadsEnableRewarded(activity, true);
        initialize(CONFIG);
        FAdsAdmob.rewardedShow("bonus", "sub");
        idle(2000);
        // Cleared so that the assertions below see only the second show's calls.
        calls.clear();
        FAdsAdmob.rewardedShow("bonus", "sub");
        idle(6000);
        assertTrue(called("shouldReward"));
        assertFalse(calls.toString(), called("ad_rewarded_fail"));
    }

    @Test
    public void rewardedWithoutItsAdUnitStaysUnavailable() {
        FAdsAdmob.fadsEnableRewarded(activity, true);
        initialize(CONFIG.replace("ca-app-pub-0/rewarded", ""));
        assertEquals(FAdsAdTypes.INTERSTITIAL_TYPE, FAdsAdmob.rewardedReadyStatus());
    }

    @Test
    public void bannerLoadsShowsAtTheBottomAndHides() {
        FAdsAdmob.fadsEnableBanner(activity, true);
        initialize(CONFIG);
        assertTrue(called("ad_banner_cached"));

        FAdsAdmob.bannerShow(activity, "main", "sub");
        idle(1000);
        assertTrue(called("bannerPosition 320x50"));
        assertNotNull(bannerView.getParent());
        // With a zero argument, the applied height equals the banner's 50 px height.
        assertEquals(50, FAdsAdmob.fAdsApplyBannerHeight(activity, 0));

        FAdsAdmob.bannerHide();
        idle(500);
        assertEquals(View.GONE, bannerView.getVisibility());
    }

    @Test
    public void aDisabledBannerIsNotShown() {
        // The banner was never enabled, so a show neither positions a view nor adds a tagged
        // container to the window.
        initialize(CONFIG);
        FAdsAdmob.bannerShow(activity, "main", "sub");
        idle(1000);
        assertFalse(called("bannerPosition"));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("main_banner_container"));
    }

    @Test
    public void refusedConsentAndCcpaOptOutReachTheNetworks() {
        // A CCPA opt-out combined with refused consent sets the npa extra to "1" and writes
        // "false" to both Unity Ads metadata consent keys; granting consent afterwards flips
        // gdpr.consent to "true".
        FAdsAdmob.setCCPA(activity, true, true);
        FAdsAdmob.grantConsent(activity, false);
        idle(100);
        assertEquals("1", d.AdMobHelper.INSTANCE.getNpaExtras().getString("npa"));
        assertEquals("false", activity.getSharedPreferences("unityads-metadata", 0).getString("gdpr.consent", null));
        assertEquals("false", activity.getSharedPreferences("unityads-metadata", 0).getString("privacy.consent", null));

        FAdsAdmob.grantConsent(activity, true);
        idle(100);
        assertEquals("true", activity.getSharedPreferences("unityads-metadata", 0).getString("gdpr.consent", null));
    }
}
