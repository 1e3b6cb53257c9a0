/*
 * Exercises the banner stack on Robolectric. Most tests build a banner variant with the real
 * timing, protection and failure helpers and stub the revenue, impression, ad param and click
 * collaborators. They read the outcome from the events that a proxied listener records as "name
 * adUnit" and from the revenue lines. The main looper is advanced by idleUntil in 100 ms steps, or
 * by fixed spans, so timed swaps and precache leads play out without real waiting. Other tests
 * drive one helper alone: the rotation resolver, dynamic show time, CTR evaluator, revenue
 * selector, zone blocking, expand events and precache times.
 */
package banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import adapter.BannerRevenueSelector;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxNetworkResponseInfo;

import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel;
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonePadding;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonesHolder;
import com.almedex.applovinmax.feature.reporting.FadsUserReportingCommonAPI;
import com.lanbezo.applovinmax.FAdsAdType;
import com.lanbezo.applovinmax.FAdsConfigUtils;
import com.lanbezo.applovinmax.FAdsApplovinMaxListener;
import com.lanbezo.applovinmax.FAdsRevenueDataModel;
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase;
import com.lanbezo.applovinmax.FAdsParams;
import com.lanbezo.applovinmax.SharedPrefsKeyValueStore;
import com.lanbezo.applovinmax.TaskScheduler;
import com.lanbezo.applovinmax.ThreadDispatcher;
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import c.FAdsBannerListener;
import c.BannerExpandedUseCase;
import c.BannerTimingProvider;
import c.BannerWaterfallTiming;
import com.unity3d.player.HappyColorActivity;
import events.AdLoadFailureInfo;
import features.ConfigFeatureChecker;
import precache.DoubleBannerController;
import usecase.AdUnitIdResolver;
import features.Feature;
import features.FeatureChecker;
import jaldavik.BannerCtrpAdUnitEvaluator;
import jaldavik.JaldaVikProtectionManager;
import start.Start;
import system.DefaultClock;
import system.UtcDateTimeProvider;
import usecase.BackgroundTimeTrackingUseCase;
import usecase.FAdsAdParamsProvider;
import usecase.FAdsBannerClickHandlerUseCase;
import usecase.FAdsFlagsParams;
import usecase.FAdsImpressionUseCase;

/** The lanbezo V3 banner: the default banner's load and impression, the extra waterfall's choice, zone click blocking, the precache timing. */
@RunWith(RobolectricTestRunner.class)
public class LanbezoBannerRulesTest {
    /**
     * Reports every feature as off.
     */
    private static final FeatureChecker ALL_OFF = feature -> false;

    /**
     * Shorthand for one side's padding of a blocked zone.
     */
    private static FAdsBannerBlockedZonePadding line(String side, float padding) {
        return new FAdsBannerBlockedZonePadding(side, padding);
    }

