package com.lanbezo.fadscontroler.tcfconsentonetrust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates;
import com.lanbezo.fadscontroler.R;
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustObservableManager;
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage;
import com.lanbezo.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustBannerDialogFragment;
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.onetrust.otpublishers.headless.Public.OTCallback;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lanbezo OneTrust banner on the banner data that the OneTrust stand-in downloads. */
@RunWith(RobolectricTestRunner.class)
public class FAdsTCFOneTrustBannerDialogFragmentTest {

    @Test
    public void bannerShowsTheDownloadedTextsAndPublishesEachClick() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OTPublishersHeadlessSDK sdk = new OTPublishersHeadlessSDK(activity);
        sdk.startSDK("cdn.example", "app-domain", "en", OTSdkParams.SdkParamsBuilder.newInstance().build(), new OTCallback() {
            public void onSuccess(OTResponse response) {
                FAdsTCFOneTrustStorage.INSTANCE.setOneTrustJSONDBannerData(response.getResponseData());
            }

            public void onFailure(OTResponse response) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        FAdsTCFOneTrustStorage.INSTANCE.setOneTrustJSONVendorListUI(sdk.getVendorListData("IAB"));
        List<FAdsTCFOneTrustClickedStates> clicks = new ArrayList<>();
        FAdsTCFOneTrustObservableManager.INSTANCE.subscribeOn(clicks::add);

        FAdsTCFOneTrustBannerDialogFragment banner = FAdsTCFOneTrustBannerDialogFragment.Companion.newInstance();
        banner.show(activity.getSupportFragmentManager(), "fads_one_trust_banner_fragment");
        shadowOf(Looper.getMainLooper()).idle();

        TextView notice = banner.requireView().findViewById(R.id.fads_tcf_onetrust_alert_notice_text);
        assertEquals("We and our 10 partners store and access information on your device.",
                notice.getText().toString().substring(0, 67));
        assertEquals("Accept", ((TextView) banner.requireView().findViewById(R.id.fads_tcf_onetrust_tv_accept_cookies)).getText().toString());
        banner.requireView().findViewById(R.id.fads_tcf_onetrust_image_accept_cookies).performClick();
        banner.requireView().findViewById(R.id.fads_tcf_onetrust_cookies_setting_button).performClick();
        assertEquals("[ACCEPT_ALL, MANAGE_SETTINGS]", clicks.toString());
    }
}
