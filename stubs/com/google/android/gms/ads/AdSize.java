// Stand-in for Google Mobile Ads' AdSize: the fixed banner sizes and an anchored adaptive size
// (full width, height a tenth of the width clamped to 50..90 dp).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width / 10)));
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return getPortraitAnchoredAdaptiveBannerAdSize(context, width);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
