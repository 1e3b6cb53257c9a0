package com.almedex.admobmediation.storage

/**
 * Abstraction for any component that needs to know about previously stored consent.
 */
interface ConsentReader {
    fun isConsentGiven(): Boolean
    /**
     * May be true while isConsentGiven is false, for example when a refusal was stored.
     */
    fun hasStoredConsent(): Boolean
}
