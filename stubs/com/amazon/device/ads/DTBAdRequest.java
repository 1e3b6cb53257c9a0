// Stand-in for Amazon Publisher Services' bid request: answers on a later main-looper turn, failing
// for an empty slot id. The bid's price is the system property "amazon.price" (default "0").
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize size;

    public DTBAdRequest() {}

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {}

    public void setSizes(DTBAdSize... sizes) { this.size = sizes.length > 0 ? sizes[0] : null; }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (size == null || size.getSlotUUID() == null || size.getSlotUUID().isEmpty()) {
                callback.onFailure(new AdError("No slot"));
            } else {
                callback.onSuccess(new DTBAdResponse(size, System.getProperty("amazon.price", "0")));
            }
        });
    }
}
