/*
 * Runs the OneTrust consent wrapper's static request and show calls on Robolectric activities and
 * records each delegate callback as a short string in events. The delegate is set before each
 * request, and the main looper is idled after each call so that posted callbacks arrive before the
 * assertions. A fragment activity gets the full flow: request, show the banner, click accept, and
 * check the restored orientation. A plain Activity is expected to fail.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanbezo.fadscontroler.R;
import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFConsentData;
import com.lanbezo.fadscontroler.tcfconsentonetrust.api.FAdsTCFOneTrustConsentWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lanbezo facade's OneTrust consent flow as the game calls it, with the OneTrust stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class FAdsTCFOneTrustConsentWrapperTest {
    /**
     * One entry per delegate callback, in the order they arrive, compared as a whole with
     * toString().
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback records its name with the consent status, or the error code for failure and
     * timeout. Success also records the CMP SDK name, so a test can tell which SDK answered.
     */
    private final FAdsTCFConsentDelegate delegate = new FAdsTCFConsentDelegate() {
        public void FAdsTCFShowConsentScreen(FAdsTCFConsentData data) {
            events.add("show " + data.getConsentStatus());
        }

        public void FAdsTCFShowPreferenceCenter(FAdsTCFConsentData data) {
            events.add("preferences " + data.getConsentStatus());
        }

        public void FAdsTCFConsentNotApplied(FAdsTCFConsentData data) {
            events.add("notApplied " + data.getConsentStatus());
        }

        public void FAdsTCFConsentOnSuccess(FAdsTCFConsentData data) {
            events.add("success " + data.getConsentStatus() + " " + data.getTcfCmpSdkName());
        }

        public void FAdsTCFConsentOnFailure(FAdsTCFConsentData data) {
            events.add("failure " + data.getErrorCode());
        }

        public void FAdsTCFConsentOnDismissed(FAdsTCFConsentData data) {
            events.add("dismissed " + data.getConsentStatus());
        }

        public void FAdsTCFConsentOnTimeOut(FAdsTCFConsentData data) {
            events.add("timeout " + data.getErrorCode());
        }
    };

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerShowsTheDownloadedTextAndItsAcceptIsReported() {
        // A FragmentActivity is needed because the banner is a DialogFragment added through its
        // fragment manager.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FAdsTCFOneTrustConsentWrapper.FAdsConsentSetDelegate(delegate);
        FAdsTCFOneTrustConsentWrapper.RequestTCFConsentDialog(activity, false, "cdn.example", "app-domain", "de");
        idle();
        assertEquals("[success 2 TCF_ONETRUST]", events.toString());

        // Landscape is set before the show, so the last assertion can check that the banner gives
        // it back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        FAdsTCFOneTrustConsentWrapper.ShowTCFConsentDialog(activity);
        idle();
        // The banner is found by its fragment tag once the idle has run the show.
        DialogFragment banner = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fads_one_trust_banner_fragment");
        TextView notice = banner.requireView().findViewById(R.id.fads_tcf_onetrust_alert_notice_text);
        // Only the first 67 characters are compared, which is the sentence about partners and
        // device storage.
        assertEquals("We and our 10 partners store and access information on your device.",
                notice.getText().toString().substring(0, 67));
        banner.requireView().findViewById(R.id.fads_tcf_onetrust_image_accept_cookies).performClick();
        idle();
        // The click adds a show event and then a dismissal to the earlier success.
        assertEquals("[success 2 TCF_ONETRUST, show 2, dismissed 6]", events.toString());
        // The banner locks portrait while it shows, then gives the game its orientation back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void anActivityWithoutFragmentsIsReportedAsAFailure() {
        // A plain Activity has no support fragment manager, and the request ends in failure 1052
        // without any success.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FAdsTCFOneTrustConsentWrapper.FAdsConsentSetDelegate(delegate);
        FAdsTCFOneTrustConsentWrapper.RequestTCFConsentDialog(activity, false, "cdn.example", "app-domain", "de");
        idle();
        assertEquals("[failure 1052]", events.toString());
    }
}