    /**
     * Sends a single ACTION_DOWN at (x, y) through onInterceptTouchEvent; true means the group
     * kept the touch, which is how a blocked zone shows here.
     */
    private static boolean touchDown(FAdsCustomBannerViewGroup view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The 15 arguments that FAdsManager hands every banner variant. */
    interface BannerVariant {
        /**
         * Matches the variant classes' constructors, so each test passes one as a method reference
         * such as BannerSwapController::new.
         */
        BannerController create(Activity activity, FAdsCustomBannerViewGroup layout, FAdsParams params, FadsUserReportingCommonAPI reporting,
                TaskScheduler scheduler, FAdsRevenueResolverUseCase resolver, FAdsImpressionUseCase impressions, FeatureChecker flags,
                BannerTimingProvider timing, BackgroundTimeTrackingUseCase background, FAdsBannerListener expanded,
                FAdsAdParamsProvider adParams, JaldaVikProtectionManager jaldaVik, AdLoadFailureInfo failures, FAdsBannerClickHandlerUseCase clicks);
    }

    /** Builds the variant as FAdsManager does, shown in a layout on a started activity; events get "name adUnit". */
    private static BannerController start(BannerVariant variant, FAdsParams params, FeatureChecker flags, List<String> events, List<String> revenue) throws Exception {
        Start.startProviders();
        // setup() takes the activity through create, start and resume, so the banner gets a live
        // activity.
        Activity activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        // A dynamic proxy stands in for the listener: only FAdsEvent calls are recorded, and every
        // call returns null.
        FAdsApplovinMaxListener listener = (FAdsApplovinMaxListener) Proxy.newProxyInstance(LanbezoBannerRulesTest.class.getClassLoader(),
                new Class<?>[]{FAdsApplovinMaxListener.class}, (proxy, method, args) -> {
                    // The record is the event name, a space and the params' adUnit; an empty ad
                    // unit leaves "name " with a trailing space, which the cascade test looks for.
                    if (method.getName().equals("FAdsEvent")) events.add(args[0] + " " + ((Map<?, ?>) args[1]).get("adUnit"));
                    return null;
                });
        FAdsCustomBannerViewGroup layout = new FAdsCustomBannerViewGroup(activity, flags);
        // -1 is MATCH_PARENT: the container spans the width and is 150 px tall.
        activity.addContentView(layout, new FrameLayout.LayoutParams(-1, 150));
        // The UTC time, the preferences store and the dispatcher are shared by the protection
        // manager and its CTR evaluator.
        UtcDateTimeProvider time = new UtcDateTimeProvider(new DefaultClock());
        SharedPrefsKeyValueStore store = new SharedPrefsKeyValueStore(activity);
        ThreadDispatcher scheduler = new ThreadDispatcher(new WeakReference<>(activity));
        // No user reporting API is given; it is passed as null.
        BannerController banner = variant.create(activity, layout, params, null, scheduler,
                new FAdsRevenueResolverUseCase() {
                    // Paid revenue is recorded as "FORMAT value", such as "BANNER 0.01" in the
                    // first test.
                    public void handleAd(MaxAd ad, FAdsApplovinMaxListener l, FAdsAdType format, double value) { revenue.add(format + " " + value); }
                    public FAdsRevenueDataModel createRequest(FAdsApplovinMaxListener l, Feature key, double value, String unit, String network) { return null; }
                },
                (source, unit, format, value, l) -> revenue.add("impression " + unit),
                flags, new BannerWaterfallTiming(params),
                new BackgroundTimeTrackingUseCase() {
                    public void start() {}
                    public void stop() {}
                    public void resize(float x, float y) {}
                    public void trackEvent(String name, Map<Object, ?> adInfo) {}
                },
                new BannerExpandedUseCase(flags, params),
                new FAdsAdParamsProvider() {
                    public String getNetworkName(FAdsFlagsParams f) { return ""; }
                    // Ad and revenue counts are fixed at 2, the network name is empty and there is
                    // no response info.
                    public int getAdCount() { return 2; }
                    public int getRevenueCount() { return 2; }
                    public MaxNetworkResponseInfo getNetworkResponseInfo(MaxAd ad) { return null; }
                },
                new JaldaVikProtectionManager(new BannerCtrpAdUnitEvaluator(params, flags, store, time), params, flags, scheduler, store, time),
                new AdLoadFailureInfo(listener, flags),
                new FAdsBannerClickHandlerUseCase() {
                    public void onSizeChanged(float x, float y) {}
                    public void onMessage(String network) {}
                });
        // The listener, enablement and visibility are all set before load starts the first
        // request.
        banner.setListener(listener);
        banner.setEnabled(true);
        banner.setBannerVisibility(View.VISIBLE);
        banner.load();
        return banner;
    }

    /**
     * Advances the main looper 100 ms at a time until the event is recorded, for at most 600
     * steps, that is 60 s of fake time; it never fails by itself, so the asserts after it do.
     */
    private static void idleUntil(List<String> events, String event) {
        for (int i = 0; i < 600 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * An extra-waterfall unit whose waterfall name is adUnit plus "-wf", with no precache lead (0)
     * and a 15000 ms show time.
     */
    private static FAdsBannerExtraWFModel extra(String adUnit, double revenueTimeMultiplier, boolean doubleViews) {
        return new FAdsBannerExtraWFModel(adUnit, adUnit + "-wf", revenueTimeMultiplier, true, doubleViews, 0L, 15000L, null, null);
    }

    @Test
    public void theDefaultBannerLoadsAndReportsItsImpression() throws Exception {
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        List<String> events = new ArrayList<>();
        List<String> revenue = new ArrayList<>();
        // With every flag off, the swap controller loads the single banner unit.
        start(BannerSwapController::new, params, ALL_OFF, events, revenue);
        idleUntil(events, "ad_banner_impression unit-banner");
        assertTrue(events.toString(), events.contains("ad_banner_cached unit-banner"));
        assertTrue(events.toString(), events.contains("ad_banner_impression unit-banner"));
        // Exact list: one impression line, then one revenue line.
        assertEquals(Arrays.asList("impression unit-banner", "BANNER 0.01"), revenue);
    }

    @Test
    public void aBannerLoadedWiderThanItsContainerStaysHiddenAndUnreported() throws Exception {
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        // The request goes out at 728 x 90.
        params.setFAdsBannerSize(new b.FAdsBannerSize(728, 90));
        List<String> events = new ArrayList<>();
        start(BannerSwapController::new, params, ALL_OFF, events, new ArrayList<>());
        // The screen turns while the 728 px request is out: the container is now 320 px wide.
        params.setSecondaryBannerSize(new b.FAdsBannerSize(320, 50));
        idleUntil(events, "ad_banner_cached unit-banner");
        // One more second gives a late impression time to appear before checking that none came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.toString(), events.contains("ad_banner_cached unit-banner"));
        assertFalse(events.toString(), events.contains("ad_banner_impression unit-banner"));
    }

    @Test
    public void theExtraWaterfallLoadsEachUnitAndShowsTheBetterOne() throws Exception {
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        // The same network revenue counts half on unit-a, whole on unit-b.
        params.setUpArrayOfBannerExtraWf(new CopyOnWriteArrayList<>(Arrays.asList(extra("unit-a", 2.0, false), extra("unit-b", 1.0, false))));
        // Only the extra waterfall is on.
        FeatureChecker flags = feature -> feature == Feature.BANNER_EXTRA_WF;
        List<String> events = new ArrayList<>();
        BannerController banner = start(WaterfallBannerAdapter::new, params, flags, events, new ArrayList<>());
        idleUntil(events, "ad_banner_impression unit-b");

        // With multipliers 2.0 and 1.0, the same network revenue counts half on unit-a and whole
        // on unit-b, so unit-b is the one shown.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("ad_banner_cached unit-a", "ad_banner_cached unit-b", "ad_banner_impression unit-b")));
        // The registry holds one banner per unit, here in config order.
        List<BannerController> waterfall = BannerRegistry.Companion.getBanners();
        assertEquals(2, waterfall.size());
        // The losing unit's view is attached nowhere, and the winner's parent holds only that
        // view.
        assertNull(waterfall.get(0).getBannerView().getParent());
        assertEquals(1, ((FrameLayout) waterfall.get(1).getBannerView().getParent()).getChildCount());
        // isBannerExtraChanged is false for the list the banner was built from and true for an
        // empty one.
        assertFalse(banner.isBannerExtraChanged(params.getArrayOfFAdsBannerExtraModel()));
        assertTrue(banner.isBannerExtraChanged(new ArrayList<>()));
        banner.destroy();
    }

    @Test
    public void aTimerFlagPutsTheMainTimerBannerAheadOfTheExtraWaterfall() throws Exception {
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        params.setUpArrayOfBannerExtraWf(new CopyOnWriteArrayList<>(Arrays.asList(extra("unit-a", 1.0, false))));
        // The single-view timer flag on top of the extra waterfall adds a PrecacheSingleBanner
        // ahead of unit-a's BannerExtraController.
        BannerController banner = start(WaterfallBannerAdapter::new, params,
                feature -> feature == Feature.BANNER_EXTRA_WF || feature == Feature.BANNER_SINGLE_VIEW_TIMER_REFRESH, new ArrayList<>(), new ArrayList<>());
        List<BannerController> waterfall = BannerRegistry.Companion.getBanners();
        assertTrue(waterfall.get(0) instanceof PrecacheSingleBanner);
        assertTrue(waterfall.get(1) instanceof BannerExtraController);
        banner.destroy();
    }

    @Test
    public void theCascadeFloorLoadsTheNextFloorAfterAFailureAndShowsIt() throws Exception {
        FAdsParams params = new FAdsParams();
        // The top floor has no ad unit of its own and the banner's is empty, so its request fails.
        params.setAdUnitBanner("");
        // Floors are listed top first: "top" with an empty unit, then "main" with unit-main.
        params.setBannerCascadeFloorModel(new FAdsBannerCascadeFloorModel(Arrays.asList(
                new FAdsBannerCascadeWaterfall("top", ""), new FAdsBannerCascadeWaterfall("main", "unit-main")), "unit-main", 3));
        // Only the cascade floor flag is on.
        FeatureChecker flags = feature -> feature == Feature.IS_BANNER_CASCADE_FLOOR;
        List<String> events = new ArrayList<>();
        BannerController banner = start(BannerFloorOptimization::new, params, flags, events, new ArrayList<>());
        idleUntil(events, "ad_banner_impression unit-main");

        // The failed event carries the empty unit, so its record is "ad_banner_failed " with a
        // trailing space; it must come before the request on unit-main.
        int failed = events.indexOf("ad_banner_failed ");
        assertTrue(events.toString(), failed >= 0 && failed < events.indexOf("ad_banner_request unit-main"));
        assertTrue(events.toString(), events.contains("ad_banner_impression unit-main"));
        // A new config changes the banner's units only if its floors' units differ by position.
        assertFalse(banner.isAdUnitChanged("unit-main"));
        // The same two floors reversed: unit-main moves from second place to first.
        params.setBannerCascadeFloorModel(new FAdsBannerCascadeFloorModel(Arrays.asList(
                new FAdsBannerCascadeWaterfall("main", "unit-main"), new FAdsBannerCascadeWaterfall("top", "")), "unit-main", 3));
        assertTrue(banner.isAdUnitChanged("unit-main"));
        banner.destroy();
    }

    /**
     * Counts exact matches, so a second cached or impression event of the same unit is seen.
     */
    private static long count(List<String> events, String event) {
        return events.stream().filter(event::equals).count();
    }

    @Test
    public void theTwoViewBannerLoadsTheSecondViewWhileTheFirstShowsAndSwapsAfterTheShowTime() throws Exception {
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        // Each view shows for 10 s; the hidden one loads 5 s before that.
        params.setUpFAdsBannerManualDelaysModel(new FAdsBannerManualDelaysModel("main", true, true, 5000L, 10000L, 1.0, null, null));
        // The checker reads feature states from params, so the manual delays model above is what
        // turns the two-view timer refresh on.
        FeatureChecker flags = new ConfigFeatureChecker(params);
        assertTrue(flags.isEnabled(Feature.BANNER_TWO_VIEWS_TIMER_REFRESH));
        List<String> events = new ArrayList<>();
        // The two-view controller loads both views from the one banner unit.
        start(DoubleBannerController::new, params, flags, events, new ArrayList<>());

        idleUntil(events, "ad_banner_impression unit-banner");
        // 5 s after the first impression is the 10 s show minus the 5 s lead, so the hidden view
        // is cached: two cached, still one impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(events.toString(), 2, count(events, "ad_banner_cached unit-banner"));
        assertEquals(1, count(events, "ad_banner_impression unit-banner"));
        // 5 s more ends the 10 s show, and the swap brings the second impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, count(events, "ad_banner_impression unit-banner"));
    }

    @Test
    public void theExtraWaterfallShowsADoubleViewsUnitAndPrecachesItsSecondView() throws Exception {
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        // One unit with doubleViews on, a 5000 ms precache lead and a 15000 ms show time.
        params.setUpArrayOfBannerExtraWf(new CopyOnWriteArrayList<>(Arrays.asList(new FAdsBannerExtraWFModel("unit-d", "unit-d-wf", 1.0, true, true, 5000L, 15000L, null, null))));
        List<String> events = new ArrayList<>();
        // Only the extra waterfall flag is on; the unit's own doubleViews gives it the second
        // view.
        start(WaterfallBannerAdapter::new, params, feature -> feature == Feature.BANNER_EXTRA_WF, events, new ArrayList<>());
        idleUntil(events, "ad_banner_impression unit-d");
        // Shown for 15 s, the unit's second view loads 5 s before that and takes over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(events.toString(), 2, count(events, "ad_banner_cached unit-d"));
        assertEquals(1, count(events, "ad_banner_impression unit-d"));
        // 5 s more ends the 15 s show, and the second view brings its own impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, count(events, "ad_banner_impression unit-d"));
    }

    @Test
    public void theRotationStepsThroughItsAdUnitsAsFailuresAddUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String rotation = "\"adUnitRotation\":[{\"step\":2,\"adUnit\":\"unit-b\"},{\"step\":0,\"adUnit\":\"unit-x\"},"
                + "{\"step\":1,\"isDefault\":1},{\"step\":3,\"adUnit\":\" \"},{\"step\":1,\"adUnit\":\"unit-c\"}]";
        // The config goes through the real loader, with isDoubleViews set to 1.
        FAdsParams params = configWithManualDelays(activity, "{\"isOn\":1,\"isDoubleViews\":1," + rotation + "}");
        assertTrue(new ConfigFeatureChecker(params).isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION));
        // Rotation belongs to the two-view banner only.
        assertFalse(new ConfigFeatureChecker(configWithManualDelays(activity, "{\"isOn\":1," + rotation + "}"))
                .isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION));

        FAdsBannerAdUnitRotation units = params.getFAdsBannerManualDelaysModel().getBannerAdUnitRotation();
        List<String> byFailures = new ArrayList<>();
        // Items apply in list order, each after its step of further failures: unit-b at 2
        // failures, the default at 2 + 1 = 3, unit-c at 3 + 1 = 4 and still at 5; before 2
        // failures the banner's own unit is used.
        for (int failures = 0; failures < 6; failures++) {
            byFailures.add(AdUnitIdResolver.INSTANCE.resolveAdUnitId(units, failures, "unit-banner"));
        }
        // A step of 0 and a blank ad unit drop their items; the default item goes back to the banner's own unit.
        assertEquals(Arrays.asList("unit-banner", "unit-banner", "unit-b", "unit-banner", "unit-c", "unit-c"), byFailures);
    }

