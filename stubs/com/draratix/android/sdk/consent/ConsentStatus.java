// Stand-in for the DraraTix ad SDK's ConsentStatus (the network's SDK can't be had here).
package com.draratix.android.sdk.consent;

public enum ConsentStatus {
    CONSENT_STATUS_UNKNOWN, CONSENT_GIVEN, CONSENT_DECLINED
}
