package com.almedex.fadskit.sdk.cmp

/**
 * Describe data class structure, which stores all information about consent status.
 *
 * @param isSuccess            Status, which highlights success of receiving consent information.
 * @param isGDPRApply          Status, which describes if general data protection regulation apply.
 * @param shouldShowConsentDialog   Whether the consent dialog should be shown.
 * @param privacyURL           URL of the privacy policy.
 * @param vendorListURL        URL of the vendor list.
 */
data class FAdsKitConsentData(
    val isSuccess: Boolean,
    val isGDPRApply: Boolean,
    val shouldShowConsentDialog: Boolean,
    val privacyURL: String,
    val vendorListURL: String
) {
    /**
     * Overrides the generated toString, so a property added to the constructor will not appear in
     * this output until it is added here by hand.
     */
    override fun toString(): String {
        // The URLs are quoted so that an empty or whitespace-padded value stays visible in logs.
        return "FAdsKitConsentData(isSuccess=$isSuccess, isGDPRApply=$isGDPRApply, " +
            "shouldShowConsentDialog=$shouldShowConsentDialog, privacyURL='$privacyURL', " +
            "vendorListURL='$vendorListURL')"
    }
}
