/*
 * Looks up a default ad expiry delay for a network key, and any key that matches neither branch
 * gets 0.0.
 */
package com.almedex.fadskit.sdk.ads

import com.almedex.fadskit.sdk.ads.FadsMediationNetworkFullNames.AMAZON_NETWORK
import com.almedex.fadskit.sdk.ads.FadsMediationNetworkFullNames.FACEBOOK_NETWORK

private const val ONE_HOURS_IN_MIN = 60
private const val TEN_MINUTES = 10

object DefaultConfigForExpiredAdNetworks {
    /**
     * The default expiry time for ad's
     */
    fun getDelay(key: String): Double {
        // Compares against each entry's text, so "facebook" gives 60.0 while the enum name
        // "FACEBOOK_NETWORK" falls through to else.
        return when (key) {
            FACEBOOK_NETWORK.text -> ONE_HOURS_IN_MIN.toDouble()
            AMAZON_NETWORK.text -> TEN_MINUTES.toDouble()
            else -> 0.0
        }
    }
}
