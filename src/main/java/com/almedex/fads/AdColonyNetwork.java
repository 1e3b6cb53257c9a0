/*
 * Hands AdColony settings and GDPR consent from the mediation layer to the AdColony SDK.
 * initialize reads an app ID and zone IDs from the "adcolony" entry of the parameter map.
 * updateGDPR turns the consent state of the PersonalInfoManager into AdColony privacy options.
 * Failures, including missing SDK classes, are logged and never thrown.
 */
package com.almedex.fads;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.HashMap;
import java.util.Map;

final class AdColonyNetwork {

    protected AdColonyNetwork() {
    }

    public static void initialize(Activity activity, HashMap<String, Map<String, String>> allParams) {
        try {
            Map<String, String> adColonyParams = allParams.get("adcolony");
            if (adColonyParams != null) {
                String appID = adColonyParams.containsKey("appId") ? adColonyParams.get("appId") : null;
                // Zone IDs come from the "allZoneIds" value, which getAdColonyParameter turns to
                // null when empty; the text is then converted from a JSON array.
                String[] zoneIds = adColonyParams.containsKey("allZoneIds") ? FAdsUtils.jsonArrayToStringArray(getAdColonyParameter(adColonyParams)) : null;
                // Configuration needs both values; otherwise the call is skipped without a log
                // line.
                if (!TextUtils.isEmpty(appID) && zoneIds != null) {
                    AdColony.configure(activity, appID, zoneIds);
                    FAdsUtils.writeLogs("PRE_INIT_SDK: AdColony pre init OK");
                }
            }
        } catch (NoClassDefFoundError ncfe) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: AdColony initializeNetwork NoClassDefFoundError error " + ncfe.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("PRE_INIT_SDK: AdColony initializeNetwork error " + e.getLocalizedMessage());
        }
    }

    public static void updateGDPR(final PersonalInfoManager pim) {
        try {
            if (pim == null) {
                return;
            }
            Boolean gdprApplies = pim.gdprApplies();
            // A false or null answer leaves the AdColony options untouched.
            if (gdprApplies == Boolean.TRUE) {
                AdColonyAppOptions appOptions = AdColony.getAppOptions();
                appOptions.setPrivacyFrameworkRequired("GDPR", true);
                // With legitimate interest allowed, consent counts as given unless the status is
                // EXPLICIT_NO or DNT; otherwise it follows canCollectPersonalInformation.
                if (pim.shouldAllowLegitimateInterest()) {
                    if ((pim.getPersonalInfoConsentStatus() == ConsentStatus.EXPLICIT_NO) ||
                            pim.getPersonalInfoConsentStatus() == ConsentStatus.DNT)
                        appOptions.setPrivacyConsentString("GDPR", "0");
                    else
                        appOptions.setPrivacyConsentString("GDPR", "1");
                } else {
                    if (pim.canCollectPersonalInformation())
                        appOptions.setPrivacyConsentString("GDPR", "1");
                    else
                        appOptions.setPrivacyConsentString("GDPR", "0");
                }
                // The changed options only take effect once they are passed back here.
                AdColony.setAppOptions(appOptions);
            }
        } catch (NoClassDefFoundError ncfe) {
            FAdsUtils.writeLogs("AdColony NoClassDefFoundError onError: " + ncfe.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.writeLogs("AdColony onError: " + e.getLocalizedMessage());
        }
    }

    //All Zone IDs
    private static String getAdColonyParameter(Map<String, String> map) {
        // A missing map, a missing key or an empty value all give null.
        if (map == null)
            return null;
        return (map.containsKey("allZoneIds") && !TextUtils.isEmpty(map.get("allZoneIds"))) ? map.get("allZoneIds") : null;
    }
}
