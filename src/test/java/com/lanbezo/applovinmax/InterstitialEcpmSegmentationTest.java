package com.lanbezo.applovinmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import models.AdUnitSegmentByECPMModel;
import models.FAdsInterstitialECPMSegmentationModel;

/** The lanbezo V3 engine's interstitial eCPM segmentation: which ad unit the stored revenues choose, and the step down after no-fills. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialEcpmSegmentationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FAdsParams params = new FAdsParams();

    @Before
    public void setUp() {
        params.setAdUnitInterstitial("default");
        // Last 3 shows, coefficients 1.0 then 0.6, two no-fills to step down, re-pick at 1.5 x the stored floor.
        params.setInterstitialEcpmSegmentation(new FAdsInterstitialECPMSegmentationModel(3, 1.0, Arrays.asList(1.0, 0.6), 2, 1.5,
                new CopyOnWriteArrayList<>(List.of(new AdUnitSegmentByECPMModel("u1", 1.0),
                        new AdUnitSegmentByECPMModel("u2", 2.0), new AdUnitSegmentByECPMModel("u3", 3.0)))));
    }

    @Test
    public void choosesTheUnitBelowTheEcpmFloorAndStepsDownAfterNoFills() {
        InterstitialEcpmSegmentation first = new InterstitialEcpmSegmentation(context, params);
        assertEquals("default", first.getCurrentAdUnit().getAdUnit());
        for (int i = 0; i < 3; i++) {
            first.addRevenue(0.004, "default");
        }

        // A later session reads the stored revenues: eCPM 4.0, floor 4.0 x 1.0, so the 3.0 unit.
        InterstitialEcpmSegmentation next = new InterstitialEcpmSegmentation(context, params);
        assertEquals(4.0, next.computeEcpm(), 1e-9);
        assertEquals("u3", next.getCurrentAdUnit().getAdUnit());
        assertEquals(Arrays.asList("u3", "u2"), next.buildInitAdUnits());

        assertNull(next.onNoFill("u3"));
        assertEquals("u2", next.onNoFill("u3").getAdUnit());
    }

    @Test
    public void keepsTheStoredUnitUntilEcpmReachesTheThreshold() {
        InterstitialEcpmSegmentation first = new InterstitialEcpmSegmentation(context, params);
        first.saveCurrentAdUnit(new AdUnitSegmentByECPMModel("u2", 2.0));
        for (int i = 0; i < 3; i++) {
            first.addRevenue(0.0025, "u2");
        }
        // eCPM 2.5 is below 1.5 x 2.0, so the stored unit stays; at 3.0 it is chosen again by floor.
        assertEquals("u2", new InterstitialEcpmSegmentation(context, params).getCurrentAdUnit().getAdUnit());
        for (int i = 0; i < 3; i++) {
            first.addRevenue(0.0035, "u2");
        }
        assertEquals("u3", new InterstitialEcpmSegmentation(context, params).getCurrentAdUnit().getAdUnit());
    }
}
