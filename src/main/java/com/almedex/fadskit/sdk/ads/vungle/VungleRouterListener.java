/*
 * Callbacks that report playback, availability, click, reward and leave-application events, each
 * keyed by the placement ID it concerns.
 */
package com.almedex.fadskit.sdk.ads.vungle;

public interface VungleRouterListener {

    void onAdEnd(String placementId);

    void onAdStart(String placementId);

    void onUnableToPlayAd(String placementId, String reason);

    void onAdAvailabilityUpdate(String placementId, boolean isAdAvailable);

    void onAdClick(String placementId);

    void onAdRewarded(String placementId);

    void onAdLeftApplication(String placementId);

}
