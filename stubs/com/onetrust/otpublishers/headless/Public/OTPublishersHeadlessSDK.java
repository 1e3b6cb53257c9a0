// Stand-in for OneTrust's headless SDK (the consent service can't be had here). startSDK answers on a
// later main-looper turn with the banner data of the domain (plain default texts; ShowAlertNotice is
// false outside the EEA, system property onetrust.region=NON_EEA); the banner is due inside the EEA
// until consent is saved. Saving writes the TCF keys (system properties onetrust.tcstring and
// onetrust.purposes, by default a plain string and all eleven purposes). The preference center
// records the user's choices on a later turn and reports them to the listener.
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPublishersHeadlessSDK {
    private final Context context;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OTEventListener listener;

    public OTPublishersHeadlessSDK(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("OTT_DEFAULT_USER", Context.MODE_PRIVATE);
    }

    private static boolean inEea() {
        return !"NON_EEA".equalsIgnoreCase(System.getProperty("onetrust.region"));
    }

    public void addEventListener(FragmentActivity activity, OTEventListener listener) {
        this.listener = listener;
    }

    public void startSDK(String cdnLocation, String domainIdentifier, String languageCode, OTSdkParams params, OTCallback callback) {
        // Unlike the real SDK, which downloads the domain's data from the given CDN location, this
        // stub builds fixed default texts locally.
        main.post(() -> {
            if (cdnLocation.trim().isEmpty() || domainIdentifier.trim().isEmpty()) {
                callback.onFailure(new OTResponse(1, "Invalid storage location or domain identifier", null));
                return;
            }
            try {
                JSONObject summary = new JSONObject()
                        .put("description", new JSONObject().put("text", "We and our " + "[VENDOR_NUMBER]"
                                + " partners store and access information on your device. You can accept or manage your choices."))
                        .put("dpdTitle", new JSONObject().put("text", "We process data for these purposes"))
                        .put("dpdDescription", new JSONObject().put("text", "Store and access information on a device."));
                JSONObject domain = new JSONObject()
                        .put("ShowAlertNotice", inEea())
                        .put("AlertAllowCookiesText", "Accept")
                        .put("CookieSettingButtonText", "Settings")
                        .put("BannerTitle", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                        .put("Language", languageCode);
                JSONObject culture = new JSONObject()
                        .put("MobileData", new JSONObject().put("bannerData", new JSONObject().put("summary", summary)))
                        .put("DomainData", domain);
                callback.onSuccess(new OTResponse(200, "OT SDK download success: " + domainIdentifier,
                        new JSONObject().put("culture", culture).toString()));
            } catch (JSONException e) {
                callback.onFailure(new OTResponse(2, e.getMessage(), null));
            }
        });
    }

    public boolean shouldShowBanner() {
        return inEea() && !preferences.contains("consent");
    }

    /** The IAB vendors the banner names (system property onetrust.vendors, 10 by default). */
    public JSONObject getVendorListData(String vendorListMode) {
        JSONObject vendors = new JSONObject();
        try {
            // Vendors here are numbered placeholders counted from a system property, not the
            // downloaded vendor list the real SDK returns.
            for (int id = 1; id <= Integer.parseInt(System.getProperty("onetrust.vendors", "10")); id++) {
                vendors.put(String.valueOf(id), new JSONObject().put("name", "Vendor " + id));
            }
        } catch (JSONException e) {
            return null;
        }
        return vendors;
    }

    public void saveConsent(String interactionType) {
        preferences.edit().putString("consent", interactionType).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABTCF_TCString", System.getProperty("onetrust.tcstring", "onetrust-stand-in-tc-string"))
                .putString("IABTCF_PurposeConsents", System.getProperty("onetrust.purposes", "11111111111"))
                .putInt("IABTCF_gdprApplies", 1)
                .apply();
    }

    public void showPreferenceCenterUI(FragmentActivity activity) {
        // No screen shows here: the stub saves consent at once and reports the whole show, confirm
        // and hide sequence, where the real SDK waits for the user's choices.
        main.post(() -> {
            if (listener == null) {
                return;
            }
            listener.onShowPreferenceCenter(new OTUIDisplayReason(200, "Preference center shown"));
            saveConsent("Preference Center - Confirm");
            listener.onPreferenceCenterConfirmChoices();
            listener.onHidePreferenceCenter();
            listener.allSDKViewsDismissed("Preference Center - Confirm");
        });
    }

    public void clearOTSDKData() {
        preferences.edit().clear().apply();
        SharedPreferences tcf = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = tcf.edit();
        for (String key : tcf.getAll().keySet()) {
            if (key.startsWith("IABTCF_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
