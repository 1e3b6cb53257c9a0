/*
 * Contract for starting the consent SDK and reporting its result through a callback.
 */
package com.almedex.applovinmax.cmp

internal interface IFadsApplovinCmpSDK {
    fun fAdsConsentInitialize(
        provider: String,
        userIdFromClient: String?,
        fAdsApplovinMaxSettings: FAdsApplovinMaxSettings?,
        function: (FAdsApplovinMaxConsentData) -> Unit
    )
}
