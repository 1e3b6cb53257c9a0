/*
 * Creates BidMachine banner ad objects, passing the adaptive flag straight through to the
 * constructor.
 */
package com.almedex.applovinmax.networks

import com.almedex.applovinmax.networks.bidmachine.BidMachineBannerFAdsViewAdObject

object FAdsNetworksFactory {

    @JvmStatic
    fun createBanner(isAdaptive: Boolean): BidMachineBannerFAdsViewAdObject {
        return BidMachineBannerFAdsViewAdObject(isAdaptive)
    }

}
