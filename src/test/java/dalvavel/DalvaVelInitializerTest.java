/*
 * Checks how the post-bid initializer turns per-format bidder parameters into a config, and how
 * its start reports readiness. Bidder maps are added to the params for each ad format, then
 * loadConfigAsync fills in the params' config from them. start is then called with a callback that
 * must run exactly once, even when no config was built. The helper builds the single bidder entry
 * whose seller id each test varies.
 */
package dalvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.almedex.applovinmax.networks.bidmachine.DalvaVelConfig;
import com.lanbezo.applovinmax.FAdsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The lanbezo V3 engine's BidMachine post-bid start: the config it reads and the one readiness call per start. */
@RunWith(RobolectricTestRunner.class)
public class DalvaVelInitializerTest {

    /**
     * Builds fresh maps on each call: one bidder keyed by its name, holding the given seller id, a
     * fixed placement and a negative floor multiplier string.
     */
    private static HashMap<String, HashMap<String, String>> bidMachine(String sellerId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sellerId", sellerId);
        params.put("placementId", "p-1");
        // Reads back as a floor of 2.5, so the sign is dropped.
        params.put("priceFloorMultiplier", "-2.5");
        HashMap<String, HashMap<String, String>> bidders = new HashMap<>();
        bidders.put("bidmachine", params);
        return bidders;
    }

    @Test
    public void enablesPostBidForTheFormatThatNamesBidMachineAndStartsOnce() {
        FAdsParams params = new FAdsParams();
        params.addInterstitialBidders(bidMachine("seller-1"));
        // Fills in the params' config from the bidders added so far; the config is read right
        // afterwards without waiting.
        DalvaVelInitializer.INSTANCE.loadConfigAsync(params);

        DalvaVelConfig config = params.getDalvaVelConfig();
        assertTrue(config.isDalvaVelBidderInterstitialEnabled());
        // Only the interstitial format was given bidders, so banner and rewarded stay off.
        assertFalse(config.isDalvaVelBidderBannerEnabled());
        assertFalse(config.isDalvaVelBidderRewardedEnabled());
        assertEquals(2.5, config.getDalvaVelBidderInterstitialPriceFloor(), 1e-9);
        assertEquals("p-1", config.readPlacementId());

        AtomicInteger ready = new AtomicInteger();
        DalvaVelInitializer.start(RuntimeEnvironment.getApplication(), params, () -> {
            ready.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        });
        // Advances the main looper by 6 seconds of fake time, so any delayed readiness post has
        // run before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // Exactly once; a repeated call would show as 2.
        assertEquals(1, ready.get());
    }

    @Test
    public void eachFormatKeepsItsOwnPostBidAndFloor() {
        FAdsParams params = new FAdsParams();
        params.addBannerBidders(bidMachine("seller-1"));
        HashMap<String, HashMap<String, String>> interstitial = bidMachine("seller-1");
        // Changes only the interstitial copy; because each bidMachine call makes new maps, the
        // banner entry keeps -2.5.
        interstitial.get("bidmachine").put("priceFloorMultiplier", "4");
        params.addInterstitialBidders(interstitial);
        DalvaVelInitializer.INSTANCE.loadConfigAsync(params);

        DalvaVelConfig config = params.getDalvaVelConfig();
        assertTrue(config.isDalvaVelBidderBannerEnabled());
        assertTrue(config.isDalvaVelBidderInterstitialEnabled());
        assertFalse(config.isDalvaVelBidderRewardedEnabled());
        assertEquals(2.5, config.getDalvaVelBidderBannerPriceFloor(), 1e-9);
        // The banner keeps 2.5 from its own entry, while the interstitial reads 4 from the changed
        // one.
        assertEquals(4.0, config.getDalvaVelBidderInterstitialPriceFloor(), 1e-9);
    }

    @Test
    public void dropsPostBidWithoutASellerId() {
        FAdsParams params = new FAdsParams();
        params.addRewardedBidders(bidMachine(""));
        DalvaVelInitializer.INSTANCE.loadConfigAsync(params);
        AtomicInteger ready = new AtomicInteger();
        DalvaVelInitializer.start(RuntimeEnvironment.getApplication(), params, () -> {
            ready.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        });
        // An empty seller id leaves no config at all, yet readiness is still reported once, here
        // without idling the looper.
        assertNull(params.getDalvaVelConfig());
        assertEquals(1, ready.get());
    }
}
