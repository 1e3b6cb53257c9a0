/*
 * Holds a banner's width and height in dp and in pixels as plain mutable fields; nothing here
 * converts between the two units.
 */
package com.almedex.admobmediation;

public class FAdsBannerSize {

    private int bannerHeightDp;
    private int bannerWidthDp;

    private int bannerHeightPx;
    private int bannerWidthPx;

    /**
     * size_x is the width and size_y the height, both in dp; the pixel fields stay 0 until their
     * setters are called.
     */
    public FAdsBannerSize(int size_x, int size_y) {
        this.bannerWidthDp = size_x;
        this.bannerHeightDp = size_y;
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

    public void setBannerHeightDp(int heightDp) {
        this.bannerHeightDp = heightDp;
    }

    public void setBannerHeightPx(int heightPx) {
        this.bannerHeightPx = heightPx;
    }

    public void setBannerWidthDp(int widthDp) {
        this.bannerWidthDp = widthDp;
    }

    public void setBannerWidthPx(int widthPx) {
        this.bannerWidthPx = widthPx;
    }
}
