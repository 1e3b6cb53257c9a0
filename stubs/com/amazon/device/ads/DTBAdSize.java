// Stand-in for Amazon Publisher Services' slot size and its video and interstitial kinds, with the
// publisher's settings.
package com.amazon.device.ads;

import org.json.JSONObject;

/**
 * A slot's width, height and id; each nested subclass changes only the reported ad type, which is
 * display by default.
 */
public class DTBAdSize {
    final int width;
    final int height;
    private final String slotUUID;
    private JSONObject pubSettings;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() { return slotUUID; }

    public AdType getDTBAdType() { return AdType.DISPLAY; }

    public void setPubSettings(JSONObject pubSettings) { this.pubSettings = pubSettings; }

    @Override
    public String toString() { return width + "x" + height + " " + slotUUID; }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) { super(width, height, slotUUID); }

        @Override
        public AdType getDTBAdType() { return AdType.VIDEO; }
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) { super(0, 0, slotUUID); }

        @Override
        public AdType getDTBAdType() { return AdType.INTERSTITIAL; }
    }
}
