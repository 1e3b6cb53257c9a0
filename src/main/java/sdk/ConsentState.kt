/*
 * Consent query contract: whether consent was granted, and whether any decision was stored.
 */
package sdk

internal interface ConsentState {
    fun isConsentGranted(): Boolean
    fun hasConsentRecord(): Boolean
}
