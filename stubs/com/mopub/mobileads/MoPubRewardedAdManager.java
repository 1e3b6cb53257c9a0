// Stand-in for MoPub's MoPubRewardedAdManager (the MoPub SDK can't be had here): the loaded
// rewarded ads by ad unit, the last answer, and the one listener.
package com.mopub.mobileads;

import com.mopub.network.AdResponse;

import java.util.HashMap;
import java.util.Map;

public class MoPubRewardedAdManager {
    static final Map<String, AdResponse> loaded = new HashMap<>();
    static AdResponse lastResponse;
    static MoPubRewardedAdListener listener;

    public static AdResponse getAdResponse() {
        return lastResponse;
    }

    /** Drops the ad held for the unit after a show that never came, and reports it as failed. */
    public static void invokeArtificialFeild(String adUnitId) {
        loaded.remove(adUnitId);
        if (listener != null) listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.AD_SHOW_ERROR_CUSTOM);
    }
}
