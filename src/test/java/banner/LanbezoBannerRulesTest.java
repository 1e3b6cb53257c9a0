package banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel;
import com.almedex.applovinmax.banner.data.FAdsBannerTimeToShowByNetworksModel;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonePadding;
import com.almedex.applovinmax.banner.presentation.FAdsBannerBlockedZonesHolder;
import com.lanbezo.applovinmax.FAdsParams;
import com.lanbezo.applovinmax.banner.presentation.FAdsCustomBannerViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import c.BannerWaterfallTiming;
import features.FeatureChecker;

/** The lanbezo V3 banner's rules: zone click blocking and the precache timing. */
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
