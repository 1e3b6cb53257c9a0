/*
 * Calls the xCMP wrapper's static request against a MockWebServer and reads the results from the
 * TcfConsentReceived line that the Unity bridge prints to System.out. setUp points the SDK at the
 * server through the xcmp.url system property and clears the two holders, so each test builds its
 * SDK anew against that server. The test then checks the consent status, the store path in the
 * request and the Google consent mode taken from the server's write action.
 */
package com.lanbezo.fadscontroler.tcfconsentxcmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFGoogleConsentMode;
import com.lanbezo.fadscontroler.tcfconsentxcmp.api.FAdsTCFxCMPConsentWrapper;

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

/** The lanbezo facade's xCMP wrapper as the game calls it, against a local consent server; outcomes go to Unity. */
@RunWith(RobolectricTestRunner.class)
public class FAdsTCFxCMPConsentWrapperTest {
    private final MockWebServer server = new MockWebServer();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The SDK reads its base URL from this property, which sends its requests to the local
        // server.
        System.setProperty("xcmp.url", server.url("/api/").toString());
        // Cleared so that no component or store built in an earlier test is reused.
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
        // The loop idles the main looper, scans the printed lines for this prefix and sleeps 10
        // ms. It fails after 1000 passes.
        String prefix = "UnitySendMessage TcfMonoBehaviourManager." + method + ": ";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : printed.toString().split("\n")) {
                if (line.startsWith(prefix)) {
                    // Clearing the buffer once a match is found keeps a later call from seeing the
                    // same line again.
                    printed.reset();
                    return line.substring(prefix.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + printed);
    }

    @Test
    public void requestReportsTheStatusToUnityAndTheServersConsentMode() throws Exception {
        // The server's write action stores XCMP_ConsentModeValues as "1212", which the last
        // assertion reads back as the four values 1, 2, 1, 2.
        server.enqueue(new MockResponse().setBody("{\"status\":\"resurface-not-required\",\"gdprApplies\":false,"
                + "\"actions\":[{\"type\":\"write\",\"value\":\"{\\\"XCMP_ConsentModeValues\\\":\\\"1212\\\"}\"}]}"));
        FAdsTCFxCMPConsentWrapper.RequestTCFConsentDialog(activity, false, "layout", "b", "amazon");
        String received = unityMessage("TcfConsentReceived");
        assertTrue(received, received.startsWith("{\"consentStatus\":1,\"tcfType\":\"TCF_XCMP\",\"isError\":false,\"cmpUserId\":"));
        // The store argument is turned into a path segment in the request sent to the server.
        assertTrue(server.takeRequest().getPath().contains("/stores/amazon-app-store/"));
        assertEquals(new FAdsTCFGoogleConsentMode(1, 2, 1, 2), FAdsTCFxCMPConsentWrapper.GetGoogleConsentMode(activity));
    }
}
