/*
 * Exercises the game's utility plugin, deep-link proxy and screen helpers against a live launcher
 * activity. Setup hands the activity to the plugin singleton and swaps System.out for a buffer,
 * since messages to the game side are checked as UnitySendMessage lines printed there; the
 * tear-down restores the real stream. Calls that open other screens are followed through
 * Robolectric's record of started activities, and next builds the started helper activity from its
 * intent, as a device would. Work done off the main thread is awaited by polling the buffer.
 */
package fmp.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.device.yearclass.YearClass;
import com.unity3d.player.HappyColorActivity;

import fmt.deviceperf.DevicePower;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/** AndroidUtilsPlugin, DeeplinkProxy and ScreenUtils as the game calls them on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsPluginTest {
    /**
     * Collects every line printed during a test, including the UnitySendMessage lines meant for
     * the game side.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * The real stream, kept so the tear-down can put it back.
     */
    private final PrintStream out = System.out;
    private Activity activity;
    private AndroidUtilsPlugin plugin;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        // A singleton, so each test points it at that test's new activity before calling it.
        plugin = AndroidUtilsPlugin.getInstance();
        plugin.setActivity(activity);
        // Autoflush sends each println to the buffer at once, which awaitUnity relies on while
        // polling for output from another thread.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void stop() {
        System.setOut(out);
    }

    /** Starts the activity of this app that the code started last, as the device would. */
    private Activity next(Class<? extends Activity> type) {
        // Takes the intent off the shared queue, so a later getNextStartedActivity sees the one
        // after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails at once if the code started a different activity than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void shareMediaSharesACopyOfThePictureThroughTheFileProvider() throws Exception {
        File picture = File.createTempFile("picture", ".png");
        // Three bytes, so the size of the copy can be checked as 3.
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        plugin.ShareMedia("My picture", "Colored", picture.getPath());
        // The share happens only once the helper runs; building it from the intent lets it start
        // the chooser.
        Activity helper = next(NativeHelperActivity.class);

        // Read through the launcher's shadow, which sees starts made by the helper too.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals("My picture", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        // The picture is copied under the app's files dir as shared_images/image.png, whatever its
        // own name was.
        assertEquals(3, Files.size(new File(activity.getFilesDir(), "shared_images/image.png").toPath()));
        // The helper finishes itself once it has handed off the share.
        assertTrue(helper.isFinishing());
    }

    @Test
    public void emailAndSchemeGoToOtherAppsWithTheBrowserAsFallback() {
        // The attachment path does not exist, so no stream extra is added.
        plugin.SendEmail("ann@example.com", "Hi there", "Look & see", "/no/such/picture.png");
        Intent email = shadowOf(activity).getNextStartedActivity();
        // Subject and body are percent-encoded: spaces become %20 and the ampersand becomes %26,
        // so it cannot split the query.
        assertEquals("mailto:ann@example.com?subject=Hi%20there&body=Look%20%26%20see", email.getDataString());
        assertFalse(email.hasExtra(Intent.EXTRA_STREAM));

        // With checkActivities on, starting an intent that nothing resolves fails, so the fb
        // scheme cannot open and only the browser intent registered below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.app";
        browser.activityInfo.name = "browser.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        plugin.OpenScheme("fb://page/1", "https://example.com/page");
        // The fallback URL is the one that started.
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareAndSaveResultsReachUnity() throws Exception {
        // A share result that names the chosen component.
        activity.sendBroadcast(new Intent(activity, BroadcastShareReceiver.class)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("mail.app", "mail.app.Send")));
        // A second broadcast with no chosen component; the expected output has only one
        // OnShareComplete line, so this one sends nothing.
        activity.sendBroadcast(new Intent(activity, BroadcastShareReceiver.class));
        // Delivers the queued broadcasts before the saves begin.
        shadowOf(Looper.getMainLooper()).idle();
        File picture = File.createTempFile("picture", ".png");
        plugin.SaveToGallery(picture.getPath(), "pic1");
        // The missing file adds no line of its own, as the final expected output shows.
        plugin.SaveToGallery(picture.getPath() + ".missing", "pic2");
        awaitUnity("OnPictureSaved: ok\n");
        // A folder is no picture: the save fails and Unity hears so.
        plugin.SaveToGallery(picture.getParent(), "pic3");
        awaitUnity("OnPictureSaved: cancel\n");
        assertEquals("UnitySendMessage FMNativeUtilsReceiver.OnShareComplete: ok\n"
                + "UnitySendMessage FMNativeUtilsReceiver.OnPictureSaved: ok\n"
                + "UnitySendMessage FMNativeUtilsReceiver.OnPictureSaved: cancel\n", unity.toString());
    }

    /** The copy runs off the main thread; waits up to 10 s for its answer. */
    private void awaitUnity(String end) throws InterruptedException {
        // 1000 polls of 10 ms bound the wait at about 10 seconds; on timeout it returns without
        // failing and leaves the closing assertEquals to report the missing line.
        for (int i = 0; i < 1000 && !unity.toString().endsWith(end); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void dialogButtonsAnswerWithTheDialogId() {
        plugin.showDialog("Title", "Body", "OK", "Cancel", "d1");
        // Confirming d1 sends OnDialogConfirm with that dialog's id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        plugin.showDialog("Title", "Body", "", "Cancel", "d2");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty positive label hides that button and leaves only cancel.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted main-thread work, so the cancel message is printed before the buffer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UnitySendMessage FMNativeUtilsReceiver.OnDialogConfirm: d1\n"
                + "UnitySendMessage FMNativeUtilsReceiver.OnDialogCancel: d2\n", unity.toString());
    }

    @Test
    public void internalBrowserHandsThePrivacyChoiceBackToUnity() {
        plugin.OpenInternalBrowser("https://example.com/privacy");
        Activity helper = next(NativeHelperActivity.class);
        // The helper starts the browser for a result, so the request is read from the for-result
        // queue.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        FMBrowserActivity browser = Robolectric.buildActivity(FMBrowserActivity.class, request.intent).setup().get();
        // The web view is the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/privacy", shadowOf(web).getLastLoadedUrl());

        ((FMBrowserActivity) shadowOf(web).getJavascriptInterface("FMBrowser")).setOptOut(true);
        // Setting opt-out through the page's FMBrowser interface finishes the browser with a
        // result.
        assertTrue(browser.isFinishing());
        // Returns the browser's result to the helper as the system would, and the helper then
        // reports the choice to the game side.
        shadowOf(helper).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals("UnitySendMessage FMNativeUtilsReceiver.OnPrivacySettingsStateUpdated: true\n", unity.toString());
    }

    @Test
    public void aSecondRequestToTheRunningHelperIsTheOneServed() {
        plugin.OpenInternalBrowser("https://example.com/first");
        Intent first = shadowOf(activity).getNextStartedActivity();
        // The helper stays alive here, so the second request reaches it as a new intent.
        ActivityController<NativeHelperActivity> helper = Robolectric.buildActivity(NativeHelperActivity.class, first).setup();
        // Drains the first browser request, so the next read sees only the second.
        shadowOf(helper.get()).getNextStartedActivityForResult();
        plugin.OpenInternalBrowser("https://example.com/second");
        // Delivers the second launch intent to the running helper instead of building a new one.
        helper.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://example.com/second",
                shadowOf(helper.get()).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }

    @Test
    public void vibrationFollowsTheDevicesVibrator() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasAmplitudeControl(true);
        // Quality is 3 with amplitude control, 2 without it, and 0 once there is no vibrator.
        assertEquals(3, plugin.getVibrationQuality());
        plugin.Vibrate(200, 0.5f);
        // The shadow records the requested duration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        shadowOf(vibrator).setHasAmplitudeControl(false);
        assertEquals(2, plugin.getVibrationQuality());
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(plugin.CanVibrate());
        assertEquals(0, plugin.getVibrationQuality());
    }

    @Test
    public void deeplinkSetBeforeTheProxyIsDeliveredOnce() {
        // Two messages are set before any proxy exists; only the later one is delivered.
        DeeplinkProxy.SetDeepLinkMessage("happycolor://old");
        DeeplinkProxy.SetDeepLinkMessage("happycolor://open?pic=5");
        DeeplinkProxy proxy = new DeeplinkProxy("DeepLinkReceiver", "OnDeepLink");
        // Sends the stored link to the named receiver and method and clears it, so a later read
        // gives null.
        proxy.CheckIfDeeplinkOpened();
        assertTrue(DeeplinkProxy.IsActivityAlive());
        assertNull(DeeplinkProxy.ReadDeeplinkMessage());
        assertEquals("UnitySendMessage DeepLinkReceiver.OnDeepLink: happycolor://open?pic=5\n", unity.toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenSizeInDpAndDeviceYear() {
        // The qualifiers fix the screen at 360 by 640 dp at xxhdpi, so dividing the pixel size by
        // the density returns 360 and 640.
        assertEquals(360, ScreenUtils.screenWidthDp(activity));
        assertEquals(640, ScreenUtils.screenHeightDp(activity));
        // The device year must equal the year class the library computes for the same device.
        assertEquals(YearClass.get(activity), DevicePower.GetDeviceYear(activity));
    }
}
