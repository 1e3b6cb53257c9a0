// Stand-in for Amazon Publisher Services' bid request: answers on a later main-looper turn, failing for an empty slot id.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize size;

    public void setSizes(DTBAdSize size) { this.size = size; }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (size == null || size.getSlotUUID() == null || size.getSlotUUID().isEmpty()) {
                callback.onFailure(new AdError("No slot"));
            } else {
                callback.onSuccess(new DTBAdResponse(size.getSlotUUID()));
            }
        });
    }
}
