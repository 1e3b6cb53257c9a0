package precache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lanbezo.applovinmax.FAdsApplovinMaxListener;
import com.lanbezo.applovinmax.FAdsConfigUtils;
import com.lanbezo.applovinmax.FAdsParams;
import com.lanbezo.applovinmax.FAdsRevenueResolverUseCaseImpl;
import com.lanbezo.applovinmax.SharedPrefsKeyValueStore;
import com.lanbezo.applovinmax.ThreadDispatcher;
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import banner.FAdsBannerAdUnitRotation;
import c.BannerExpandedUseCase;
import c.BannerWaterfallTiming;
import com.unity3d.player.HappyColorActivity;
import events.AdLoadFailureInfo;
import features.ConfigFeatureChecker;
import features.Feature;
import features.FeatureChecker;
import jaldavik.BannerCtrpAdUnitEvaluator;
import jaldavik.JaldaVikProtectionManager;
import kotlin.Unit;
import start.Start;
import system.DefaultClock;
import system.UtcDateTimeProvider;
import usecase.AdUnitIdResolver;
import usecase.BackgroundTimeTrackingUseCaseImpl;
import usecase.FAdsAdParamsProviderImpl;
import usecase.FAdsBannerClickHandlerUseCaseImpl;
import usecase.FAdsCountDaysFromInstallUseCaseImpl;
import usecase.FAdsImpressionUseCaseImpl;

/** The lanbezo V3 banner with two views (FAdsManager's two-view timer banner) and its ad unit rotation. */
@RunWith(RobolectricTestRunner.class)
public class DoubleBannerControllerTest {
    private final List<String> events = new ArrayList<>();
    private final FAdsApplovinMaxListener listener = (FAdsApplovinMaxListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{FAdsApplovinMaxListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("FAdsEvent")) events.add(String.valueOf(((Map<?, ?>) args[1]).get("event") + " " + args[0]));
                return null;
            });

    private FAdsParams configWithManualDelays(Activity activity, String manualDelays) {
        FAdsParams params = new FAdsParams();
        FAdsConfigUtils.loadAdConfig(activity, params, "{\"ads\":{\"phone\":{\"bannerAdUnit\":\"unit-banner\","
                + "\"banner\":{\"manualDelays\":" + manualDelays + "}}}}", null, "group", listener, () -> Unit.INSTANCE);
        return params;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theSecondViewLoadsWhileTheFirstShowsAndTakesOverAfterTheShowTime() throws Exception {
        Start.startProviders();
        Activity activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        // Each view shows for 10 s; the hidden one loads 5 s before that.
        FAdsParams params = configWithManualDelays(activity, "{\"isOn\":1,\"isDoubleViews\":1,\"timeToShow\":10,\"timeForPrecache\":5}");
        FeatureChecker features = new ConfigFeatureChecker(params);
        assertTrue(features.isEnabled(Feature.BANNER_TWO_VIEWS_TIMER_REFRESH));
        FAdsCustomBannerViewGroup layout = new FAdsCustomBannerViewGroup(activity, features);
        activity.addContentView(layout, new FrameLayout.LayoutParams(-1, 150));
        UtcDateTimeProvider time = new UtcDateTimeProvider(new DefaultClock());
        SharedPrefsKeyValueStore store = new SharedPrefsKeyValueStore(activity);
        ThreadDispatcher scheduler = new ThreadDispatcher(new WeakReference<>(activity));
        FAdsCountDaysFromInstallUseCaseImpl days = new FAdsCountDaysFromInstallUseCaseImpl();
        DoubleBannerController banner = new DoubleBannerController(activity, layout, params, null, scheduler,
                new FAdsRevenueResolverUseCaseImpl(features), new FAdsImpressionUseCaseImpl(days, params),
                features, new BannerWaterfallTiming(params), new BackgroundTimeTrackingUseCaseImpl(listener, features, params),
                new BannerExpandedUseCase(features, params), new FAdsAdParamsProviderImpl(features, params, days),
                new JaldaVikProtectionManager(new BannerCtrpAdUnitEvaluator(params, features, store, time), params, features, scheduler, store, time),
                new AdLoadFailureInfo(listener, features), new FAdsBannerClickHandlerUseCaseImpl(listener, features, params));
        banner.setListener(listener);
        banner.setEnabled(true);
        banner.setBannerVisibility(View.VISIBLE);
        banner.load();

        idle(1000);
        View first = layout.getChildAt(0);
        assertEquals(1, Collections.frequency(events, "null ad_banner_cached"));
        assertEquals(1, Collections.frequency(events, "null ad_banner_impression"));
        idle(5000);
        assertEquals(2, Collections.frequency(events, "null ad_banner_cached"));
        assertSame(first, layout.getChildAt(0));
        idle(5000);
        assertNotSame(first, layout.getChildAt(0));
        assertEquals(1, layout.getChildCount());
        assertEquals(2, Collections.frequency(events, "null ad_banner_impression"));
    }

    @Test
    public void theRotationStepsThroughItsAdUnitsAsFailuresAddUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String rotation = "\"adUnitRotation\":[{\"step\":2,\"adUnit\":\"unit-b\"},{\"step\":0,\"adUnit\":\"unit-x\"},"
                + "{\"step\":1,\"isDefault\":1},{\"step\":3,\"adUnit\":\" \"},{\"step\":1,\"adUnit\":\"unit-c\"}]";
        FAdsParams params = configWithManualDelays(activity, "{\"isOn\":1,\"isDoubleViews\":1," + rotation + "}");
        assertTrue(new ConfigFeatureChecker(params).isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION));
        // Rotation belongs to the two-view banner only.
        assertFalse(new ConfigFeatureChecker(configWithManualDelays(activity, "{\"isOn\":1," + rotation + "}"))
                .isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION));

        FAdsBannerAdUnitRotation units = params.getFAdsBannerManualDelaysModel().getBannerAdUnitRotation();
        List<String> byFailures = new ArrayList<>();
        for (int failures = 0; failures < 6; failures++) {
            byFailures.add(AdUnitIdResolver.INSTANCE.resolveAdUnitId(units, failures, "unit-banner"));
        }
        // A step of 0 and a blank ad unit drop their items; the default item goes back to the banner's own unit.
        assertEquals(List.of("unit-banner", "unit-banner", "unit-b", "unit-banner", "unit-c", "unit-c"), byFailures);
    }
}
