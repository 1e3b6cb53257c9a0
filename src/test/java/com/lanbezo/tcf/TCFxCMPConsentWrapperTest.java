/*
 * Covers the TCF wrapper on the xCMP SDK, driven through its static calls against a MockWebServer,
 * with each outcome read from the TcfConsentReceived line printed to System.out. setUp points the
 * SDK at the server through xcmp.url and clears the two holders, and tearDown restores stdout and
 * stops the server. One test follows a successful request, including its store path and its
 * consent mode from the server's write action, then a show with no form loaded, then a request
 * that gets an HTTP 500.
 */
package com.lanbezo.tcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LibraryComponentHolder;
import unnamed.StoreHolder;

/** The lanbezo TCF wrapper as the game calls it, on the xCMP SDK against a local consent server. */
@RunWith(RobolectricTestRunner.class)
public class TCFxCMPConsentWrapperTest {
    private final MockWebServer server = new MockWebServer();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The SDK takes its base URL from this property, so every request goes to the local
        // server.
        System.setProperty("xcmp.url", server.url("/api/").toString());
        // Clearing the holders makes the SDK set itself up again for this test.
        LibraryComponentHolder.INSTANCE.setLibraryComponent(null);
        StoreHolder.INSTANCE.setStore(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        System.clearProperty("xcmp.url");
        server.shutdown();
    }

    /** Runs the main looper until the Unity stand-in has printed the message. */
    private String unityMessage(String method) throws InterruptedException {
        // Each pass idles the main looper, scans for the prefix and sleeps 10 ms, for up to 1000
        // passes. A match clears the buffer, so each call sees only new output.
        String prefix = "UnitySendMessage TcfMonoBehaviourManager." + method + ": ";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : printed.toString().split("\n")) {
                if (line.startsWith(prefix)) {
                    printed.reset();
                    return line.substring(prefix.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + printed);
    }

    @Test
    public void requestReportsTheStatusAndTheServersConsentModeThenAServerErrorIsReported() throws Exception {
        // Only this one response is queued, and its write action sets the consent mode values to
        // "1212".
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-not-required\",\"gdprApplies\":false,"
                + "\"actions\":[{\"type\":\"write\",\"value\":\"{\\\"XCMP_ConsentModeValues\\\":\\\"1212\\\"}\"}]}"));
        TCFxCMPConsentWrapper.RequestTCFConsentDialog(activity, false, "layout", "b", "amazon");
        String received = unityMessage("TcfConsentReceived");
        assertTrue(received, received.startsWith("{\"consentStatus\":1,\"tcfType\":\"TCF_XCMP\",\"isError\":false,\"cmpUserId\":"));
        assertTrue(server.takeRequest().getPath().contains("/stores/amazon-app-store/"));
        // The four digits of "1212" become the four fields of the consent mode.
        assertEquals(new TCFGoogleConsentMode(1, 2, 1, 2), TCFxCMPConsentWrapper.GetGoogleConsentMode(activity));

        // No form was loaded: showing reports the consent as not applied.
        TCFxCMPConsentWrapper.ShowTCFConsentDialog(activity);
        // The show sends another TcfConsentReceived line, and it has no error.
        assertTrue(unityMessage("TcfConsentReceived").contains("\"isError\":false"));

        // The second request gets HTTP 500, which reaches Unity as isError true.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        TCFxCMPConsentWrapper.RequestTCFConsentDialog(activity, false, "layout", "b", "amazon");
        assertTrue(unityMessage("TcfConsentReceived").contains("\"isError\":true"));
    }
}