    @Test
    public void theDynamicShowTimeMovesByItsStepWithinTheConfiguredBounds() throws Exception {
        FAdsParams params = configWithManualDelays(Robolectric.buildActivity(Activity.class).setup().get(),
                "{\"isOn\":1,\"isDoubleViews\":1,\"dynamicDelays\":{\"isOn\":1,\"defaultTime\":20,\"minTime\":12,\"maxTime\":30,\"step\":6}}");
        FeatureChecker flags = new ConfigFeatureChecker(params);
        assertTrue(flags.isEnabled(Feature.IS_BANNER_DYN_SHOW_TIME));
        DoubleBannerController banner = (DoubleBannerController) start(DoubleBannerController::new, params, flags, new ArrayList<>(), new ArrayList<>());

        // defaultTime 20 in the config comes back as 20000 ms.
        assertEquals(20000L, banner.getDynamicShowDelay(null));
        // Two raises of 6 s would give 32 s, but the time stops at maxTime 30 s.
        banner.updateDynamicShowTime(true);
        banner.updateDynamicShowTime(true);
        assertEquals(30000L, banner.getDynamicShowDelay(null));
        // Four lowerings from 30 s: 24, 18, 12, then held at minTime 12 s.
        for (int i = 0; i < 4; i++) {
            banner.updateDynamicShowTime(false);
        }
        assertEquals(12000L, banner.getDynamicShowDelay(null));
    }

