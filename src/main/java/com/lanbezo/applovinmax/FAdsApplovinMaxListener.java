package com.lanbezo.applovinmax;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Only the methods with default bodies are optional; implementers must provide the rest.
 * Impression revenue arrives as a string beside an int ad type, while Adjust reporting gets a double.
 */
public interface FAdsApplovinMaxListener extends FAdsABTestListener {
    void FAdsOnImpressionRevenue(int adType, String revenue);

    void FAdsStartedFullscreen();

    void FAdsEndedFullscreen();

    void FAdsBannerPosition(@NonNull View view, int width, int height);

    void FAdsAdjustReporting(double value, String currency, String adUnit, String adType);

    void FAdsEvent(String name, HashMap<String, String> params, int value);

    void FAdsEventImmediately(String name, HashMap<String, String> params, int value);

    default void FAdsEventImmediatelyAdjust(String name, HashMap<String, String> params, int value) {
    }

    void FAdsShouldReward();

    void FAdsMaxInitialized();

    default void FAdsInterstitialReportingOverThreshold() {
    }

    default void FAdsOnUpdateLTVRevenue(double newLTV) {
    }
}
