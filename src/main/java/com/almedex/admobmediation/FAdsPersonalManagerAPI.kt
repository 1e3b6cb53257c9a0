/*
 * Public contract for setting and reading consent, GDPR and CCPA flags, with each setter paired to
 * a getter.
 */
package com.almedex.admobmediation

interface FAdsPersonalManagerAPI {
    fun grantConsent()
    fun removeConsent()
    /**
     * Nullable so callers can tell an undecided state from an explicit refusal.
     */
    fun isConsentAgree(): Boolean?

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun setGdprApply(gdprApply: Boolean)
    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun gdprApplies(): Boolean
    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun canCollectPersonalInformation(): Boolean

    fun setCcpaApplies(applies: Boolean)
    fun ccpaApplies(): Boolean

    fun setCcpaOptOut(optOut: Boolean)
    fun ccpaOptOut(): Boolean
}
