package com.lanbezo.admobmediation;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Callbacks from the ads module. Methods with default bodies may be left out; all others must be
 * implemented.
 */
public interface FAdsAdmobMediationListener {

    /**
     * Called when the ads module has been initialized.
     */
    void FAdsAdMobInitialized();

    /**
     * Reports ad revenue for Adjust.
     */
    @SuppressWarnings("unused")
    void FAdsAdjustReporting(double revenue, String partner, String type, String EventIdentifier);

    /**
     * Useful to move the banner at specific position.
     */
    void FAdsBannerPosition(@NonNull View view, int marginTop, int marginBottom);

    /**
     * Callback when an ad has finished playing.
     **/
    void FAdsEndedFullscreen();

    @SuppressWarnings("unused")
    void FAdsEvent(String eventName, HashMap<String, String> parameters, int adType);

    @SuppressWarnings("unused")
    void FAdsEventImmediately(String eventName, HashMap<String, String> parameters, int adType);

    /**
     * The default does nothing, so implementers that ignore LTV updates need not override it.
     */
    @SuppressWarnings("unused")
    default void FAdsOnUpdateLTVRevenue(double revenue) {

    }

    /**
     * This default does nothing; events reach the app only if the method is overridden.
     */
    default void FAdsEventImmediatelyAdjust(String eventName, HashMap<String, String> parameters, int adType) {

    }

    @SuppressWarnings("unused")
    default void FAdsInterstitialReportingOverThreshold(){

    }

    /**
     * Invoked when the user should be rewarded for interacting with the ad.
     */
    void FAdsShouldReward();

    /**
     * Called when a ad has entered a full-screen state.
     */
    void FAdsStartedFullscreen();

}
