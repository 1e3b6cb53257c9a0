// Stand-in for Amazon Publisher Services' ad view events (com.amazon.device.ads.DTBAdListener).
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdListener {
    void onAdLoaded(View view);
    void onAdFailed(View view);
    void onAdClicked(View view);
    void onAdLeftApplication(View view);
    void onAdOpen(View view);
    void onAdClosed(View view);
    void onImpressionFired(View view);
}
