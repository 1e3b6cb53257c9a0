// Stand-in for Unity Ads' banner error.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    /**
     * An enum in Unity Ads.
     */
    public final String errorCode;
    public final String errorMessage;

    public BannerErrorInfo(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
