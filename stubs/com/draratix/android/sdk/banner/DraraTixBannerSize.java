// Stand-in for the DraraTix ad SDK's banner sizes (the network's SDK can't be had here).
package com.draratix.android.sdk.banner;

public abstract class DraraTixBannerSize {
    public final int width;
    public final int height;

    DraraTixBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class DraraTixAdSizeCustom extends DraraTixBannerSize {
        public DraraTixAdSizeCustom(int width, int height) {
            super(width, height);
        }
    }
}
