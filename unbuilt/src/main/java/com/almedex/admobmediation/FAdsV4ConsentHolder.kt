/*
 * Keeps consent state for the whole process in one object's plain fields, starting with TCF off,
 * the flag null and consent not given. setTcfEnabled and setLegacyTcfEnabled write the same field,
 * so either one changes what needsConsent sees.
 */
package com.almedex.admobmediation

object FAdsV4ConsentHolder : FAdsV4Consent {
    private var tcfEnabled = false
    private var consentFlag : Boolean? = null
    private var consentGiven = false
    private var limitedAdTracking = false

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun needsConsent(): Boolean {
        // With TCF off this returns true. With TCF on, it returns true only when the flag is true
        // and consent is not given; a null flag counts as false.
        if (!tcfEnabled) return true
        val consentFlag = consentFlag ?: false
        return consentFlag && !consentGiven
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun setLegacyTcfEnabled(value: Boolean) {
        tcfEnabled = value
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun isLegacyTcfEnabled(): Boolean {
        return tcfEnabled
    }

    override fun isLimitedAdTracking(): Boolean {
        return limitedAdTracking
    }

    override fun setConsentGiven(value: Boolean) {
        consentGiven = value
    }

    override fun isConsentGiven(): Boolean {
        return consentGiven
    }

    override fun getConsentFlag(): Boolean? {
        return consentFlag
    }

    override fun setTcfEnabled(value: Boolean) {
        tcfEnabled = value
    }

    override fun revokeConsentFlag() {
        consentFlag = false
    }

    override fun grantConsentFlag() {
        consentFlag = true
    }
}
