/*
 * Declares the contract for reading and changing privacy state: whether GDPR and CCPA apply, CCPA
 * opt-out, consent granted or removed, whether a consent dialog should be shown, and a combined
 * check on collecting personal data.
 */
package com.almedex.applovinmax

@Suppress("unused")
interface FAdsPersonalManagerAPI {

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun gdprApplies(): Boolean

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun setGdprApply(isGdprApply: Boolean)

    fun ccpaApplies(): Boolean

    fun setCcpaApplies(isCcpaApply: Boolean)

    fun ccpaOptOut(): Boolean

    fun setCcpaOptOut(isCcpaOptOut: Boolean)

    fun isConsentAgree(): Boolean

    fun setUpShouldShowConsentDialog(shouldShowConsentDialog: Boolean)

    fun shouldShowConsentDialog(): Boolean

    fun grantConsent()

    fun removeConsent()

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    fun canCollectPersonalInformation(): Boolean
}
