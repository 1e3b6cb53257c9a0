package com.almedex.fads;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

/**
 * What the facade tells the game: events, impressions, the reward, the banner's place and the end
 * of the SDK's start.
 */
public interface FAdsListener {
    void onImpressionCallbackReceived(String params);

    void FAdsBannerPosition(View view, int screenSize, int height);

    void FAdsEvent(String name, HashMap<String, String> adData, String adNetworkType);

    void FAdsShouldReward();

    /**
     * Returns the activity that the ads are shown in.
     */
    Activity FAdsMoPubInitialized(String privacyPolicyUrl, String vendorListUrl);
}
