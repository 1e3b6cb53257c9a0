package com.dalmelio.xcmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalmelio.xcmp.data.ConsentRequestParameters;
import com.dalmelio.xcmp.data.common.remote.dto.FormError;
import com.dalmelio.xcmp.data.state.gcm.GCMConsentStatus;
import com.dalmelio.xcmp.data.state.gcm.GoogleConsentType;
import com.dalmelio.xcmp.data.state.region.UserRegionStatus;
import com.dalmelio.xcmp.domain.ConsentInformation;
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import unnamed.LibraryComponentHolder;

/** The xCMP SDK against a consent server on this machine (MockWebServer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XCmpSDKTest.LoadingWebView.class)
public class XCmpSDKTest {
    /** A web view whose page finishes loading, as a real renderer's would. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("xcmp.url", server.url("/api/").toString());
        LibraryComponentHolder.INSTANCE.setLibraryComponent(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("xcmp.url");
        server.shutdown();
    }

    private FormError requestConsentInfo(ConsentRequestParameters parameters) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<FormError> error = new AtomicReference<>();
        XCmpSDK.INSTANCE.requestConsentInfo(activity, parameters,
                () -> { done.countDown(); return Unit.INSTANCE; },
                formError -> { error.set(formError); done.countDown(); return Unit.INSTANCE; });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return error.get();
    }

    private void action(WebView webView, String action, String args) throws Exception {
        String url = "consent://dialog?action=" + action
                + (args == null ? "" : "&args=" + URLEncoder.encode(args, StandardCharsets.UTF_8.name()));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    @Test
    public void fetchesTheStateShowsTheDialogRegistersStoresAndResetsTheConsent() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-required\",\"gdprApplies\":true,"
                + "\"dialogUri\":\"" + server.url("/dialog") + "\",\"actions\":[{\"type\":\"write\","
                + "\"value\":\"{\\\"XCMP_EEA\\\":1,\\\"XCMP_ConsentModeValues\\\":\\\"1212\\\"}\"}]}"));
        server.enqueue(new MockResponse().setBody("<html><body>consent</body></html>"));
        server.enqueue(new MockResponse().setResponseCode(204));

        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
                .setLanguage("de").setAbTestInfo("layout", "b").build();
        assertNull(requestConsentInfo(parameters));
        RecordedRequest session = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT", session.getMethod());
        assertTrue(session.getPath(), session.getPath().matches(
                "/api/v1/users/[-0-9a-f]{36}/platforms/android/stores/google-play/bundles/"
                        + activity.getPackageName() + "/session"));
        String body = session.getBody().readUtf8();
        assertTrue(body, body.contains("\"language\":\"de\"") && body.contains("\"ab\":{\"name\":\"layout\",\"group\":\"b\"}"));
        assertEquals("/dialog", server.takeRequest(5, TimeUnit.SECONDS).getPath());

        ConsentInformation info = XCmpSDK.INSTANCE.consentInfo(activity);
        assertEquals(2, info.consentStatus());
        assertTrue(info.isConsentFormAvailable());

        AtomicReference<ConsentDialog> loaded = new AtomicReference<>();
        XCmpSDK.INSTANCE.loadConsentForm(activity,
                dialog -> { loaded.set(dialog); return Unit.INSTANCE; },
                formError -> { throw new AssertionError(formError.toString()); });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loaded.get());

        AtomicReference<String> dismissed = new AtomicReference<>();
        loaded.get().show(activity, formError -> { dismissed.set(String.valueOf(formError)); return Unit.INSTANCE; });
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        assertEquals(server.url("/dialog").toString(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        action(webView, "write", "{\"IABTCF_TCString\":\"CQtcf\",\"IABTCF_ConsentId\":\"c-1\",\"IABTCF_gdprApplies\":1}");
        action(webView, "internal-write", "{\"x_consent_type\":\"obtained-all\"}");
        action(webView, "complete", null);
        assertEquals("null", dismissed.get());
        assertTrue(!shown.isShowing());

        RecordedRequest registration = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(registration.getPath(), registration.getPath().endsWith("/bundles/" + activity.getPackageName() + "/consent/c-1"));
        String registered = registration.getBody().readUtf8();
        assertTrue(registered, registered.contains("\"tcString\":\"CQtcf\"") && registered.contains("\"ab\":{\"name\":\"layout\""));

        SharedPreferences common = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("CQtcf", common.getString("IABTCF_TCString", null));
        assertEquals(6, info.extendedConsentStatus());
        assertEquals(UserRegionStatus.EEA, info.userRegion().getRegionStatus());
        GoogleConsentType mode = info.googleConsentMode().getConsentType();
        assertEquals(GCMConsentStatus.GRANTED, mode.getAdStorage());
        assertEquals(GCMConsentStatus.DENIED, mode.getAdUserData());

        info.reset();
        assertNull(common.getString("IABTCF_TCString", null));
        assertEquals(1, common.getInt("XCMP_EEA", -1));
        SharedPreferences internal = activity.getSharedPreferences("xCMP_internal", Context.MODE_PRIVATE);
        assertTrue(internal.getString("x_consent_type", "").isEmpty());
    }
}
