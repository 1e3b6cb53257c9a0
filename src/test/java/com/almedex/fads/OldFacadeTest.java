/*
 * Runs the older ad facade the way the game does, through the plugin singleton on a Robolectric
 * activity, and checks what the game is sent by reading the "UnitySendMessage" lines printed to
 * System.out. Before each test, reflection clears the plugin, facade, preferences and MoPub
 * privacy statics, output is redirected, and the plugin is bound to the activity. Most tests then
 * hand over a config written to a temp file and advance the main looper until the SDK-started
 * message appears, before showing banners, interstitials or rewarded ads. The last tests call the
 * config parser, the Amazon bid loader and the line-item parser directly.
 */
package com.almedex.fads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almedex.admobmediation.FAdsLineItemParser;
import com.almedex.fadsproxy.FAdsUnityPlugin;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;
import com.unity3d.player.HappyColorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The older facade as the game calls it through FAdsUnityPlugin, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class OldFacadeTest {
    /**
     * Delays are in seconds, since the parser test below turns 1.5 into 1500 ms. The banner
     * long-waterfall threshold is small enough that the banner test sees that event. The filter
     * keeps ad_interstitial_* events from FIREBASE, and the tablet section holds only a banner
     * unit.
     */
    private static final String CONFIG = "{\"android\": {\"log\": 1, \"delay_interstitial_interstitial\": 5,"
            + " \"banner_delay_longwaterfall\": 0.0001,"
            + " \"configuration_preinitialization\": {\"init_delay_sdk\": 1, \"networks\": ["
            + "  {\"name\": \"vungle\", \"params\": {\"appId\": \"v1\"}}]},"
            + " \"filter_events\": [{\"mask\": \"ad_interstitial_*\", \"services_deny\": [\"FIREBASE\"]}],"
            + " \"phone\": {\"banner_adunit\": \"ban-1\", \"interstitial_adunit\": \"int-1\", \"rewarded_adunit\": \"rew-1\"},"
            + " \"tablet\": {\"banner_adunit\": \"tban-1\"}}}";

    /**
     * Gets everything printed once start redirects System.out, so the tests read the game's
     * messages from here.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * Kept so that stop can put the real stdout back for the runner and for later tests.
     */
    private final PrintStream out = System.out;
    private Activity activity;
    private FAdsUnityPlugin plugin;

    @Before
    public void start() throws Exception {
        Start.startProviders();
        // setup() takes the activity through create, start and resume, so its content view exists
        // when bannerLayout searches it.
        activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        // A new game: the plugin and the facade start again.
        reset(FAdsUnityPlugin.class, "instance");
        // Each of these statics would otherwise keep a previous test's instance, preferences or
        // consent state, because they live for the whole JVM.
        reset(FAdsObject.class, "instance");
        reset(FAdsUtils.class, "prefs");
        reset(MoPub.class, "personalInfoManager");
        // Redirected only after the activity exists, so the buffer holds what the plugin and SDK
        // print; autoflush makes each println visible at once.
        System.setOut(new PrintStream(unity, true));
        // getInstance builds a new plugin after the reset above, and it must be bound to the
        // activity before any other plugin call.
        plugin = FAdsUnityPlugin.getInstance();
        plugin.FAdsUnityInitialize(activity);
    }

    @After
    public void stop() {
        System.setOut(out);
        // Only the consent test sets this property, and clearing it keeps every other test on the
        // default GDPR answer.
        System.clearProperty("mopub.gdpr");
    }

    /**
     * A null receiver makes set write the class's static field, so the named field must be static;
     * setAccessible opens private fields.
     */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void idle(long ms) {
        // Robolectric's paused looper runs only the tasks whose time has come, so delayed posts
        // fire only once the fake clock has passed them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String config(String text) throws Exception {
        // Returns a file: URI, so the plugin reads the config through the same URL path as a
        // remote one. The text is encoded with the platform charset.
        File file = File.createTempFile("fads", ".json");
        Files.write(file.toPath(), text.getBytes());
        return file.toURI().toString();
    }

    /** Config, networks and MoPub started; ads loaded; Unity told, less the filtered events. */
    private void initialize() throws Exception {
        // Called before the config arrives. The first test checks afterwards that the
        // pre-initialization flag on disk has been removed.
        FAdsUnityPlugin.PreInitializationNetworks(true);
        plugin.FAdsInitializeConfig(config(CONFIG), "stat");
        sdkInitialized();
    }

    /** Waits (at most 30 s) until Unity hears the SDK started, then lets the ads load. */
    private void sdkInitialized() throws InterruptedException {
        // Real sleep lets work on other threads move on while idle advances the main looper. The
        // loop ends on the message or after 30 s of wall time, and it never fails by itself.
        for (long end = System.currentTimeMillis() + 30_000; !unity.toString().contains("SdkInitialized")
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(20);
        }
        // Two more seconds of looper time let the ad loads queued after the SDK started run.
        idle(2000);
    }

    @Test
    public void initializeLoadsTheConfigStartsTheSdkAndTellsUnity() throws Exception {
        // 0 before the config and -1 after it here; with the mopub.gdpr property set, the consent
        // test expects 1.
        assertEquals(0, plugin.isGDPRApplicable());
        initialize();
        String sent = unity.toString();
        assertTrue(sent, sent.contains("UnitySendMessage FAdsManager.SdkInitialized: {\"privacyPolicyUrl\":\"\",\"vendorListUrl\":\"\"}"));
        // filter_events denies ad_interstitial_* to FIREBASE: the request, meant for no service, passes.
        assertTrue(sent, sent.contains("\"eventName\":\"ad_interstitial_request\""));
        assertFalse(sent, sent.contains("\"eventName\":\"ad_interstitial_cached\""));
        assertEquals(-1, plugin.isGDPRApplicable());
        assertTrue(FAdsObject.isLog());
        // The pre-initialization begun by initialize must have cleared its flag on disk once the
        // SDK started.
        assertFalse("the pre-initialization ended", SafetyCatch.isFlagPreInitExistOnDisk(activity));
    }

    @Test
    public void configThatCannotBeFetchedFallsBackToTheKeptCopy() throws Exception {
        // Stores CONFIG as the kept copy; the URL below names no file, so the fetch fails and the
        // plugin must fall back to the copy.
        FAdsUtils.writeToFile(activity, CONFIG, null);
        plugin.FAdsInitializeConfig("file:///nonexistent/config.json", "stat");
        sdkInitialized();
        assertTrue(unity.toString(), unity.toString().contains("SdkInitialized"));
        // "int-1" as the first event value shows that the phone interstitial unit from the kept
        // copy was used.
        assertTrue(unity.toString(), unity.toString().contains("\"eventName\":\"ad_interstitial_request\",\"service\":\"\",\"eventKeys\":[\"adUnit\",\"connection\"],\"eventVals\":[\"int-1\""));
    }

    @Test
    public void aDownloadThatIsNoConfigKeepsTheKeptCopy() throws Exception {
        FAdsUtils.writeToFile(activity, CONFIG, null);
        // The network's login page answers in place of the config.
        plugin.FAdsInitializeConfig(config("<html><body>Sign in to use this network</body></html>"), "stat");
        sdkInitialized();
        assertTrue(unity.toString(), unity.toString().contains("SdkInitialized"));
        assertTrue("kept for the next launch", FAdsUtils.readFromFile(activity).contains("ban-1"));
    }

    @Test
    public void bannerShowsAtItsPositionWithTheOffsetAndHides() throws Exception {
        initialize();
        // The assertions show that 1 puts the banner at the top and that 0.5 is a margin of half
        // the banner height: a 100 px banner gets a 50 px top margin.
        plugin.setBannerPosition(1, 0.5f);
        plugin.BannerShow("menu", "tag1");
        // Three seconds of looper time cover the delayed banner load, its show and the revenue
        // events.
        idle(3000);
        FrameLayout layout = bannerLayout();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(FAdsObject.dpToPx(activity, 50), params.height);
        assertEquals(params.height / 2, params.topMargin);
        assertEquals(View.VISIBLE, layout.getVisibility());
        String sent = unity.toString();
        assertTrue(sent, sent.contains("\"eventName\":\"ad_banner_impression\""));
        assertTrue(sent, sent.contains("menu"));
        assertTrue(sent, sent.contains("AdsRevenueImpression"));
        // the long-waterfall event goes out above its configured time
        assertTrue(sent, sent.contains("\"eventName\":\"ad_banner_longwaterfall\""));

        plugin.BannerHide();
        // Hiding keeps the layout attached and only makes it INVISIBLE, so the same object is
        // checked.
        idle(10);
        assertEquals(View.INVISIBLE, layout.getVisibility());
    }

    /**
     * Returns the content child that is a FrameLayout whose first child is a MoPubView, and fails
     * the test if there is none.
     */
    private FrameLayout bannerLayout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() > 0
                    && ((FrameLayout) child).getChildAt(0) instanceof MoPubView) {
                return (FrameLayout) child;
            }
        }
        throw new AssertionError("no banner layout");
    }

    @Test
    public void interstitialShowsWhenReadyThenPausesAndRewardedRewards() throws Exception {
        initialize();
        // Clears the start-up messages so that only what the shows send is counted.
        unity.reset();
        plugin.ShowInterstitial("level_end", "t1");
        idle(10);
        // Sent 10 ms after the first call; the count below expects one impression for both calls.
        plugin.ShowInterstitial("level_end", "t2");
        idle(6000);
        String sent = unity.toString();
        assertEquals(sent, 1, count(sent, "\"eventName\":\"ad_interstitial_impression\""));
        assertTrue(sent, sent.contains("\"eventName\":\"ad_interstitial_close\""));
        assertFalse("the shown ad ended its fail-to-show wait", sent.contains("ad_interstitial_failtoshow"));

        unity.reset();
        plugin.ShowRewarded("shop", "t3");
        idle(6000);
        sent = unity.toString();
        assertTrue(sent, sent.contains("UnitySendMessage FAdsManager.ShouldReward: "));
        assertTrue(sent, sent.contains("\"eventName\":\"ad_rewarded_close\""));
        assertFalse(sent, sent.contains("ad_rewarded_failtoshow"));
    }

    /**
     * A limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "aXbX"
     * split on "X" gives "a", "b", "" and so 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void consentIsGrantedAndKeptWhereGdprApplies() throws Exception {
        // Set before any call, so the MoPub privacy manager made after the reset sees GDPR as
        // applying.
        System.setProperty("mopub.gdpr", "true");
        // Granted before initialize: the grant is kept in preferences and reaches MoPub once the
        // SDK starts.
        plugin.GrantConsent();
        idle(10);
        assertTrue("kept before the SDK starts", FAdsUtils.readBool(activity, FAdsUtils.CONSENT_GRANTED));
        initialize();
        assertEquals(1, plugin.isGDPRApplicable());
        assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
    }

    @Test
    public void configRulesAndMissingDeviceSection() {
        FAds.FAdsParams params = new FAds.FAdsParams();
        // Seconds become milliseconds, and a waterfall entry given as the string "4" is parsed
        // like a number, to 4000.
        FAdsUtils.initParams(params, "{\"android\": {\"banner_delay_load\": 1.5, \"delay_rewarded_interstitial\": 2,"
                + " \"waterfalls_delays\": {\"banner_delay\": [2.5, \"4\"]},"
                + " \"phone\": {\"banner_adunit\": \"b\"}}}", null);
        assertTrue(params.isInit());
        assertEquals(1500, params.bannerDelayLoad);
        assertEquals(2000, params.delayRewarded);
        assertEquals(2500, params.bannerRequestDelay[0]);
        assertEquals(4000, params.bannerRequestDelay[1]);
        assertEquals("b", params.adUnitBanner);

        FAds.FAdsParams tablet = new FAds.FAdsParams();
        // A tablet reads only the tablet section. Without one the params stay uninitialized and
        // the banner unit is empty, with no fallback to the phone section.
        tablet.isTablet = true;
        FAdsUtils.initParams(tablet, "{\"android\": {\"phone\": {\"banner_adunit\": \"b\"}}}", null);
        assertFalse("no tablet section", tablet.isInit());
        assertEquals("", tablet.adUnitBanner);
    }

    @Test
    public void amazonBidIsSkippedWithinItsLimit() {
        FAds.FAdsParams params = new FAds.FAdsParams();
        params.amazonBannerSlotUUID = "slot";
        // With a 60000 limit, the second request 10 ms later falls inside it.
        params.amazonLimitRequest = 60000;
        params.fAdsBannerSize = new com.almedex.admobmediation.FAdsBannerSize(320, 50);
        // Starting at "none" shows that a null result means the callback ran with null rather than
        // never ran.
        final String[] got = {"none", "none"};
        AmazonNetwork.amazonBannerLoad(keywords -> got[0] = keywords, params);
        idle(10);
        AmazonNetwork.amazonBannerLoad(keywords -> got[1] = keywords, params);
        assertTrue(got[0], got[0].startsWith("amzn_b:slot,"));
        assertNull("within the limit no bid is asked", got[1]);
    }

    @Test
    public void amazonBidWithoutASlotAnswersItsOwnCaller() {
        FAds.FAdsParams params = new FAds.FAdsParams();
        params.amazonBannerSlotUUID = "slot";
        params.fAdsBannerSize = new com.almedex.admobmediation.FAdsBannerSize(320, 50);
        final String[] got = {"none", "none"};
        AmazonNetwork.amazonBannerLoad(keywords -> got[0] = keywords, params);
        idle(10);
        // An empty slot makes the second call answer its own callback with null, and the first
        // caller's keywords stay as they were.
        params.amazonBannerSlotUUID = "";
        AmazonNetwork.amazonBannerLoad(keywords -> got[1] = keywords, params);
        assertNull(got[1]);
        assertTrue(got[0], got[0].startsWith("amzn_b:slot,"));
    }

    @Test
    public void lineItemIsTheIdThatTheNetworksAdapterReads() {
        // Each network reads its own key: pid for vungle, placementId for facebook; a network with
        // no key gives "".
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("appId", "app");
        extras.put("adUnitID", "banner");
        extras.put("pid", "v-banner");
        assertEquals("v-banner", FAdsLineItemParser.parseLineItem("vungle", extras));
        extras.put("placementId", "fb-placement");
        assertEquals("fb-placement", FAdsLineItemParser.parseLineItem("facebook", extras));
        assertEquals("", FAdsLineItemParser.parseLineItem("chartboost", extras));
    }
}
