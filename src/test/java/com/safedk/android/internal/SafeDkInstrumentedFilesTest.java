/*
 * Checks that instrumented ad SDK classes and bridge methods work normally while the safedk.off
 * system property leaves their package out, and give inert answers once the property names that
 * package. Each test makes its calls with the property clear, sets the property to a
 * comma-separated list of package prefixes, and then repeats the calls on fresh objects. The
 * tear-down clears the property so the next test starts with every SDK on. Results are read
 * through Robolectric shadows of the web view and the location and notification managers.
 */
package com.safedk.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.mopub.mobileads.utils.OguryDummyBannerView;
import com.safedk.android.internal.partials.AdinCubeNotificationsBridge;
import com.safedk.android.internal.partials.AdinCubePackagemanagerBridge;
import com.safedk.android.internal.partials.YandexMobileAdsLocationBridge;
import com.smaato.sdk.core.webview.BaseWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SDK classes and SafeDK bridges as SafeDK instruments them: each works while SafeDK has its SDK on. */
@RunWith(RobolectricTestRunner.class)
public class SafeDkInstrumentedFilesTest {
    /**
     * The Robolectric application context, shared by the web views and the system services the
     * tests fetch.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void allOn() {
        // Clears the switch even when a test failed partway, because a leftover value would turn
        // SDKs off in whichever test runs next.
        System.clearProperty("safedk.off");
    }

    @Test
    public void theOguryBannerViewTellsItsCallbackWhenAttachedAndMeasuresNothingWhileOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the lambdas can increment a counter captured from the enclosing
        // scope; both views share it, so an attach while off would read as 2.
        int[] attached = {0};
        OguryDummyBannerView view = new OguryDummyBannerView(activity);
        view.setViewAttachedCustomCallback(() -> attached[0]++);
        activity.setContentView(view);
        assertEquals(1, attached[0]);

        // Set before the second view is built, so that view sees its SDK as off from construction.
        System.setProperty("safedk.off", "com.mopub");
        OguryDummyBannerView off = new OguryDummyBannerView(activity);
        off.setViewAttachedCustomCallback(() -> attached[0]++);
        activity.setContentView(off);
        off.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // The count is still 1, so attaching the view while off never ran its callback; measuring
        // it left a zero width despite the exact 320 by 50 spec.
        assertEquals(1, attached[0]);
        assertEquals(0, off.getMeasuredWidth());
    }

    @Test
    public void theSmaatoWebViewLoadsHtmlWithScriptsOnAndContentAccessOffOnlyWhileOn() {
        BaseWebView view = new BaseWebView(context);
        view.loadHtml("<p>ad</p>");
        // The shadow records the last loadDataWithBaseURL, so getting the same HTML back shows
        // that loadHtml reached the real WebView call.
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.getSettings().getAllowContentAccess());

        System.setProperty("safedk.off", "com.smaato");
        BaseWebView off = new BaseWebView(context);
        off.loadHtml("<p>ad</p>");
        // Null means loadHtml never reached WebView while off, and JavaScript stays at its default
        // of disabled.
        assertNull(shadowOf(off).getLastLoadDataWithBaseURL());
        assertFalse(off.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void bridgesPassCallsThroughWhileTheSdkIsOnAndGiveEmptyAnswersWhileOff() {
        LocationManager locations = context.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        // Gives the shadow manager a GPS fix, so a pass-through getLastKnownLocation has something
        // to return.
        shadowOf(locations).simulateLocation(fix);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(context, "ads").build();

        assertEquals(52.5, YandexMobileAdsLocationBridge.locationManagerGetLastKnownLocation(locations, "gps").getLatitude(), 0);
        assertFalse(YandexMobileAdsLocationBridge.locationManagerGetAllProviders(locations).isEmpty());
        AdinCubeNotificationsBridge.notificationManagerNotify(notifications, 7, notification);
        assertEquals(1, shadowOf(notifications).size());

        // Turns off both bridges' packages with one comma-separated value.
        System.setProperty("safedk.off", "com.yandex.mobile.ads,com.adincube");
        assertNull(YandexMobileAdsLocationBridge.locationManagerGetLastKnownLocation(locations, "gps"));
        assertTrue(YandexMobileAdsLocationBridge.locationManagerGetAllProviders(locations).isEmpty());
        AdinCubeNotificationsBridge.notificationManagerCancel(notifications, 7);
        // The count stays 1: the cancel for id 7 was swallowed instead of removing the earlier
        // notification.
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(AdinCubePackagemanagerBridge.packageManagerGetInstalledPackages(context.getPackageManager(), 0).isEmpty());
    }
}
