/*
 * Callback contract that reports consent outcomes and requests to show the consent or preference
 * screen, each with a TCFConsentData.
 */
package com.lanbezo.tcf

interface TCFConsentDelegate {
    fun TCFConsentNotApplied(consentData: TCFConsentData)
    fun TCFConsentOnDismissed(consentData: TCFConsentData)
    fun TCFConsentOnSuccess(consentData: TCFConsentData)
    fun TCFConsentOnFailure(consentData: TCFConsentData)
    fun TCFShowConsentScreen(consentData: TCFConsentData)
    fun TCFShowPreferenceCenter(consentData: TCFConsentData)
}
