/*
 * Immutable consent outcome handed to every delegate callback; cmpUserId defaults to null.
 */
package com.lanbezo.tcf

data class TCFConsentData constructor(
    val consentStatus: Int,
    val tcfType: String,
    val isError: Boolean,
    val errorCode: String?,
    val errorMessage: String?,
    val cmpUserId: String? = null
)
