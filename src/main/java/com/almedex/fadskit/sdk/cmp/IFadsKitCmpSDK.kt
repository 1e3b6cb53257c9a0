package com.almedex.fadskit.sdk.cmp

/**
 * Interface with all public functions for Fads SDK
 */
interface IFadsKitCmpSDK {

    /**
     * Consent initialization entry point.
     * @param consentAdUnit consent ad unit, may be null.
     */
    fun fAdsKitConsentInitialize(consentAdUnit: String?)
}