    @Test
    public void theCtrSegmentTakesAUserWhoseClickRateMeetsItsFractionalThresholdCountingUtcDays() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // GMT-05:00 puts the device west of UTC, where local and UTC dates differ in the evening.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FAdsParams params = new FAdsParams();
            // The ctrSegments block gives unit-ctr, a 0.04 click rate, a 0.5 quick-return share
            // and cntImpressions 10.
            FAdsConfigUtils.loadAdConfig(activity, params, "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"unit-banner\",\"banner\":{\"settings\":{\"ctrSegments\":"
                    + "{\"isOn\":1,\"adUnit\":\"unit-ctr\",\"ctrPercentage\":0.04,\"quickReturnClickPercentage\":0.5,\"cntImpressions\":10}}}}}}",
                    null, "group", null, () -> kotlin.Unit.INSTANCE);
            FeatureChecker flags = new ConfigFeatureChecker(params);
            UtcDateTimeProvider time = new UtcDateTimeProvider(new DefaultClock());
            // West of UTC a UTC midnight still names its own day, as the daily counters' keys do.
            assertEquals("15_11_2023", time.formatCalendar(time.buildCalendar(1700006400000L, 0), "dd_MM_yyyy"));
            assertEquals("15_11_2023", time.formatTimestampWithPattern(1700006400000L, "dd_MM_yyyy"));

