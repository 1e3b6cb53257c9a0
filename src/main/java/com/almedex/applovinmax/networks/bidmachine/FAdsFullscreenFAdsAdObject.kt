package com.almedex.applovinmax.networks.bidmachine

/**
 * show() returns nothing, so its caller cannot tell from the call whether showing succeeded.
 */
abstract class FAdsFullscreenFAdsAdObject : FAdsAdObject() {
    /**
     * Try to show the ad.
     */
    abstract fun show()
}
