// Stand-in for AppLovin MAX's ad formats (com.applovin.mediation.MaxAdFormat): label and size in dp.
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() { return label; }
    public AppLovinSdkUtils.Size getSize() { return size; }

    /** The screen's width in dp, and a height that grows with it from the format's own. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        int heightDp = Math.max(size.getHeight(), Math.min(widthDp * size.getHeight() / Math.max(1, size.getWidth()), size.getHeight() * 2));
        return new AppLovinSdkUtils.Size(widthDp, heightDp);
    }
}
