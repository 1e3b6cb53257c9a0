package com.lanbezo.fadscontroler.tcfconsent.data

/**
 * errorCode and errorMessage have no default, so they must be passed even when isConsentMandatory
 * is false.
 */
data class FAdsTCFConsentData(
    val consentStatus: Int,
    val tcfCmpSdkName: String,
    val isConsentMandatory: Boolean,
    val errorCode: String?,
    val errorMessage: String?,
    val cmpUserId: String? = null
)
