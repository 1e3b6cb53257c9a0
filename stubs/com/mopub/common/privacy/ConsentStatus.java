// Stand-in for MoPub's ConsentStatus (the MoPub SDK can't be had here).
package com.mopub.common.privacy;

public enum ConsentStatus {
    UNKNOWN,
    EXPLICIT_YES,
    EXPLICIT_NO,
    DNT
}
