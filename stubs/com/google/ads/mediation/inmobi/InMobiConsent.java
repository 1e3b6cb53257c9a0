// Stand-in for InMobi's AdMob adapter consent holder.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    private static JSONObject consentObject;

    public static void updateGDPRConsent(JSONObject consent) {
        consentObject = consent;
    }
}
