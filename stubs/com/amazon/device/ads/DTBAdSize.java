// Stand-in for Amazon Publisher Services' DTBAdSize (the Amazon SDK can't be had here): a slot
// and its size, with the publisher's settings.
package com.amazon.device.ads;

import org.json.JSONObject;

public class DTBAdSize {
    final int width;
    final int height;
    final String slotUUID;
    JSONObject pubSettings;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public void setPubSettings(JSONObject pubSettings) {
        this.pubSettings = pubSettings;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, slotUUID);
        }
    }
}
