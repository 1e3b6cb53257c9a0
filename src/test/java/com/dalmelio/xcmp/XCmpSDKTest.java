package com.dalmelio.xcmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData;
import com.almedex.fadscontroler.tcfconsentxcmp.api.FAdsTCFxCMPConsentWrapper;
import com.dalmelio.xcmp.data.ConsentRequestParameters;
import com.dalmelio.xcmp.data.common.remote.dto.FormError;
import com.dalmelio.xcmp.data.state.gcm.GCMConsentStatus;
import com.dalmelio.xcmp.data.state.gcm.GoogleConsentType;
import com.dalmelio.xcmp.data.state.region.UserRegionStatus;
import com.dalmelio.xcmp.domain.ConsentInformation;
import com.dalmelio.xcmp.flutter.XcmpPlugin;
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import start.LoadingWebView;

import unnamed.LibraryComponentHolder;
import unnamed.StoreHolder;

/** The xCMP SDK against a consent server on this machine (MockWebServer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class XCmpSDKTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The base URL ends in /api/, which is why request paths below start with /api/v1/.
        System.setProperty("xcmp.url", server.url("/api/").toString());
        // Clears any component and store left in these holders by an earlier test before the SDK
        // is used again.
        LibraryComponentHolder.INSTANCE.setLibraryComponent(null);
        StoreHolder.INSTANCE.setStore(null);
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("xcmp.url");
        server.shutdown();
    }

    /**
     * Returns null when the success listener fires and the FormError when the failure listener
     * fires, and fails the test if neither fires.
     */
    private FormError requestConsentInfo(ConsentRequestParameters parameters) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<FormError> error = new AtomicReference<>();
        XCmpSDK.INSTANCE.requestConsentInfo(activity, parameters,
                () -> { done.countDown(); return Unit.INSTANCE; },
                formError -> { error.set(formError); done.countDown(); return Unit.INSTANCE; });
        // The listeners come on the main thread.
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            // Each round waits up to 10 ms and then runs queued main-thread tasks, so with 1000
            // rounds the wait is bounded at roughly 10 s.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A nonzero count here means the loop ran out without either listener firing.
        assertEquals(0, done.getCount());
        return error.get();
    }

    private void action(WebView webView, String action, String args) throws Exception {
        String url = "consent://dialog?action=" + action
                + (args == null ? "" : "&args=" + URLEncoder.encode(args, StandardCharsets.UTF_8.name()));
        // The client must return true, meaning it handled the consent URL itself rather than
        // letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    @Test
    public void fetchesTheStateShowsTheDialogRegistersStoresAndResetsTheConsent() throws Exception {
        // The three responses are consumed in order: session state with a write action, dialog
        // HTML, then 204 for the consent registration. dialogUri points at this same server, so
        // the page fetch is recorded too.
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-required\",\"gdprApplies\":true,"
                + "\"dialogUri\":\"" + server.url("/dialog") + "\",\"actions\":[{\"type\":\"write\","
                + "\"value\":\"{\\\"XCMP_EEA\\\":1,\\\"XCMP_ConsentModeValues\\\":\\\"1212\\\"}\"}]}"));
        server.enqueue(new MockResponse().setBody("<html><body>consent</body></html>"));
        server.enqueue(new MockResponse().setResponseCode(204));

        // Language and A/B info set here are expected in both the session body and the
        // registration body.
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
                .setLanguage("de").setAbTestInfo("layout", "b").build();
        assertNull(requestConsentInfo(parameters));
        RecordedRequest session = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT", session.getMethod());
        // The user segment must be 36 characters of hex digits and dashes, and the bundle segment
        // the app's package name.
        assertTrue(session.getPath(), session.getPath().matches(
                "/api/v1/users/[-0-9a-f]{36}/platforms/android/stores/google-play/bundles/"
                        + activity.getPackageName() + "/session"));
        String body = session.getBody().readUtf8();
        assertTrue(body, body.contains("\"language\":\"de\"") && body.contains("\"ab\":{\"name\":\"layout\",\"group\":\"b\"}"));
        // This blocks the test thread before loadConsentForm is called, so the dialog page must be
        // fetched without it.
        assertEquals("/dialog", server.takeRequest(5, TimeUnit.SECONDS).getPath());

        ConsentInformation info = XCmpSDK.INSTANCE.consentInfo(activity);
        assertEquals(2, info.consentStatus());
        assertTrue(info.isConsentFormAvailable());

        AtomicReference<ConsentDialog> loaded = new AtomicReference<>();
        // The error listener throws, so any form error fails the test; the idle below delivers the
        // loaded dialog.
        XCmpSDK.INSTANCE.loadConsentForm(activity,
                dialog -> { loaded.set(dialog); return Unit.INSTANCE; },
                formError -> { throw new AssertionError(formError.toString()); });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loaded.get());

        AtomicReference<String> dismissed = new AtomicReference<>();
        // String.valueOf turns a null error into "null", which is what the check after "complete"
        // expects.
        loaded.get().show(activity, formError -> { dismissed.set(String.valueOf(formError)); return Unit.INSTANCE; });
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Relies on this layout: the content view's first child is a ViewGroup whose first child
        // is the WebView.
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        // The page is loaded as data with the dialog URI as base URL, so relative references in
        // the page resolve against the server.
        assertEquals(server.url("/dialog").toString(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        // The written IABTCF keys are read back from the default preferences, and the consent id
        // "c-1" becomes the last segment of the registration path.
        action(webView, "write", "{\"IABTCF_TCString\":\"CQtcf\",\"IABTCF_ConsentId\":\"c-1\",\"IABTCF_gdprApplies\":1}");
        // x_consent_type is the key later found emptied in the xCMP_internal preferences after
        // reset.
        action(webView, "internal-write", "{\"x_consent_type\":\"obtained-all\"}");
        // "complete" dismisses the dialog with no error.
        action(webView, "complete", null);
        assertEquals("null", dismissed.get());
        assertTrue(!shown.isShowing());
        // Runs main-thread work queued by "complete" before the registration request is awaited.
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest registration = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(registration.getPath(), registration.getPath().endsWith("/bundles/" + activity.getPackageName() + "/consent/c-1"));
        String registered = registration.getBody().readUtf8();
        // The registration body carries the tcString from the write action and the A/B info from
        // the request parameters.
        assertTrue(registered, registered.contains("\"tcString\":\"CQtcf\"") && registered.contains("\"ab\":{\"name\":\"layout\""));

        SharedPreferences common = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("CQtcf", common.getString("IABTCF_TCString", null));
        assertEquals(6, info.extendedConsentStatus());
        // Region and consent mode come from the XCMP_EEA and XCMP_ConsentModeValues values written
        // by the session response's action.
        assertEquals(UserRegionStatus.EEA, info.userRegion().getRegionStatus());
        GoogleConsentType mode = info.googleConsentMode().getConsentType();
        assertEquals(GCMConsentStatus.GRANTED, mode.getAdStorage());
        assertEquals(GCMConsentStatus.DENIED, mode.getAdUserData());

        // Reset returns the status to 0, removes the TCF string and empties x_consent_type, but
        // the XCMP_EEA value stays stored.
        info.reset();
        assertEquals(0, info.consentStatus());
        assertNull(common.getString("IABTCF_TCString", null));
        assertEquals(1, common.getInt("XCMP_EEA", -1));
        SharedPreferences internal = activity.getSharedPreferences("xCMP_internal", Context.MODE_PRIVATE);
        assertTrue(internal.getString("x_consent_type", "").isEmpty());
    }

    @Test
    public void aFormLoadedOnARecreatedActivityShowsItsPageInThatActivity() throws Exception {
        // No actions and no registration response are queued here, because the form is never
        // completed.
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-required\",\"gdprApplies\":true,"
                + "\"dialogUri\":\"" + server.url("/dialog") + "\"}"));
        server.enqueue(new MockResponse().setBody("<html><body>consent</body></html>"));
        // The controller is kept so the first activity can be torn down later, and the field is
        // reassigned so the request helper uses it.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        activity = first.get();
        assertNull(requestConsentInfo(new ConsentRequestParameters.Builder().build()));
        // The first activity goes, e.g. on rotation, and its successor loads and shows the form.
        first.pause().stop().destroy();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<ConsentDialog> loaded = new AtomicReference<>();
        // The form is loaded and shown with the recreated activity, after the one used for the
        // request has been destroyed.
        XCmpSDK.INSTANCE.loadConsentForm(recreated,
                dialog -> { loaded.set(dialog); return Unit.INSTANCE; },
                formError -> { throw new AssertionError(formError.toString()); });
        shadowOf(Looper.getMainLooper()).idle();
        loaded.get().show(recreated, formError -> Unit.INSTANCE);
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        // The WebView must be built on the recreated activity, not on the destroyed one.
        assertSame(recreated, webView.getContext());
        // The system kills the page's renderer to reclaim memory: the page is rebuilt, the app lives on.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return false;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
    }

    /**
     * The qualifier sets the device locale, and the parameters carry no language, so the body's
     * "zh" comes from the locale with its region dropped.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void theStateRequestAsksInTheDevicesLanguage() throws Exception {
        // A not-required state with no dialogUri means only this one request is made.
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-not-required\",\"gdprApplies\":false}"));
        assertNull(requestConsentInfo(new ConsentRequestParameters.Builder().build()));
        String body = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("\"language\":\"zh\""));
    }

    /**
     * Sends a MethodCall on "app.xcmp/channel" and renders the reply as a string: the result
     * itself, "error <code>" or "notImplemented". The string is read as soon as send returns, so
     * only a reply given within send is captured.
     */
    private static String call(BinaryMessenger messenger, String method, Object arguments) {
        StringBuilder answer = new StringBuilder();
        messenger.send("app.xcmp/channel", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer.append(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.append("error ").append(errorCode);
            }

            public void notImplemented() {
                answer.append("notImplemented");
            }
        });
        return answer.toString();
    }

    @Test
    public void flutterPluginRequestsShowsAndAnswersOnItsChannel() throws Exception {
        // The XCMP_EEA and XCMP_ConsentModeValues written here are the source of the getUserRegion
        // and getGoogleConsentMode answers checked below.
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-required\",\"gdprApplies\":true,"
                + "\"dialogUri\":\"" + server.url("/dialog") + "\",\"actions\":[{\"type\":\"write\","
                + "\"value\":\"{\\\"XCMP_EEA\\\":0,\\\"XCMP_ConsentModeValues\\\":\\\"21\\\"}\"}]}"));
        server.enqueue(new MockResponse().setBody("<html><body>consent</body></html>"));
        BinaryMessenger messenger = new BinaryMessenger();
        XcmpPlugin plugin = new XcmpPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity, messenger, new TextureRegistry()));
        // Engine attachment comes first so the channel exists, then activity attachment gives the
        // plugin an activity for the dialog.
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        PrintStream out = System.out;
        ByteArrayOutputStream dart = new ByteArrayOutputStream();
        // Events sent to Dart are read from what gets printed, so System.out goes to a buffer and
        // is restored in finally.
        System.setOut(new PrintStream(dart, true));
        try {
            // The call answers "0" at once; the completion comes later as an event. The store
            // "Amazon" is expected to appear in the request path as "amazon-app-store".
            assertEquals("0", call(messenger, "requestTcfConsentDialog", Map.of("store", "Amazon", "language", "pl")));
            // Each round sleeps 10 ms and idles the main looper, at most 1000 rounds, until the
            // completion event is printed.
            for (int i = 0; i < 1000 && !dart.toString().contains("XcmpTCFCompleted"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The event payload includes the cmpUserId, read back from consentInfo because the
            // expected string cannot be fixed in advance.
            assertEquals("flutter app.xcmp/channel.XcmpTCFCompleted: {\"consentStatus\":2,\"isError\":false,\"cmpUserId\":\""
                    + XCmpSDK.INSTANCE.consentInfo(activity).cmpUserId() + "\"}", dart.toString().trim());
            // Without a timeout, takeRequest blocks until a request is recorded; here it returns
            // the session request already made.
            assertTrue(server.takeRequest().getPath().contains("/stores/amazon-app-store/"));
            assertEquals("0", call(messenger, "getUserRegion", null));
            assertEquals("{\"adStorage\":2,\"adPersonalization\":0,\"adUserData\":1,\"analyticsStorage\":0}",
                    call(messenger, "getGoogleConsentMode", null));
            assertEquals("0", call(messenger, "showTcfConsentDialog", null));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // A method the plugin does not handle answers notImplemented.
            assertEquals("notImplemented", call(messenger, "getConsentString", null));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void theGamesWrapperRequestsShowsAndHearsTheConsent() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-required\",\"gdprApplies\":true,"
                + "\"dialogUri\":\"" + server.url("/dialog") + "\"}"));
        server.enqueue(new MockResponse().setBody("<html><body>consent</body></html>"));
        List<String> heard = new CopyOnWriteArrayList<>();
        // A dynamic proxy records every delegate call as "<method> <status> <tcf type> <id
        // length>", taking the first argument as the consent data. Only the id's length is
        // recorded, so the expected string stays fixed whatever id is assigned; a null id gives an
        // empty field.
        FAdsTCFxCMPConsentWrapper.setConsentDelegate((FAdsTCFConsentDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {FAdsTCFConsentDelegate.class}, (proxy, method, args) -> {
                    FAdsTCFConsentData data = (FAdsTCFConsentData) args[0];
                    heard.add(method.getName() + " " + data.getConsentStatus() + " " + data.getTcfType()
                            + " " + (data.getCmpUserId() == null ? "" : data.getCmpUserId().length()));
                    return null;
                }));
        FAdsTCFxCMPConsentWrapper.RequestTCFConsentDialog(activity, false);
        // Polls the same way as the Flutter test until the first delegate call arrives.
        for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the request alone, exactly one success call is heard.
        assertEquals("[FAdsTCFConsentOnSuccess 2 TCF_XCMP 36]", heard.toString());

        // Show, then "complete" on the shown page, must add the show-screen and dismissed calls in
        // that order after the earlier success call.
        FAdsTCFxCMPConsentWrapper.ShowTCFConsentDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        action((WebView) root.getChildAt(0), "complete", null);
        assertEquals("[FAdsTCFConsentOnSuccess 2 TCF_XCMP 36, FAdsTCFShowConsentScreen 2 TCF_XCMP 36, "
                + "FAdsTCFConsentOnDismissed 3 TCF_XCMP 36]", heard.toString());
    }
}
