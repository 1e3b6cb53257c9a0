/*
 * Maps a requested ad width and height to one of two Ogury banner sizes, the small 320x50 banner
 * or the 300x250 MPU.
 */
package com.almedex.fadskit.sdk.ads.ogury;

import com.ogury.ed.OguryBannerAdSize;

class OguryCustomBannerSizeCalculator {
    public static OguryBannerAdSize getBannerAdSize(int adWidth, int adHeight) {
        OguryBannerAdSize oguryBannerAdSize = OguryBannerAdSize.SMALL_BANNER_320x50;
        if (adHeight == oguryBannerAdSize.getHeight() && adWidth == oguryBannerAdSize.getWidth()) {
            return oguryBannerAdSize;
        } else if (adHeight > oguryBannerAdSize.getHeight()) {
            return OguryBannerAdSize.MPU_300x250;
        }
        return oguryBannerAdSize;
    }
}
