// Stand-in for Amazon Publisher Services' DTBAdRequest (the Amazon SDK can't be had here): a bid
// answers on a later main-looper turn; it fails without an app key or a slot. The bid's price is
// the system property "amazon.price" (default "0").
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(AdRegistration.appKey)) {
                    callback.onFailure(new AdError("no app key"));
                } else if (sizes.length == 0 || TextUtils.isEmpty(sizes[0].slotUUID)) {
                    callback.onFailure(new AdError("no slot"));
                } else {
                    callback.onSuccess(new DTBAdResponse(sizes[0], System.getProperty("amazon.price", "0")));
                }
            }
        });
    }
}
