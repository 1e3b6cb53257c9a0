package com.almedex.fadskit.sdk.cmp

import com.almedex.fadskit.sdk.cmp.injection.CmpServiceLocator

/**
 * Implementation of publicSDK interface for Fads SDK
 */

class FadsKitCmpSDK(private val serviceLocator: CmpServiceLocator) : IFadsKitCmpSDK {

    /**
     * Check [IFadsKitCmpSDK.fAdsKitConsentInitialize]
     */
    override fun fAdsKitConsentInitialize(consentAdUnit: String?) {
        // The first call builds the use-case module lazily; later calls reuse it.
        serviceLocator.useCasesModule().cmpManager.fAdsKitConsentInitialize(consentAdUnit)
    }
}
