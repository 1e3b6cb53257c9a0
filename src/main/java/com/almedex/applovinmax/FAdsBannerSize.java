/*
 * Carries a banner's pixel size, which the constructor sets, next to dp defaults for phone
 * (320x50) and tablet (728x90) layouts. Package-private setters let code in this package change
 * any of the values after creation.
 */
package com.almedex.applovinmax;

public class FAdsBannerSize {
    private int bannerWidthDp = 320;
    private int bannerHeightDp = 50;
    private int bannerTabletWidthDp = 728;
    private int bannerTabletHeightDp = 90;
    private int bannerWidthPx, bannerHeightPx;
    /**
     * Takes the width first and then the height, both in pixels; neither value is checked for zero
     * or a negative number.
     */
    public FAdsBannerSize(int width, int height){
        this.bannerWidthPx = width;
        this.bannerHeightPx = height;
    }

    private int getBannerTabletHeightDp() {
        return bannerTabletHeightDp;
    }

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

    void setBannerHeightDp(int bannerHeightDp) {
        this.bannerHeightDp = bannerHeightDp;
    }

    void setBannerHeightPx(int bannerHeightPx) {
        this.bannerHeightPx = bannerHeightPx;
    }

    void setBannerWidthDp(int bannerWidthDp) {
        this.bannerWidthDp = bannerWidthDp;
    }

    void setBannerWidthPx(int bannerWidthPx) {
        this.bannerWidthPx = bannerWidthPx;
    }
}
