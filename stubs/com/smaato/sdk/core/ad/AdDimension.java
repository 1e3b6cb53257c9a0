// Stand-in for Smaato's ad dimensions (the Smaato SDK can't be had here).
package com.smaato.sdk.core.ad;

public enum AdDimension {
    MEDIUM_RECTANGLE(300, 250), LEADERBOARD(728, 90);

    private final int width;
    private final int height;

    AdDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
