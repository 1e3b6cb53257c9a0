/*
 * Receives the details of an ad that the blocking SDK has blocked.
 */
package com.almedex.applovinmax.mibefen

interface FAdsAppHabrOnAdBlockedCallback {
    fun onAdBlocked(data: FAdsMibeFenData)
}
