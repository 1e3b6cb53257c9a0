/*
 * Holds a banner's size in two units. The dp values default to 320x50, with tablet values of
 * 728x90, and the pixel values come from the constructor and can be replaced by setters. No
 * conversion between dp and px happens here, so callers must keep the two in step.
 */
package com.almedex.applovinmax.banner.data;

public class FAdsBannerSize {
    private int bannerWidthDp = 320;
    private int bannerHeightDp = 50;
    /**
     * The tablet dp values can be read only through private getters and have no setters, so
     * outside code cannot read or change them.
     */
    private int bannerTabletWidthDp = 728;
    private int bannerTabletHeightDp = 90;

    private int bannerWidthPx;
    private int bannerHeightPx;

    public FAdsBannerSize(int bannerWidthPx, int bannerHeightPx) {
        this.bannerWidthPx = bannerWidthPx;
        this.bannerHeightPx = bannerHeightPx;
    }

    @SuppressWarnings("unused")
    private int getBannerTabletHeightDp() {
        return bannerTabletHeightDp;
    }

    @SuppressWarnings("unused")
    private int getBannerTabletWidthDp() {
        return bannerTabletWidthDp;
    }

    public int getBannerHeightDp() {
        return bannerHeightDp;
    }

    public int getBannerHeightPx() {
        return bannerHeightPx;
    }

    public int getBannerWidthDp() {
        return bannerWidthDp;
    }

    public int getBannerWidthPx() {
        return bannerWidthPx;
    }


    public void setBannerHeightDp(int bannerHeightDp) {
        this.bannerHeightDp = bannerHeightDp;
    }

    public void setBannerHeightPx(int bannerHeightPx) {
        this.bannerHeightPx = bannerHeightPx;
    }

    @SuppressWarnings("unused")
    public void setBannerWidthDp(int bannerWidthDp) {
        this.bannerWidthDp = bannerWidthDp;
    }

    public void setBannerWidthPx(int bannerWidthPx) {
        this.bannerWidthPx = bannerWidthPx;
    }

}
