package com.almedex.fadskit.sdk.api;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Callbacks from the SDK for analytics events, banner placement, fullscreen start and end, and
 * rewards. FAdsKitProxyUnityPlugin implements it to forward each call to Unity.
 * FadsKitWrapper.FAdsKitSetDelegate registers an instance.
 */
public interface FAdsKitListener {

    /**
     * Fads event with list of params
     *
     * @param eventName       `String` event name
     * @param params          `Map` - event keys and values
     * @param analyticsNameId `Int` which determines the analytics service the event is meant for
     */
    void FAdsEvent(@NonNull String eventName, @NonNull HashMap<String, String> params,
        int analyticsNameId);

    /**
     * Fads banner position callback
     *
     * @param bannerView - banner view to position
     */
    void FAdsBannerPosition(@NonNull View bannerView, int x, int y);

    /**
     * Called when a fullscreen ad starts.
     * Inside this method implement pause timers and pause game
     */
    void FAdsKitStartedFullscreen();

    /**
     * Called when a fullscreen ad ends.
     * Inside this method implement resume timers and resume game
     */
    void FAdsKitEndedFullscreen();

    /**
     * Activates method after ad watching
     */
    void FAdsShouldReward();

    /**
     * ready state Rewarded Ad
     *
     * @param isReady - return the state of readines to watch rewarded video ad
     */
    void FAdsRewardedReady(boolean isReady);
}
