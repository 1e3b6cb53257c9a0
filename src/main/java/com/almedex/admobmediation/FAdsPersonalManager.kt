/*
 * Holds process-wide privacy flags in a singleton: consent, GDPR applicability, and CCPA
 * applicability and opt-out. Nothing is persisted, so all values start from their defaults in each
 * process.
 */
package com.almedex.admobmediation

internal object FAdsPersonalManager : FAdsPersonalManagerAPI {
    private var isGdprApply: Boolean = false
    /**
     * Null until grantConsent or removeConsent runs.
     */
    private var isConsented: Boolean? = null
    private var isCcpaApply: Boolean = false
    private var isCcpaOptOut: Boolean = false

    override fun grantConsent() {
        isConsented = true
    }

    override fun removeConsent() {
        isConsented = false
    }

    override fun isConsentAgree(): Boolean? = isConsented

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun setGdprApply(gdprApply: Boolean) {
        isGdprApply = gdprApply
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun gdprApplies(): Boolean = isGdprApply

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun canCollectPersonalInformation(): Boolean {
        if (!isGdprApply) {
            return true
        } else {
            return (isConsented ?: false) && !isCcpaOptOut
        }
    }

    override fun setCcpaApplies(applies: Boolean) {
        isCcpaApply = applies
    }

    override fun ccpaApplies(): Boolean = isCcpaApply

    override fun setCcpaOptOut(optOut: Boolean) {
        isCcpaOptOut = optOut
    }

    override fun ccpaOptOut(): Boolean = isCcpaOptOut
}
