/*
 * Immutable result of a consent check, holding a success flag, GDPR applicability, whether a
 * dialog should show and a consent state string, with equality and hashing over all four fields.
 */
package com.almedex.applovinmax.cmp

data class FAdsApplovinMaxConsentData(
    val isSuccess: Boolean,
    val isGDPRApply: Boolean,
    val shouldShowConsentDialog: Boolean,
    val consentState: String
) {
    /**
     * @suppress
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FAdsApplovinMaxConsentData) return false

        if (isSuccess != other.isSuccess) return false
        if (isGDPRApply != other.isGDPRApply) return false
        if (shouldShowConsentDialog != other.shouldShowConsentDialog) return false
        if (consentState != other.consentState) return false

        return true
    }

    /**
     * @suppress
     */
    override fun hashCode(): Int {
        // Booleans become 1 or 0 and fold in with multiplier 31; e.g. true, false, true with state
        // hash h gives 31*(31*(31*1+0)+1)+h = 29822+h.
        var result = if (isSuccess) 1 else 0
        result = 31 * result + (if (isGDPRApply) 1 else 0)
        result = 31 * result + (if (shouldShowConsentDialog) 1 else 0)
        result = 31 * result + consentState.hashCode()
        return result
    }

    override fun toString(): String {
        // Only three fields appear here; consentState is not printed.
        return "FAdsApplovinMaxConsentData(isSuccess=$isSuccess, isGDPRApply=$isGDPRApply, shouldShowConsentDialog=$shouldShowConsentDialog)"
    }
}
