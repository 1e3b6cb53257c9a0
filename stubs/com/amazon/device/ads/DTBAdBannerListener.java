// Stand-in for Amazon Publisher Services' banner view events.
package com.amazon.device.ads;

public interface DTBAdBannerListener extends DTBAdListener {
}
