package banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxNetworkResponseInfo;

import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonePadding;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonesHolder;
import com.lanbezo.applovinmax.FAdsAdType;
import com.lanbezo.applovinmax.FAdsApplovinMaxListener;
import com.lanbezo.applovinmax.FAdsRevenueDataModel;
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCase;
import com.lanbezo.applovinmax.FAdsParams;
import com.lanbezo.applovinmax.SharedPrefsKeyValueStore;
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
import java.util.concurrent.CopyOnWriteArrayList;

import c.BannerExpandedUseCase;
import c.BannerWaterfallTiming;
import com.unity3d.player.HappyColorActivity;
import events.AdLoadFailureInfo;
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

/** The lanbezo V3 banner: the default banner's load and impression, zone click blocking, the precache timing. */
@RunWith(RobolectricTestRunner.class)
public class LanbezoBannerRulesTest {
    private static final FeatureChecker ALL_OFF = feature -> false;

    private static FAdsBannerBlockedZonePadding line(String side, float padding) {
        return new FAdsBannerBlockedZonePadding(side, padding);
    }

    private static boolean touchDown(FAdsCustomBannerViewGroup view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void theDefaultBannerLoadsAndReportsItsImpression() throws Exception {
        Start.startProviders();
        Activity activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        FAdsApplovinMaxListener listener = (FAdsApplovinMaxListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FAdsApplovinMaxListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("FAdsEvent")) events.add((String) ((Map<?, ?>) args[1]).get("event") + " " + args[0]);
                    return null;
                });
        FAdsParams params = new FAdsParams();
        params.setAdUnitBanner("unit-banner");
        FAdsCustomBannerViewGroup layout = new FAdsCustomBannerViewGroup(activity, ALL_OFF);
        activity.addContentView(layout, new FrameLayout.LayoutParams(-1, 150));
        UtcDateTimeProvider time = new UtcDateTimeProvider(new DefaultClock());
        SharedPrefsKeyValueStore store = new SharedPrefsKeyValueStore(activity);
        ThreadDispatcher scheduler = new ThreadDispatcher(new WeakReference<>(activity));
        List<String> revenue = new ArrayList<>();
        BannerSwapController banner = new BannerSwapController(activity, layout, params, null, scheduler,
                new FAdsRevenueResolverUseCase() {
                    public void handleAd(MaxAd ad, FAdsApplovinMaxListener l, FAdsAdType format, double value) { revenue.add(format + " " + value); }
                    public FAdsRevenueDataModel createRequest(FAdsApplovinMaxListener l, Feature key, double value, String unit, String network) { return null; }
                },
                (source, unit, format, value, l) -> revenue.add("impression " + unit),
                ALL_OFF, new BannerWaterfallTiming(params),
                new BackgroundTimeTrackingUseCase() {
                    public void start() {}
                    public void stop() {}
                    public void resize(float x, float y) {}
                    public void trackEvent(String name, Map<Object, ?> adInfo) {}
                },
                new BannerExpandedUseCase(ALL_OFF, params),
                new FAdsAdParamsProvider() {
                    public String getNetworkName(FAdsFlagsParams flags) { return ""; }
                    public int getAdCount() { return 2; }
                    public int getRevenueCount() { return 2; }
                    public MaxNetworkResponseInfo getNetworkResponseInfo(MaxAd ad) { return null; }
                },
                new JaldaVikProtectionManager(new BannerCtrpAdUnitEvaluator(params, ALL_OFF, store, time), params, ALL_OFF, scheduler, store, time),
                new AdLoadFailureInfo(listener, ALL_OFF),
                new FAdsBannerClickHandlerUseCase() {
                    public void onSizeChanged(float x, float y) {}
                    public void onMessage(String network) {}
                });
        banner.setListener(listener);
        banner.setEnabled(true);
        banner.setBannerVisibility(View.VISIBLE);
        banner.load();
        for (int i = 0; i < 20 && !events.contains("null ad_banner_impression"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(events.toString(), events.contains("null ad_banner_cached"));
        assertTrue(events.toString(), events.contains("null ad_banner_impression"));
        assertEquals(Arrays.asList("impression unit-banner", "BANNER 0.01"), revenue);
    }

    @Test
    public void blocksTouchesInsideAZoneOfTheShownNetwork() {
        FAdsCustomBannerViewGroup view = new FAdsCustomBannerViewGroup(RuntimeEnvironment.getApplication(), ALL_OFF);
        View ad = new View(RuntimeEnvironment.getApplication());
        view.addView(ad);
        ad.layout(0, 0, 320, 50);
        List<String> blocked = new ArrayList<>();
        view.setUpCallbackToDeterminateIfClickIsBlocked(side -> { blocked.add(side); return kotlin.Unit.INSTANCE; });
        // The right 40 px of the content, full height, for AdMob only.
        view.setUpListOfBlockedRectangleCoordinates(new CopyOnWriteArrayList<>(Arrays.asList(new FAdsBannerBlockedZonesHolder(
                "right", new ArrayList<>(Arrays.asList("AdMob")), line("right", 40), line("right", 0), line("top", 0), line("bottom", 0)))));

        view.setUpBlockedNetwork("AdMob");
        assertTrue(touchDown(view, 300, 25));
        assertFalse(touchDown(view, 100, 25));
        view.setUpBlockedNetwork("Unity Ads");
        assertFalse(touchDown(view, 300, 25));
        assertEquals(Arrays.asList("right"), blocked);
    }

    @Test
    public void precacheTimesComeFromTheNetworkThenTheGlobalSettings() {
        FAdsParams params = new FAdsParams();
        params.setUpFAdsBannerManualDelaysModel(new FAdsBannerManualDelaysModel("wf", true, true, 18000L, 20000L, 1.0,
                Arrays.asList(new FAdsBannerTimeToShowByNetworksModel("AdMob", 2000L, 30000L)), null));
        BannerWaterfallTiming timing = new BannerWaterfallTiming(params);

        assertEquals(30000L, timing.showTimeDefault("AdMob"));
        assertEquals(28000L, timing.requestTimeDefault("AdMob"));
        assertEquals(20000L, timing.showTimeDefault("Unity Ads"));
        // The next request waits at least 5 s, even when the precache takes nearly all the show time.
        assertEquals(5000L, timing.requestTimeDefault("Unity Ads"));
        assertEquals(15000L, timing.showTimeDefault(null));
    }
}
