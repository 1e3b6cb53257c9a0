/*
 * Process-wide singleton that keeps consent and GDPR state in plain fields. consentValue stays
 * null until setConsentGranted or setConsentDenied runs.
 */
package com.almedex.admobmediation

object ConsentHolder : ConsentProvider {

    private var consentValue: Boolean? = null
    /**
     * Written by both setGdprApplies and setGdprAppliesLegacy.
     */
    private var gdprApplies: Boolean = false
    private var personalizedAds: Boolean = false
    private var limitedAds: Boolean = false

    override fun setConsentGranted() {
        consentValue = true
    }

    override fun setConsentDenied() {
        consentValue = false
    }

    override fun getConsentValue(): Boolean? {
        return consentValue
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun setGdprAppliesLegacy(hasConsent: Boolean) {
        gdprApplies = hasConsent
    }

    override fun setGdprApplies(hasConsent: Boolean) {
        gdprApplies = hasConsent
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun hasConsent(): Boolean {
        if (!gdprApplies) return true
        // Elvis binds tighter than &&, so this is (consentValue ?: false) && !personalizedAds.
        // With GDPR applying: granted and non-personalized gives true, granted and personalized
        // gives false, and unset gives false.
        return consentValue ?: false && !personalizedAds
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun isGdprApplies(): Boolean {
        return gdprApplies
    }

    override fun isPersonalizedAds(): Boolean {
        return personalizedAds
    }

    override fun isLimitedAds(): Boolean {
        return limitedAds
    }

    override fun setPersonalizedAds(value: Boolean) {
        personalizedAds = value
    }
}
