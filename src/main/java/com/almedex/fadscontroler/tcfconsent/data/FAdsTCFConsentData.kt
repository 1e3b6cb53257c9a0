package com.almedex.fadscontroler.tcfconsent.data

/**
 *  Class that stores TCF values
 *  @param consentStatus * DATA Consent
 *  @param tcfType - Type of getting Consent
 *  @param isError - Error Status
 *  @param errorCode - Optional - Error Code in Case of Error
 *  @param errorMessage - Optional - Error Message in Case of Error
 *  @param cmpUserId - Optional - CMP user id
 */
data class FAdsTCFConsentData(
    val consentStatus: Int,
    val tcfType: String,
    val isError: Boolean,
    val errorCode: String?,
    val errorMessage: String?,
    val cmpUserId: String? = null
) {
    /**
     * The UMP flow's shape: its two flags are not sent on, and it has no TCF type.
     */
    constructor(
        isRequired: Boolean,
        isRequestCompleted: Boolean,
        consentStatus: Int,
        hasError: Boolean,
        errorCode: String?,
        errorMessage: String?
    ) : this(consentStatus, "", hasError, errorCode, errorMessage)
}
