// Stand-in for Mintegral's SDK: keeps the consent and do-not-track settings.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {
    private boolean doNotTrack;
    private int consentStatus;

    public void setDoNotTrackStatus(boolean value) {
        doNotTrack = value;
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }
    public void setDoNotTrackStatus(Context context, boolean value) {
        doNotTrack = value;
    }
}
