/*
 * Registers InMobi on the MoPub SDK configuration builder when an "inmobi" network entry with
 * "accountId" is given, and passes GDPR consent to the InMobi SDK. Both methods log and swallow a
 * NoClassDefFoundError, so the app keeps running when InMobi classes are absent.
 */
package com.almedex.fads;

import com.inmobi.sdk.InMobiSdk;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.InMobiAdapterConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class InMobiSdkNetwork {

    private InMobiSdkNetwork() {
    }

    public static void initialize(SdkConfiguration.Builder configurationBuilder, HashMap<String, Map<String, String>> networks) {
        try {
            Map<String, String> inmobiParams = networks.get("inmobi");
            // A missing "inmobi" entry or accountId leaves the builder untouched.
            if (inmobiParams != null && !inmobiParams.isEmpty() && inmobiParams.containsKey("accountId")) {
                Map<String, String> inMobiCfg = new HashMap<>();
                // The value is passed on under the lowercase key "accountid".
                inMobiCfg.put("accountid", inmobiParams.get("accountId"));
                configurationBuilder.withAdditionalNetwork(InMobiAdapterConfiguration.class.getName())
                        .withMediatedNetworkConfiguration(InMobiAdapterConfiguration.class.getName(), inMobiCfg);
                FAdsUtils.writeLogs("PRE_INIT_SDK: InMobiSdk pre init OK");
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: InMobi initializeNetwork NoClassDefFoundError error " + e.getLocalizedMessage());
        } catch (Exception error) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: InMobi initializeNetwork error " + error.getLocalizedMessage());
        }
    }

    public static void updateGDPR(boolean mHasUserConsent, boolean mGdprApplies) {
        try {
            // The consent parameter we are going to be passing
            JSONObject consentObject = new JSONObject();
            // Consent goes as a boolean, while "gdpr" below goes as the string "1" or "0".
            consentObject.put("gdpr_consent_available", mHasUserConsent);

            // The "gdpr" parameter indicates if the user is in GDPR region or not
            // If "gdpr" = "0", the other consent parameters are not required
            // If "gdpr" = "1", other consent parameters should be sent in next steps
            if (mGdprApplies) {
                consentObject.put("gdpr", "1");
            } else {
                consentObject.put("gdpr", "0");
            }

            InMobiSdk.updateGDPRConsent(consentObject);
        } catch (NoClassDefFoundError error) {
            FAdsUtils.writeLogs("InMobi setUserConsent error: " + error.getLocalizedMessage());
        } catch (Throwable error) {
            FAdsUtils.writeLogs("InMobi setUserConsent error: " + error.getLocalizedMessage());
        }
    }
}
