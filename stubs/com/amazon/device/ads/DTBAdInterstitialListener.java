// Stand-in for Amazon Publisher Services' interstitial events.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdInterstitialListener extends DTBAdListener {
    default void onAdError(View view) { }
    default void onVideoCompleted(View view) { }
}
