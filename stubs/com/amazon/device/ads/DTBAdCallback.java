// Stand-in for Amazon Publisher Services' DTBAdCallback (the Amazon SDK can't be had here).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
