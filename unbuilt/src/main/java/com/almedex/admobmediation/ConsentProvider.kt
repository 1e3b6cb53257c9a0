/*
 * Contract for recording and reading user consent, GDPR applicability and ad personalization.
 * ConsentHolder is the implementation shown, and its legacy GDPR members are deprecated.
 */
package com.almedex.admobmediation

interface ConsentProvider {
    /**
     * Marks the user consent as granted.
     */
    fun setConsentGranted()
    fun setConsentDenied()
    /**
     * Null means neither setConsentGranted nor setConsentDenied has been called yet in
     * ConsentHolder.
     */
    fun getConsentValue(): Boolean?
    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun setGdprAppliesLegacy(hasConsent: Boolean)

    /**
     * In ConsentHolder this writes the same field as setGdprAppliesLegacy.
     */
    fun setGdprApplies(hasConsent: Boolean)

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun hasConsent(): Boolean

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun isGdprApplies(): Boolean

    fun isPersonalizedAds(): Boolean

    fun isLimitedAds(): Boolean

    /**
     * Sets the personalized ads setting value.
     */
    fun setPersonalizedAds(value: Boolean)
}
