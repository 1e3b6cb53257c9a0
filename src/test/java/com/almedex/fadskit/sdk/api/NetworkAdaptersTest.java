/*
 * Checks that network entries spliced into the engine's config reach its waterfalls. Each test
 * uses string replace to insert or swap JSON network entries in FadsKitWrapperTest.CONFIG,
 * initializes the shared engine, enables a placement and waits for a named event that shows which
 * network cached, showed or rewarded. The engine is started before each test and stopped after it,
 * and the amazon.price property is cleared at the same point. The last test builds banner adapters
 * directly and reads their loading states through an ObservableManager instead of engine events.
 */
package com.almedex.fadskit.sdk.api;

import static org.junit.Assert.assertTrue;

import com.almedex.fadskit.sdk.ads.chartboost.ChartboostBanner;
import com.almedex.fadskit.sdk.ads.pangle.PangleAdBanner;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBannerAdapter;
import com.almedex.fadskit.sdk.common.ObservableManager;
import com.almedex.fadskit.sdk.common.injection.FadsCommonFactory;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The networks' adapters as the V2 engine's waterfalls reach them from a config. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersTest {
    /**
     * Helper harness shared by all tests: start and stop bracket each test, and its events list
     * and awaitEvent are the only way these tests observe the SDK.
     */
    private final FadsKitWrapperTest engine = new FadsKitWrapperTest();

    @Before
    public void start() throws Exception {
        engine.start();
    }

    @After
    public void stop() throws Exception {
        engine.stop();
        // System properties are process-wide, so a price point set by one test would otherwise
        // still be set in the next.
        System.clearProperty("amazon.price");
    }

    private void initializeWithInterstitials(String networks) throws InterruptedException {
        // Inserts the given entries at the head of the "ns" list of the "wi" block with wid 12,
        // ahead of the entries CONFIG already has; the trailing comma keeps the array valid. If
        // CONFIG lacks this exact prefix, replace changes nothing and the networks never enter the
        // config.
        engine.initialize(FadsKitWrapperTest.CONFIG.replace("\"wi\":{\"wid\":12,\"ns\":[", "\"wi\":{\"wid\":12,\"ns\":[" + networks + ","));
        // Called only after initialize, so the interstitial placement is enabled on the config
        // that holds the inserted entries.
        FadsKitWrapper.FAdsKitInterstitialEnable(true);
    }

    /**
     * Builds one amazon entry with liid 302, r 1.0, ub 1 and the given JSON object as its
     * pricemap; for example amazonBid of {"p1":"4.5"} ends in "pricemap":{"p1":"4.5"}}}.
     */
    private static String amazonBid(String priceMap) {
        return "{\"n\":\"amazon\",\"liid\":302,\"r\":1.0,\"ub\":1,\"p\":{\"appKey\":\"k\",\"slotUUID\":\"slot\",\"pricemap\":" + priceMap + "}}";
    }

    @Test
    public void amazonBidIsPricedByItsPriceMapAgainstTheWaterfall() throws Exception {
        // The bid's price point maps to 4.5, above AdMob's 3.0.
        System.setProperty("amazon.price", "p1");
        // The entry's own r is only 1.0, so the test's expectation that amazon is cached and shown
        // depends on the mapped 4.5.
        initializeWithInterstitials(amazonBid("{\"p1\":\"4.5\"}"));
        engine.awaitEvent("ad_interstitial_cached amazon");
        FadsKitWrapper.FAdsKitInterstitialShow("level_end", "tag");
        // The show on placement "level_end" must produce an amazon impression, not one from
        // another network in the list.
        engine.awaitEvent("ad_interstitial_impression amazon");
    }

    @Test
    public void amazonBidMissingFromThePriceMapLeavesTheWaterfallToOthers() throws Exception {
        // "p2" is not a key in the price map {"p1":"4.5"}, so this bid has no mapped price.
        System.setProperty("amazon.price", "p2");
        initializeWithInterstitials(amazonBid("{\"p1\":\"4.5\"}"));
        engine.awaitEvent("ad_interstitial_cached admob");
        // The check runs after admob has cached, so the "ad_assert amazon" event must already be
        // recorded by then; the whole event list is the failure message.
        assertTrue(engine.events.toString(), engine.events.contains("ad_assert amazon"));
    }

    /**
     * Two replaces apply here: one puts chartboost with r 4.0 at the head of the "wi" list, the
     * other appends an "is" array after "brt":30 with the same appId. Neither gives an
     * appSignature, which the banner test at the end does pass.
     */
    @Test
    public void chartboostInterstitialThatFailsToCacheFallsThroughToAdMob() throws Exception {
        // Chartboost does not start without its app signature, so its cache request fails.
        engine.initialize(FadsKitWrapperTest.CONFIG.replace("\"wi\":{\"wid\":12,\"ns\":[", "\"wi\":{\"wid\":12,\"ns\":["
                        + "{\"n\":\"chartboost\",\"liid\":802,\"r\":4.0,\"p\":{\"appId\":\"cb-app\"}},")
                .replace("\"brt\":30}", "\"brt\":30,\"is\":[{\"n\":\"chartboost\",\"p\":{\"appId\":\"cb-app\"}}]}"));
        FadsKitWrapper.FAdsKitInterstitialEnable(true);
        engine.awaitEvent("ad_interstitial_cached admob");
    }

    @Test
    public void facebookRewardedWithoutItsPlacementFallsThroughToAdMob() throws Exception {
        // Puts a facebook entry with r 6.0 at the head of the "wr" list (wid 13); its params hold
        // only an appId, and admob is expected to cache instead.
        engine.initialize(FadsKitWrapperTest.CONFIG.replace("\"wr\":{\"wid\":13,\"ns\":[",
                "\"wr\":{\"wid\":13,\"ns\":[{\"n\":\"facebook\",\"liid\":903,\"r\":6.0,\"p\":{\"appId\":\"fb-app\"}},"));
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        engine.awaitEvent("ad_rewarded_cached admob");
    }

    @Test
    public void adColonyRewardedWithoutItsZoneListFallsThroughToVerizonWhichRewards() throws Exception {
        // Swaps the admob rewarded entry (liid 103, r 5.0) for adcolony at r 5.0 followed by
        // verizon at r 2.0, so admob is no longer in that list. The adcolony params carry only
        // app_id and zone_id.
        engine.initialize(FadsKitWrapperTest.CONFIG.replace("{\"n\":\"admob\",\"liid\":103,\"r\":5.0,\"p\":{\"adUnitID\":\"reward-unit\"}}",
                "{\"n\":\"adcolony\",\"liid\":503,\"r\":5.0,\"p\":{\"app_id\":\"a\",\"zone_id\":\"z1\"}},"
                        + "{\"n\":\"verizon\",\"liid\":403,\"r\":2.0,\"p\":{\"siteId\":\"s\",\"placementId\":\"p\"}}"));
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        engine.awaitEvent("ad_rewarded_cached verizon");
        FadsKitWrapper.FAdsKitRewardedShow("bonus", "tag");
        // Showing on placement "bonus" must lead to a should_reward event from the network that
        // cached.
        engine.awaitEvent("should_reward");
    }

    @Test
    public void fyberRewardedWithoutItsAppIdFallsThroughToAppLovinWhichRewards() throws Exception {
        // Same swap as above, with an inneractive entry carrying only spotId ahead of applovin at
        // r 2.0.
        engine.initialize(FadsKitWrapperTest.CONFIG.replace("{\"n\":\"admob\",\"liid\":103,\"r\":5.0,\"p\":{\"adUnitID\":\"reward-unit\"}}",
                "{\"n\":\"inneractive\",\"liid\":603,\"r\":5.0,\"p\":{\"spotId\":\"s\"}},"
                        + "{\"n\":\"applovin\",\"liid\":703,\"r\":2.0,\"p\":{\"sdk_key\":\"k\",\"zone_id\":\"z\"}}"));
        FadsKitWrapper.FAdsKitRewardedEnable(true);
        engine.awaitEvent("ad_rewarded_cached applovin");
        FadsKitWrapper.FAdsKitRewardedShow("bonus", "tag");
        engine.awaitEvent("should_reward");
    }

    @Test
    public void bannersThatTakeNoSizeFromTheRequestLoadWithoutOne() throws Exception {
        // Appends an "is" array with pangle and chartboost; unlike the interstitial test,
        // chartboost gets an appSignature here.
        engine.initialize(FadsKitWrapperTest.CONFIG.replace("\"brt\":30}", "\"brt\":30,\"is\":[{\"n\":\"pangle\",\"p\":{\"appId\":\"pg-app\"}},"
                + "{\"n\":\"chartboost\",\"p\":{\"appId\":\"cb-app\",\"appSignature\":\"cb-sig\"}}]}"));
        FadsKitWrapperTest.idle(500);
        // A fresh ObservableManager is handed to each adapter through setServiceLocator, so every
        // banner state they publish lands in got as "<network name> <loading state>".
        ObservableManager states = new ObservableManager();
        List<String> got = new ArrayList<>();
        states.subscribeBannerState(state -> got.add(state.getNetworkName() + " " + state.getLoadingState()));
        // Local extras without ad_width and ad_height.
        Map<String, Object> local = new HashMap<>(Map.of("liid_network", 901));
        for (String banner : new String[]{PangleAdBanner.class.getName(), ChartboostBanner.class.getName()}) {
            // Both adapters get the same server extras with placementId "pg-banner" and a task
            // executor built on a weak reference to the service locator's activity.
            FadsCustomEventBannerAdapter adapter = new FadsCustomEventBannerAdapter(banner, local, Map.of("placementId", "pg-banner"),
                    FadsCommonFactory.INSTANCE.initializeTaskExecutor(new WeakReference<>(FadsKitServiceLocator.Companion.getServiceLocator().getActivity())));
            adapter.setServiceLocator(states);
            adapter.loadAd();
        }
        // Polls at most 300 times at 10 ms each, about 3 s, and stops early once two states have
        // arrived, whatever those states are.
        for (int i = 0; i < 300 && got.size() < 2; i++) {
            FadsKitWrapperTest.idle(10);
        }
        // The network name in a state is the banner's class name, which is why the expected
        // strings are built from getName().
        assertTrue(got.toString(), got.contains(PangleAdBanner.class.getName() + " LOADED"));
        assertTrue(got.toString(), got.contains(ChartboostBanner.class.getName() + " LOADED"));
    }
}
