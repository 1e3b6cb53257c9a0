/*
 * Contract for reading and changing the consent and do-not-sell flags, plus a deprecated combined
 * legacy check.
 */
package com.almedex.applovinmax

interface FAdsConsentProvider {
    fun setConsentGiven(value: Boolean)

    fun isConsentGiven(): Boolean

    fun setDoNotSell(value: Boolean)

    fun isDoNotSell(): Boolean

    fun revokeConsent()

    fun grantConsent()

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun hasLegacyConsent(): Boolean
}
