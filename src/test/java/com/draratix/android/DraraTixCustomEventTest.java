/*
 * Runs each DraraTix custom event (interstitial, rewarded, banner) the way the Google Mobile Ads
 * SDK would: it makes the event by class name, initializes it, loads it with a server-parameter
 * bundle and then shows or clicks the ad. A proxy plays the SDK's side and writes each callback
 * into the shared events list. The ad field holds the most recently loaded ad. Each test then
 * compares the whole list in order, so the placement-lock, reward, banner-expiry, failure and
 * user-id rules are all pinned by call order as well as by content.
 */
package com.draratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.unity3d.player.HappyColorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The DraraTix custom events as Google Mobile Ads runs them: made by class name, loaded, shown. */
@RunWith(RobolectricTestRunner.class)
public class DraraTixCustomEventTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a freshly set-up activity
     * and an empty events list.
     */
    private final Activity activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * Only onSuccess writes this field, so a failed load leaves it pointing at the last ad that
     * did load.
     */
    private Object ad;

    private Adapter adapter(String format) throws Exception {
        // Reflection through the public no-argument constructor, as the SDK does with a class
        // name, so each custom event class must keep such a constructor and its package-qualified
        // name.
        Adapter adapter = (Adapter) Class.forName("com.draratix.android.DraraTixCustomEvent" + format).getConstructor().newInstance();
        // Each adapter records "initialized" here, which is why that entry comes first in every
        // load's sequence of expected calls.
        adapter.initialize(activity, () -> events.add("initialized"), Collections.emptyList());
        return adapter;
    }

    private static Bundle parameter(String value) {
        Bundle bundle = new Bundle();
        // The custom event reads its server parameter from this bundle key; tests pass either a
        // JSON object or a bare string such as "d1".
        bundle.putString("parameter", value);
        return bundle;
    }

    /** The SDK's side: the load callback and, once loaded, the ad's event callback, noting each call. */
    @SuppressWarnings("unchecked")
    private <A, C> MediationAdLoadCallback<A, C> sdk() {
        // One proxy implements all four interfaces, so the same object can act as the load
        // callback and as the event callback of any format.
        Class<?>[] types = {MediationAdLoadCallback.class, MediationBannerAdCallback.class, MediationInterstitialAdCallback.class,
                MediationRewardedAdCallback.class};
        return (MediationAdLoadCallback<A, C>) Proxy.newProxyInstance(getClass().getClassLoader(), types, (self, m, a) -> {
            if (m.getName().equals("onSuccess")) {
                ad = a[0];
                events.add("loaded");
                // onSuccess must hand back the ad's event callback; returning the proxy itself
                // sends every later ad event into the same events list.
                return self;
            }
            // Java's Proxy passes null for a call with no arguments, which gives just the method
            // name. Any call with arguments must pass an AdError (giving its message) or a
            // RewardItem (giving amount and type, e.g. "1 coins") as its first argument.
            Object arg = a == null ? "" : a[0] instanceof AdError ? ((AdError) a[0]).getMessage()
                    : ((RewardItem) a[0]).getAmount() + " " + ((RewardItem) a[0]).getType();
            // An empty message adds nothing, so "onFailure" with a blank AdError message would be
            // recorded bare.
            events.add(m.getName() + (arg.equals("") ? "" : " " + arg));
            return null;
        });
    }

    private void idle() {
        // Runs the main-looper tasks that are already due without moving the clock, so results
        // that the events post to the main looper only appear after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The second load asks for the same distributor and placement while the first ad still holds
     * it, so it fails. Because of that, ad still points at the first ad when showAd runs. Once
     * that ad has closed, a third load of the placement succeeds.
     */
    @Test
    public void interstitialHoldsItsPlacementUntilClosed() throws Exception {
        Adapter first = adapter("Interstitial");
        first.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("{\"distributorId\":\"d1\",\"placementName\":\"Level\"}"), 0), sdk());
        idle();
        adapter("Interstitial").loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("{\"distributorId\":\"d1\",\"placementName\":\"Level\"}"), 0), sdk());
        idle();
        ((MediationInterstitialAd) ad).showAd(activity);
        idle();
        adapter("Interstitial").loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter("{\"distributorId\":\"d1\",\"placementName\":\"Level\"}"), 0), sdk());
        idle();
        assertEquals(List.of("initialized", "loaded", "initialized", "onFailure Placement already in use.  No fill.",
                "onAdOpened", "onAdClosed", "initialized", "loaded"), events);
    }

    @Test
    public void rewardedReportsTheRewardBetweenStartAndClose() throws Exception {
        // The first show runs the whole rewarded sequence. The second show has no idle after it,
        // so its failure must be reported synchronously, and a shown ad cannot be shown again.
        adapter("Rewarded").loadRewardedAd(new MediationRewardedAdConfiguration(activity, parameter("{\"distributorId\":\"d1\"}"), 1), sdk());
        idle();
        ((MediationRewardedAd) ad).showAd(activity);
        idle();
        ((MediationRewardedAd) ad).showAd(activity);
        assertEquals(List.of("initialized", "loaded", "onAdOpened", "onVideoStart", "reportAdImpression", "onUserEarnedReward 1 coins",
                "onVideoComplete", "onAdClosed", "onAdFailedToShow No ad available when requesting to show a rewarded ad."), events);
    }

    @Test
    public void bannerNotAskedForIsDestroyedAfterTenMinutes() throws Exception {
        // The first banner's view is fetched and clicked, then a second banner replaces ad without
        // its view being fetched. Eleven minutes of looper time passes the ten-minute mark, hiding
        // only the unfetched banner.
        adapter("Banner").loadBannerAd(new MediationBannerAdConfiguration(activity, parameter("d1"), 0, new AdSize(320, 50)), sdk());
        idle();
        View kept = ((MediationBannerAd) ad).getView();
        kept.performClick();
        adapter("Banner").loadBannerAd(new MediationBannerAdConfiguration(activity, parameter("d1"), 0, new AdSize(320, 50)), sdk());
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(View.VISIBLE, kept.getVisibility());
        assertEquals(View.GONE, ((MediationBannerAd) ad).getView().getVisibility());
        assertEquals(List.of("initialized", "loaded", "reportAdClicked", "onAdLeftApplication", "initialized", "loaded"), events);
    }

    @Test
    public void badServerParametersFailedStartsAndEmptyPlacementsFailTheLoad() throws Exception {
        // The first two loads fail synchronously, because their failures sit between "initialized"
        // entries. The last three fail only at idle(), in load order: two for an empty parameter
        // and one for an empty placement name, whose message keeps its trailing space.
        adapter("Interstitial").loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, new Bundle(), 0), sdk());
        adapter("Banner").loadBannerAd(new MediationBannerAdConfiguration(activity, parameter("{\"placementName\":\"Top\"}"), 0, AdSize.BANNER), sdk());
        adapter("Rewarded").loadRewardedAd(new MediationRewardedAdConfiguration(activity, parameter(""), 0), sdk());
        adapter("Interstitial").loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameter(""), 0), sdk());
        adapter("Interstitial").loadInterstitialAd(new MediationInterstitialAdConfiguration(activity,
                parameter("{\"distributorId\":\"d1\",\"placementName\":\"\"}"), 0), sdk());
        idle();
        assertEquals(List.of("initialized", "onFailure Server parameters are null", "initialized",
                "onFailure Distributor is invalid, initialization failed", "initialized", "initialized", "initialized",
                "onFailure Initialization Failed", "onFailure Initialization Failed", "onFailure Ad not available for placement "), events);
    }

    @Test
    public void userIdIsGeneratedOnceThenFollowsTheConfiguredOne() throws Exception {
        // The custom events keep the user id and a flag saying whether it was generated in these
        // preferences, so the test reads them directly.
        SharedPreferences prefs = activity.getSharedPreferences("DRARATIX_PREFS", 0);
        MediationInterstitialAdConfiguration load = new MediationInterstitialAdConfiguration(activity, parameter("d2"), 0);
        adapter("Interstitial").loadInterstitialAd(load, sdk());
        String generated = prefs.getString("DRARATIX_USER_ID", null);
        adapter("Interstitial").loadInterstitialAd(load, sdk());
        assertEquals(generated, prefs.getString("DRARATIX_USER_ID", null));

        // A configured id replaces the generated one and the stored flag becomes false; the
        // default true passed to getBoolean would show if the flag were missing.
        DraraTixAdapterConfiguration.INSTANCE.setUserId("user-7");
        adapter("Interstitial").loadInterstitialAd(load, sdk());
        assertEquals("user-7", prefs.getString("DRARATIX_USER_ID", null));
        assertEquals(false, prefs.getBoolean("DRARATIX_USER_ID_GENERATED", true));

        // The string "null" counts as no configured id, so a new id is generated that differs from
        // both earlier ones.
        DraraTixAdapterConfiguration.INSTANCE.setUserId("null");
        adapter("Interstitial").loadInterstitialAd(load, sdk());
        assertNotEquals("user-7", prefs.getString("DRARATIX_USER_ID", null));
        assertNotEquals(generated, prefs.getString("DRARATIX_USER_ID", null));
        // INSTANCE is a shared singleton, so the configured id is cleared here to keep it out of
        // later tests.
        DraraTixAdapterConfiguration.INSTANCE.setUserId(null);
    }
}
