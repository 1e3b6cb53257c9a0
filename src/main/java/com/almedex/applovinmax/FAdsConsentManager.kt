/*
 * A process-wide singleton that keeps consent flags in memory and serves them through
 * FAdsConsentProvider. grantConsent and revokeConsent set the consent flag, and setDoNotSell sets
 * the opt-out flag.
 */
package com.almedex.applovinmax

object FAdsConsentManager : FAdsConsentProvider {
    private var gdprApplies = false
    private var consentGiven = false
    private var doNotSell = false

    override fun setConsentGiven(value: Boolean) {
    }

    override fun isConsentGiven(): Boolean {
        return consentGiven
    }

    override fun setDoNotSell(value: Boolean) {
        doNotSell = value
    }

    override fun isDoNotSell(): Boolean {
        return doNotSell
    }

    override fun revokeConsent() {
        consentGiven = false
    }

    override fun grantConsent() {
        consentGiven = true
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun hasLegacyConsent(): Boolean {
        // Legacy consent is true whenever GDPR does not apply; otherwise it needs consent given
        // and no do-not-sell opt-out.
        return if (!gdprApplies) {
            true
        } else {
            isConsentGiven() && !isDoNotSell()
        }
    }
}
