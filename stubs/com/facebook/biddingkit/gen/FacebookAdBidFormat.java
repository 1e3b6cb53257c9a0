// Stand-in for Facebook Bidding Kit's ad formats.
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
    BANNER_HEIGHT_50(50), BANNER_HEIGHT_90(90), INTERSTITIAL(0), REWARDED_VIDEO(0);

    private final int height;

    FacebookAdBidFormat(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
