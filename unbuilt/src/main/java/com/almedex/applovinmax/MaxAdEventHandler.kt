/*
 * Callback contract that passes a MaxAd, an optional listener and event data.
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAd

internal interface MaxAdEventHandler {
    fun onAdEvent(ad: MaxAd, listener: FAdsApplovinMaxListener?, data: AdEventData)
}
