/*
 * Drives FAdsTCFConsentWrapper through its static entry points under Robolectric, with a delegate
 * that turns each callback into a short string in a shared list. next() pumps the main looper
 * until one string arrives, so each assertion checks the first callback after the step before it.
 * The flow test sets the ump.purposes system property, requests consent, follows the started
 * FAdsTCFActivity, reads the IABTCF keys from default SharedPreferences and then resets. tearDown
 * clears that property, and the last test calls the status parser directly.
 */
package com.almedex.fadscontroler.tcfconsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentWrapper;
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The UMP consent flow as the game calls it, with the UMP stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class FAdsTCFConsentWrapperTest {
    /**
     * Filled by the delegate and emptied from the front by next(), so callbacks are compared in
     * the order they came.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /**
     * Each callback records only the fields its assertions compare; show and preferences append
     * the data object's own string form.
     */
    private final FAdsTCFConsentDelegate delegate = new FAdsTCFConsentDelegate() {
        public void FAdsTCFShowConsentScreen(FAdsTCFConsentData data) {
            events.add("show " + data);
        }

        public void FAdsTCFShowPreferenceCenter(FAdsTCFConsentData data) {
            events.add("preferences " + data);
        }

        public void FAdsTCFConsentNotApplied(FAdsTCFConsentData data) {
            events.add("notApplied " + data.getConsentStatus() + " " + data.getErrorCode());
        }

        public void FAdsTCFConsentOnSuccess(FAdsTCFConsentData data) {
            events.add("success " + data.getConsentStatus());
        }

        public void FAdsTCFConsentOnFailure(FAdsTCFConsentData data) {
            events.add("failure " + data.getErrorCode());
        }

        public void FAdsTCFConsentOnDismissed(FAdsTCFConsentData data) {
            events.add("dismissed " + data.getConsentStatus() + " " + data.isError());
        }

        public void FAdsTCFConsentOnTimeOut(FAdsTCFConsentData data) {
            events.add("timeout " + data.getErrorCode());
        }
    };

    @Before
    public void setUp() {
        // A fresh activity per test, and the delegate is registered before any request so every
        // callback of the test lands in events.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FAdsTCFConsentWrapper.FAdsConsentSetDelegate(delegate);
    }

    @After
    public void tearDown() {
        // Clears the purposes property the first test sets, so it cannot shape other tests'
        // answers.
        System.clearProperty("ump.purposes");
    }

    /** Lets the background threads and the main looper run until the delegate hears something. */
    private String next() throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep and a main-looper idle, about 3 seconds; the sleep
        // lets worker threads finish and the idle delivers what they posted.
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the oldest event is taken, so later ones stay queued for the next call; null makes
        // a missing callback fail the assertion instead of hanging.
        return events.isEmpty() ? null : events.remove(0);
    }

    @Test
    public void requestsShowsTheFormReportsTheTcfStateAndResets() throws Exception {
        // This purposes string is stored unchanged under IABTCF_PurposeConsents once the form has
        // run.
        System.setProperty("ump.purposes", "111111111101");
        FAdsTCFConsentWrapper.RequestTCFConsentDialog(activity, true);
        assertEquals("success 2", next());

        FAdsTCFConsentWrapper.ShowTCFConsentDialog(activity);
        // Idling runs the posted start of the form, so the next started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FAdsTCFActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the recorded intent runs its lifecycle; the form answers,
        // reports dismissed with status 5 and no error, and finishes itself.
        Activity form = Robolectric.buildActivity(FAdsTCFActivity.class, started).setup().get();
        assertEquals("dismissed 5 false", next());
        assertTrue(form.isFinishing());
        SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("111111111101", tcf.getString("IABTCF_PurposeConsents", null));

        // The form was used up: showing again reports "not applied".
        FAdsTCFConsentWrapper.ShowTCFConsentDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The second form is also run, and its outcome is the not-applied report with status -1
        // and code 4444.
        Robolectric.buildActivity(FAdsTCFActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals("notApplied -1 4444", next());

        FAdsTCFConsentWrapper.ResetTCFConsentState(activity);
        // The reset is polled for, up to 300 × 10 ms, rather than assumed to be done when the call
        // returns.
        for (int i = 0; i < 300 && tcf.contains("IABTCF_TCString"); i++) {
            Thread.sleep(10);
        }
        assertNull(tcf.getString("IABTCF_TCString", null));
        // After the reset, a request with false reports not-applied with status 1 and no error
        // code.
        FAdsTCFConsentWrapper.RequestTCFConsentDialog(activity, false);
        assertEquals("notApplied 1 null", next());
    }

    @Test
    public void testModeOnAnAmazonDeviceWithoutTheTrackingSettingStillRequests() throws Exception {
        // Only the manufacturer is changed; a test-mode request still reports success 2.
        ShadowBuild.setManufacturer("Amazon");
        FAdsTCFConsentWrapper.RequestTCFConsentDialog(activity, true);
        assertEquals("success 2", next());
    }

    @Test
    public void purposeConsentsGiveTheObtainedStatus() {
        // Worked cases: an empty string gives 3 and eleven ones give 6, while twelve characters
        // ending in 0, eleven with one 0, and four ones all give 5.
        assertEquals(3, FAdsTCFConsentStateParser.Companion.createTCFStatusFromBinaryString(""));
        assertEquals(6, FAdsTCFConsentStateParser.Companion.createTCFStatusFromBinaryString("11111111111"));
        assertEquals(5, FAdsTCFConsentStateParser.Companion.createTCFStatusFromBinaryString("111111111110"));
        assertEquals(5, FAdsTCFConsentStateParser.Companion.createTCFStatusFromBinaryString("11111111011"));
        assertEquals(5, FAdsTCFConsentStateParser.Companion.createTCFStatusFromBinaryString("1111"));
    }
}
