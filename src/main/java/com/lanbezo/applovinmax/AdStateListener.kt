/*
 * Callbacks for one ad's lifecycle; the load-start, loaded, load-failed and displayed events must
 * be implemented, while click, hide and display-failure default to doing nothing.
 */
package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

interface AdStateListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadStarted(adUnitId: String)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdClicked(maxAd: MaxAd) {}
    fun onAdHidden(maxAd: MaxAd) {}
    fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {}
}
