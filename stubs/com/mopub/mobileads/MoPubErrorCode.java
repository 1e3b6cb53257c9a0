// Stand-in for MoPub's MoPubErrorCode (the MoPub SDK can't be had here): the errors the stand-ins report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    MISSING_AD_UNIT_ID,
    AD_SHOW_ERROR_CUSTOM
}
