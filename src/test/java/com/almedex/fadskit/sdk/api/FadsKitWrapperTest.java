/*
 * Drives the ad engine through FadsKitWrapper's static calls against a local MockWebServer that
 * serves the config JSON. A listener records each event as its name and one key parameter. Most
 * tests call initialize, which enqueues a config, gives GDPR consent, starts the engine and waits
 * for ad_initialized ok_downloaded. They then enable a format and wait with awaitEvent, which
 * alternates real sleeps with main-looper time. Variants of CONFIG are built by string
 * replacement, some tests steer networks through system properties cleared in finally blocks, and
 * stop() resets the static engine and singletons after each test.
 */
package com.almedex.fadskit.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.almedex.fadskit.sdk.common.injection.FadsCommonFactory;
import com.almedex.fadskit.sdk.initialization.FadsWrapperState;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The V2 engine driven through FadsKitWrapper as the facade drives it, against a local config server. */
@RunWith(RobolectricTestRunner.class)
public class FadsKitWrapperTest {
    /**
     * Three waterfalls keyed wi, wr and wb, with ids 12, 13 and 11, each holding one admob line
     * item; the keys in events such as "ad_interstitial_request 12" come from these wid values.
     * The tests' replace calls match exact substrings of this text, so rewording it can turn a
     * replacement silently into a no-op.
     */
    static final String CONFIG = "{\"ads\":{\"s\":{\"le\":1,\"dii\":0,\"dri\":0,\"sd\":\"2026-12-16 08:00:00\",\"df\":[1,2],\"irt\":30,\"rrt\":30,\"brt\":30},"
            + "\"wi\":{\"wid\":12,\"ns\":[{\"n\":\"admob\",\"liid\":102,\"r\":3.0,\"p\":{\"adUnitID\":\"inter-unit\"}}]},"
            + "\"wr\":{\"wid\":13,\"ns\":[{\"n\":\"admob\",\"liid\":103,\"r\":5.0,\"p\":{\"adUnitID\":\"reward-unit\"}}]},"
            + "\"wb\":{\"wid\":11,\"ns\":[{\"n\":\"admob\",\"liid\":101,\"r\":1.5,\"p\":{\"adUnitID\":\"banner-unit\"}}]}}}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Package-private, filled by the listener and searched by awaitEvent.
     */
    final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FadsKitWrapper.FAdsKitSetDelegate(new FAdsKitListener() {
            @Override
            public void FAdsEvent(String eventName, HashMap<String, String> params, int analyticsNameId) {
                // The key is the state, else the waterfall_id, else the network, else empty; an
                // ad_initialized event with state ok_cache becomes "ad_initialized ok_cache".
                events.add(eventName + " " + params.getOrDefault("state", params.getOrDefault("waterfall_id", params.getOrDefault("network", ""))));
            }

            @Override
            public void FAdsBannerPosition(View bannerView, int x, int y) {
                events.add("banner_position " + x + "x" + y);
            }

            @Override
            public void FAdsKitStartedFullscreen() {
            }

            @Override
            public void FAdsKitEndedFullscreen() {
            }

            @Override
            public void FAdsShouldReward() {
                events.add("should_reward");
            }

            @Override
            public void FAdsRewardedReady(boolean isReady) {
                events.add("rewarded_ready " + isReady);
            }
        });
        // Config and stats both go to the local server; responses are enqueued only for the
        // config.
        FadsKitWrapper.FAdsKitSetURLs(server.url("/config").toString(), server.url("/stat").toString());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        // The engine lives in statics for the process; each test starts a fresh one.
        FadsKitWrapper.fadsKitSDK = null;
        FadsKitWrapper.handler = null;
        FadsWrapperState.clearData();
        FadsKitServiceLocator.Companion.swap();
        FadsCommonFactory.INSTANCE.clearData();
    }

    @Test
    public void initializeDownloadsTheConfigAndStoresIt() throws Exception {
        initialize(CONFIG);

        // The first recorded request is the config POST, whose body carries the group given to
        // initialize as wf_id.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getBody().readUtf8().contains("\"wf_id\":\"groupA\""));
        // The downloaded config is saved as FAdsKitConfig in the files directory, the same file
        // the next test writes beforehand.
        File stored = new File(activity.getFilesDir(), "FAdsKitConfig");
        assertTrue(new String(java.nio.file.Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("\"wid\":12"));
    }

    @Test
    public void storedConfigRunsTheWaterfallsWhenTheServerFails() throws Exception {
        // A config written ahead of time while the server answers 500: both ok_cache and
        // error_http_config_not_updated are reported, and the cached waterfalls still request ads.
        try (FileOutputStream out = activity.openFileOutput("FAdsKitConfig", Activity.MODE_PRIVATE)) {
            out.write(CONFIG.getBytes(StandardCharsets.UTF_8));
        }
        server.enqueue(new MockResponse().setResponseCode(500));
        FadsKitWrapper.FAdsKitSetGDPR(activity, true, true);
        FadsKitWrapper.FAdsKitInitialize(activity, "groupA");
        awaitEvent("ad_initialized error_http_config_not_updated");
        assertTrue(events.contains("ad_initialized ok_cache"));

        FadsKitWrapper.FAdsKitInterstitialEnable(true);
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        awaitEvent("ad_interstitial_request 12");
        awaitEvent("ad_rewarded_request 13");
    }

    @Test
    public void initializeWaitsForConsent() throws Exception {
        FadsKitWrapper.FAdsKitInitialize(activity, "groupA");
        // Half a second of real and looper time; a request count of 0 shows that nothing was sent
        // before consent.
        idle(500);
        assertEquals(0, server.getRequestCount());
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("ad_initialized")));
        // Consent given later completes the refused initialize.
        server.enqueue(new MockResponse().setBody(CONFIG));
        FadsKitWrapper.FAdsKitSetGDPR(activity, true, false);
        awaitEvent("ad_initialized ok_downloaded");
    }

    @Test
    public void unityPluginSendsTheRewardAndEventsToFAdsManager() throws Exception {
        // Standard output is captured because the Unity messages are read back from it; finally
        // restores it even if the test fails.
        java.io.ByteArrayOutputStream unity = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(unity, true));
        try {
            FAdsKitProxyUnityPlugin.FAdsKitUnityInitialize(activity);
            server.enqueue(new MockResponse().setBody(CONFIG));
            FadsKitWrapper.FAdsKitSetGDPR(activity, true, true);
            FadsKitWrapper.FAdsKitInitialize(activity, "groupA");
            FadsKitWrapper.FAdsKitRewardedEnable(true);
            // A ready state of 0 means an ad is ready, as rewardedShowRewards checks after
            // rewarded_ready true; the wait is up to 1000 × 10 ms.
            for (int i = 0; i < 1000 && FadsKitWrapper.FAdsKitRewardedReadyState() != 0; i++) {
                idle(10);
            }
            FadsKitWrapper.FAdsKitRewardedShow("bonus", "tag");
            for (int i = 0; i < 1000 && !unity.toString().contains("FAdsManager.ShouldReward"); i++) {
                idle(10);
            }
        } finally {
            System.setOut(out);
        }
        String sent = unity.toString();
        // The ShouldReward message has an empty payload followed by a newline.
        assertTrue(sent, sent.contains("UnitySendMessage FAdsManager.ShouldReward: \n"));
        // Impressions go to both analytics services, other events to one.
        assertTrue(sent, sent.contains("FAdsManager.AdsEvent: {\"eventName\":\"ad_rewarded_impression\",\"service\":\"adjust\""));
        assertTrue(sent, sent.contains("FAdsManager.AdsEvent: {\"eventName\":\"ad_rewarded_impression\",\"service\":\"firebase\""));
        assertTrue(sent, sent.contains("FAdsManager.AdsEvent: {\"eventName\":\"ad_rewarded_cached\",\"service\":\"firebase\""));
    }

    @Test
    public void interstitialLoadsThroughTheWaterfallAndShows() throws Exception {
        initialize(CONFIG);
        FadsKitWrapper.FAdsKitInterstitialEnable(true);
        awaitEvent("ad_interstitial_cached admob");
        // 0 once the interstitial is cached.
        assertEquals(0, FadsKitWrapper.FAdsKitInterstitialReadyState());
        FadsKitWrapper.FAdsKitInterstitialShow("level_end", "tag");
        awaitEvent("ad_interstitial_impression admob");
        // The next one is loaded at once.
        awaitEvent("ad_interstitial_request 12");
    }

    @Test
    public void shownInterstitialNoLongerExpires() throws Exception {
        // Each ad expires from the cache after 30 minutes unless it is shown.
        initialize(CONFIG.replace("\"liid\":102,", "\"liid\":102,\"de\":30,"));
        FadsKitWrapper.FAdsKitInterstitialEnable(true);
        awaitEvent("ad_interstitial_cached admob");
        FadsKitWrapper.FAdsKitInterstitialShow("level_end", "tag");
        awaitEvent("ad_interstitial_impression admob");
        // Waits for the second cached event, the ad loaded after the shown one, before moving the
        // clock 31 minutes past its 30.
        for (int i = 0; i < 1000 && events.stream().filter("ad_interstitial_cached admob"::equals).count() < 2; i++) {
            idle(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        // Only the next ad, never shown, expires.
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("ad_interstitial_didexpire")).count());
    }

    @Test
    public void waterfallFallsThroughToTheNextNetwork() throws Exception {
        // DraraTix has the higher price but no ad for an empty placement name.
        initialize(CONFIG.replace("\"wi\":{\"wid\":12,\"ns\":[", "\"wi\":{\"wid\":12,\"ns\":[{\"n\":\"hypermx\",\"liid\":202,\"r\":4.0,"
                + "\"p\":{\"distributorId\":\"d1\",\"placementName\":\"\"}},"));
        FadsKitWrapper.FAdsKitInterstitialEnable(true);
        awaitEvent("ad_interstitial_cached admob");
        assertEquals(0, FadsKitWrapper.FAdsKitInterstitialReadyState());
    }

    @Test
    public void facebookBidPricesItsLineItemAboveTheWaterfall() throws Exception {
        // A bid of 500 cents a thousand impressions (0.005 each) outranks AdMob's 0.004.
        System.setProperty("facebook.bid.price", "500");
        try {
            // A bidding facebook line item (ub 1) goes before admob, whose price rises to 4.0, and
            // the second replace adds facebook to the is list in the settings block.
            initialize(CONFIG.replace("{\"n\":\"admob\",\"liid\":102,\"r\":3.0", "{\"n\":\"facebook\",\"liid\":202,\"r\":1.0,\"ub\":1,"
                    + "\"p\":{\"appId\":\"fb-app\",\"placementId\":\"fb-inter\"}},{\"n\":\"admob\",\"liid\":102,\"r\":4.0")
                    .replace("\"brt\":30}", "\"brt\":30,\"is\":[{\"n\":\"facebook\",\"p\":{\"appId\":\"fb-app\"}}]}"));
            FadsKitWrapper.FAdsKitInterstitialEnable(true);
            awaitEvent("ad_interstitial_cached facebook");
        } finally {
            System.clearProperty("facebook.bid.price");
        }
    }

    @Test
    public void failedRewardedBidEndsTheWaitForBids() throws Exception {
        // Prebid has no demand for an empty config id; the wait for bids is a minute.
        initialize(CONFIG.replace("{\"n\":\"admob\",\"liid\":103",
                "{\"n\":\"prebid\",\"liid\":503,\"r\":1.0,\"ub\":1,\"p\":{\"configId\":\"\"}},{\"n\":\"admob\",\"liid\":103")
                .replace("\"brt\":30}", "\"brt\":30,\"r\":{\"df\":[1,2],\"wb\":60}}"));
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        awaitEvent("ad_rewarded_cached admob");
    }

    @Test
    public void prebidWinnerLoadsThroughItsNetworksAdapter() throws Exception {
        // The auction's winner names the network ("prebid-vungle") and hands it its ad params.
        System.setProperty("prebid.bidder", "vungle");
        System.setProperty("prebid.price", "0.02");
        System.setProperty("prebid.adid", "{\"placementId\":\"vg-1\"}");
        try {
            initialize(CONFIG.replace("{\"n\":\"admob\",\"liid\":102,\"r\":3.0,\"p\":{\"adUnitID\":\"inter-unit\"}}",
                    "{\"n\":\"prebid\",\"liid\":502,\"r\":1.0,\"ub\":1,\"p\":{\"configId\":\"cfg-1\",\"n\":[{\"n\":\"vungle\"}]}}")
                    .replace("\"brt\":30}", "\"brt\":30,\"is\":[{\"n\":\"vungle\",\"p\":{\"appId\":\"vg-app\"}}]}"));
            FadsKitWrapper.FAdsKitInterstitialEnable(true);
            awaitEvent("ad_interstitial_cached prebid-vungle");
        } finally {
            System.clearProperty("prebid.bidder");
            System.clearProperty("prebid.price");
            System.clearProperty("prebid.adid");
        }
    }

    @Test
    public void otherNetworksLoadFromTheirLineItemParamsAndReportImpressions() throws Exception {
        // Pangle reads its placement from the line item's params; Ogury's rewarded video reports
        // its impression. Both are enabled while their networks still start.
        initialize(CONFIG.replace("{\"n\":\"admob\",\"liid\":102,\"r\":3.0,\"p\":{\"adUnitID\":\"inter-unit\"}}",
                "{\"n\":\"pangle\",\"liid\":302,\"r\":3.0,\"p\":{\"placementId\":\"pg-inter\"}}")
                .replace("{\"n\":\"admob\",\"liid\":103,\"r\":5.0,\"p\":{\"adUnitID\":\"reward-unit\"}}",
                        "{\"n\":\"ogury\",\"liid\":403,\"r\":5.0,\"p\":{\"ad_unit_id\":\"og-reward\"}}")
                .replace("\"brt\":30}", "\"brt\":30,\"is\":[{\"n\":\"pangle\",\"p\":{\"appId\":\"pg-app\"}},"
                        + "{\"n\":\"ogury\",\"p\":{\"asset_key\":\"OGY-1\"}}]}"));
        FadsKitWrapper.FAdsKitInterstitialEnable(true);
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        awaitEvent("ad_interstitial_cached pangle");
        awaitEvent("ad_rewarded_cached ogury");
        FadsKitWrapper.FAdsKitRewardedShow("bonus", "tag");
        awaitEvent("ad_rewarded_impression ogury");
    }

    @Test
    public void rewardedShowRewards() throws Exception {
        initialize(CONFIG);
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        // Sent through FAdsRewardedReady once the rewarded ad is cached.
        awaitEvent("rewarded_ready true");
        assertEquals(0, FadsKitWrapper.FAdsKitRewardedReadyState());
        FadsKitWrapper.FAdsKitRewardedShow("bonus", "tag");
        awaitEvent("should_reward");
        assertTrue(events.contains("ad_rewarded_impression admob"));
    }

    @Test
    public void rewardedWaterfallFailsWhenEveryNetworkFails() throws Exception {
        // "reward-unit" appears only in the rewarded line item, so its ad unit becomes empty and
        // the only network in waterfall 13 fails.
        initialize(CONFIG.replace("reward-unit", ""));
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        awaitEvent("ad_rewarded_failed 13");
        assertTrue(events.contains("rewarded_ready false"));
        // 3 is the ready state once the rewarded waterfall has failed.
        assertEquals(3, FadsKitWrapper.FAdsKitRewardedReadyState());
    }

    @Test
    public void bannerShowsAndReportsItsPosition() throws Exception {
        initialize(CONFIG);
        // The banner is enabled, then shown under a placement name; showing it reports an
        // impression and its x and y position through FAdsBannerPosition.
        FadsKitWrapper.FAdsKitBannerEnable(activity, true);
        awaitEvent("ad_banner_cached admob");
        FadsKitWrapper.FAdsKitBannerSetVisible(activity, true, "main", "tag");
        awaitEvent("ad_banner_impression admob");
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("banner_position ")));
    }

    void initialize(String config) throws InterruptedException {
        // The response is enqueued before consent and initialize, since the download may start as
        // soon as both have been called.
        server.enqueue(new MockResponse().setBody(config));
        FadsKitWrapper.FAdsKitSetGDPR(activity, true, true);
        FadsKitWrapper.FAdsKitInitialize(activity, "groupA");
        awaitEvent("ad_initialized ok_downloaded");
    }

    void awaitEvent(String event) throws InterruptedException {
        // Up to 1000 rounds of idle(10), about 10 seconds each of real and looper time; the
        // failure message lists every event seen.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            idle(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    static void idle(long ms) throws InterruptedException {
        // The sleep lets engine threads and the local server progress, and idleFor moves the
        // paused looper clock by the same amount so delayed tasks such as timeouts come due.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
