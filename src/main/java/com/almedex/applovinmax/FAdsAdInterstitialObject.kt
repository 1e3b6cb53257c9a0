/*
 * Holds the event parameter map of an interstitial event.
 */
package com.almedex.applovinmax

import java.util.HashMap

data class FAdsAdInterstitialObject(val eventParams: HashMap<String, String>)