            SharedPrefsKeyValueStore store = new SharedPrefsKeyValueStore(activity);
            BannerCtrpAdUnitEvaluator evaluator = new BannerCtrpAdUnitEvaluator(params, flags, store, time);
            JaldaVikProtectionManager counters = new JaldaVikProtectionManager(evaluator, params, flags,
                    new ThreadDispatcher(new WeakReference<>(activity)), store, time);
            for (int i = 0; i < 20; i++) {
                counters.trackImpression();
            }
            // A click, the app leaving and a return make one click with a quick return.
            counters.recordClick();
            counters.recordLeaveTime();
            // A real sleep, since the leave and return times come from the system clock, not the
            // looper.
            Thread.sleep(150);
            counters.recordReturn();
            // 1 click in 20 impressions is 0.05, over 0.04; the click's quick return is 1, over 0.5.
            assertTrue(evaluator.checkAndApply(null));
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(deviceZone);
        }
    }

    /**
     * Loads a phone config with bannerAdUnit unit-banner and the given manualDelays JSON through
     * the real config loader.
     */
    private static FAdsParams configWithManualDelays(Activity activity, String manualDelays) {
        FAdsParams params = new FAdsParams();
        FAdsConfigUtils.loadAdConfig(activity, params, "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"unit-banner\","
                + "\"banner\":{\"manualDelays\":" + manualDelays + "}}}}", null, "group", null, () -> kotlin.Unit.INSTANCE);
        return params;
    }

    private static BannerController withRevenue(double revenue) {
        // A proxy banner that answers getRevenue with the given revenue, getNetworkName with an
        // empty string and any other call with -1.0.
        return (BannerController) Proxy.newProxyInstance(LanbezoBannerRulesTest.class.getClassLoader(), new Class<?>[]{BannerController.class},
                (proxy, method, args) -> method.getName().equals("getRevenue") ? revenue : method.getName().equals("getNetworkName") ? "" : -1.0);
    }

    @Test
    public void theWaterfallPicksTheFirstHighestValidRevenue() {
        // A banner still loading reports -1 and never wins; of equal revenues the earlier one stays.
        List<BannerController> loaded = Arrays.asList(withRevenue(-1.0), withRevenue(0.3), withRevenue(0.5), withRevenue(0.5));
        // Of -1, 0.3, 0.5 and 0.5 the third wins, since the later 0.5 is not higher.
        assertSame(loaded.get(2), BannerRevenueSelector.Companion.getBannerWithMaxRevenue(loaded, false));
        // A list with only the loading banner gives null.
        assertNull(BannerRevenueSelector.Companion.getBannerWithMaxRevenue(loaded.subList(0, 1), false));
    }

    @Test
    public void blocksTouchesInsideAZoneOfTheShownNetwork() {
        FAdsCustomBannerViewGroup view = new FAdsCustomBannerViewGroup(RuntimeEnvironment.getApplication(), ALL_OFF);
        View ad = new View(RuntimeEnvironment.getApplication());
        view.addView(ad);
        ad.layout(0, 0, 320, 50);
        List<String> blocked = new ArrayList<>();
        // Records the side of each blocked touch; Unit is returned for the Kotlin function type.
        view.setUpCallbackToDeterminateIfClickIsBlocked(side -> { blocked.add(side); return kotlin.Unit.INSTANCE; });
        // The right 40 px of the content, full height, for AdMob only.
        view.setUpListOfBlockedRectangleCoordinates(new CopyOnWriteArrayList<>(Arrays.asList(new FAdsBannerBlockedZonesHolder(
                "right", new ArrayList<>(Arrays.asList("AdMob")), line("right", 40), line("right", 0), line("top", 0), line("bottom", 0)))));

        view.setUpBlockedNetwork("AdMob");
        // x 300 lies in the right 40 px (280 to 320) while AdMob is shown, so the touch is kept.
        assertTrue(touchDown(view, 300, 25));
        // x 100 lies outside the zone.
        assertFalse(touchDown(view, 100, 25));
        view.setUpBlockedNetwork("Unity Ads");
        // The same point with another network shown is not blocked.
        assertFalse(touchDown(view, 300, 25));
        // Only the first touch was reported.
        assertEquals(Arrays.asList("right"), blocked);
    }

    @Test
    public void anExpandReportsTheLastTouchAndACollapseFollows() {
        FAdsParams params = new FAdsParams();
        params.setFAdsBannerSize(new b.FAdsBannerSize(320, 50));
        FAdsBannerListener expanded = new BannerExpandedUseCase(feature -> feature == Feature.IS_EVENT_BANNER_EXPANDED, params);
        FAdsCustomBannerViewGroup view = new FAdsCustomBannerViewGroup(RuntimeEnvironment.getApplication(), ALL_OFF);
        view.setUpExpandedUseCase(expanded);
        List<Map<?, ?>> sent = new ArrayList<>();
        FAdsApplovinMaxListener listener = (FAdsApplovinMaxListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FAdsApplovinMaxListener.class}, (proxy, method, args) -> sent.add((Map<?, ?>) args[1]));
        java.util.HashMap<String, Object> banner = new java.util.HashMap<>();
        banner.put("adUnit", "unit-banner");

        // The touch at (80, 40) lands inside the 320 x 50 banner.
        touchDown(view, 80, 40);
        expanded.onLoadFailure(listener, banner);
        expanded.onLoadSuccess(listener, banner);
        // The touch is given in 1/10000 of the banner's size.
        assertEquals(Arrays.asList("banner_adExpanded", "unit-banner", "2500", "8000"),
                Arrays.asList(sent.get(0).get("event"), sent.get(0).get("adUnit"), sent.get(0).get("lastx"), sent.get(0).get("lasty")));
        // ms_after_expanded is 0 since no fake time passed between the two calls.
        assertEquals(Arrays.asList("banner_adCollapsed", "0"), Arrays.asList(sent.get(1).get("event"), sent.get(1).get("ms_after_expanded")));
        // The caller's map still holds only adUnit, so the use case added no keys to it.
        assertEquals(1, banner.size());
    }

    @Test
    public void precacheTimesComeFromTheNetworkThenTheGlobalSettings() {
        FAdsParams params = new FAdsParams();
        // Global: 18000 ms precache and 20000 ms show; AdMob: 2000 ms precache and 30000 ms show.
        params.setUpFAdsBannerManualDelaysModel(new FAdsBannerManualDelaysModel("wf", true, true, 18000L, 20000L, 1.0,
                Arrays.asList(new FAdsBannerTimeToShowByNetworksModel("AdMob", 2000L, 30000L)), null));
        BannerWaterfallTiming timing = new BannerWaterfallTiming(params);

        assertEquals(30000L, timing.showTimeDefault("AdMob"));
        // Request time is the show time minus the network's precache: 30000 - 2000 = 28000.
        assertEquals(28000L, timing.requestTimeDefault("AdMob"));
        // A network with no entry of its own takes the global 20000 ms.
        assertEquals(20000L, timing.showTimeDefault("Unity Ads"));
        // The next request waits at least 5 s, even when the precache takes nearly all the show time.
        assertEquals(5000L, timing.requestTimeDefault("Unity Ads"));
        // With no network name the show time is 15000 ms, not the configured 20000.
        assertEquals(15000L, timing.showTimeDefault(null));
    }
}
