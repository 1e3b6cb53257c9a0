package com.almedex.fadskit.sdk.cmp

/**
 * Business logic. CMP Start logic.
 */
interface ICmpManagerUseCase {
    /**
     * consentAdUnit may be null and is passed on unchanged.
     */
    fun fAdsKitConsentInitialize(consentAdUnit: String?)
}
