/*
 * Contract for reading and setting ad consent state: a nullable consent flag that grant and revoke
 * set to true or false, a consent-given switch, TCF switches, and limited-tracking state.
 */
package com.almedex.admobmediation

interface FAdsV4Consent {
    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun needsConsent(): Boolean
    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun isLegacyTcfEnabled(): Boolean
    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun setLegacyTcfEnabled(value: Boolean)
    fun isLimitedAdTracking(): Boolean
    fun setConsentGiven(value: Boolean)
    fun isConsentGiven(): Boolean
    fun getConsentFlag(): Boolean?
    fun setTcfEnabled(value: Boolean)
    fun revokeConsentFlag()
    fun grantConsentFlag()
}
