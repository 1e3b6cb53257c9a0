/*
 * Clears the stored xCMP SDK consent for an activity, converts the resulting status through
 * TCFxCMPConsentStateParser and logs it; any exception is caught and logged, never rethrown.
 */
package com.lanbezo.tcf

import android.app.Activity

import com.dalmelio.xcmp.XCmpSDK

class TCFResetxCMPState private constructor() {
    companion object {
        @Synchronized
        fun resetTCFConsent(context: Activity) {
            try {
                val consentInformation = XCmpSDK.consentInfo(context)
                consentInformation.reset()
                // The status is read after reset, so the log shows the post-reset state.
                val consentStatus = TCFxCMPConsentStateParser.convertConsentInformationToConsentStatus(
                    context,
                    consentInformation.consentStatus()
                )
                TCFLogs.writeLogs("[TCF] Reset TCF Consent is ok: $consentStatus")
            } catch (e: Exception) {
                TCFLogs.writeLogs("[TCF] Reset TCF Consent error: ${e.localizedMessage}")
            }
        }
    }
}
