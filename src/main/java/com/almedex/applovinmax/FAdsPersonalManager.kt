/*
 * Holds process-wide privacy flags for GDPR, CCPA, CCPA opt-out, user consent and whether to show
 * a consent dialog in one object, whose getters and setters only read or overwrite a single flag.
 * Every flag starts false until a caller sets it. canCollectPersonalInformation combines them:
 * collection is allowed when GDPR does not apply, and otherwise only with consent and no CCPA
 * opt-out.
 */
package com.almedex.applovinmax

object FAdsPersonalManager : FAdsPersonalManagerAPI {
    private var isGdprApply = false
    private var isCcpaApply = false
    private var isCcpaOptOut = false
    private var isConsented = false
    private var shouldShowConsentDialog = false

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun gdprApplies(): Boolean = isGdprApply

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun setGdprApply(isGdprApply: Boolean) {
        this.isGdprApply = isGdprApply
    }

    override fun ccpaApplies(): Boolean = isCcpaApply

    override fun setCcpaApplies(isCcpaApply: Boolean) {
        this.isCcpaApply = isCcpaApply
    }

    override fun ccpaOptOut(): Boolean = isCcpaOptOut

    override fun setCcpaOptOut(isCcpaOptOut: Boolean) {
        this.isCcpaOptOut = isCcpaOptOut
    }

    override fun isConsentAgree(): Boolean = isConsented

    override fun setUpShouldShowConsentDialog(shouldShowConsentDialog: Boolean) {
        this.shouldShowConsentDialog = shouldShowConsentDialog
    }

    override fun shouldShowConsentDialog(): Boolean = shouldShowConsentDialog

    override fun grantConsent() {
        isConsented = true
    }

    override fun removeConsent() {
        isConsented = false
    }

    @Deprecated("Will be removed in future releases, migration to TCF 2.0")
    override fun canCollectPersonalInformation(): Boolean = when {
        // When GDPR does not apply, collection is allowed even if the user never consented or
        // opted out under CCPA.
        !isGdprApply -> true
        // Example: GDPR applies and consent is granted, but the CCPA opt-out is set, so the result
        // is false.
        !isConsented || isCcpaOptOut -> false
        else -> true
    }
}
