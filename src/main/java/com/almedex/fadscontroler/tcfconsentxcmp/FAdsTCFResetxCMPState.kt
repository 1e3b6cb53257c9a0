/*
 * Clears the consent the xCMP SDK holds for the given activity, then reads the SDK's status again,
 * maps it with FAdsTCFConsentStateParser and writes it to the proxy log. Any exception is caught
 * and logged, so the caller gets neither a result nor an error.
 */
package com.almedex.fadscontroler.tcfconsentxcmp

import android.app.Activity
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.tcfconsent.FAdsTCFConsentStateParser
import com.dalmelio.xcmp.XCmpSDK

internal class FAdsTCFResetxCMPState {
    companion object {

        /**
         * Resets the stored xCMP consent and logs the resulting consent status
         */
        @Synchronized
        fun resetTCFConsent(context: Activity) {
            try {
                val consentInfo = XCmpSDK.consentInfo(context)
                consentInfo.reset()
                // The status is read after reset(), so the log shows the state the reset left
                // behind.
                val status =
                    FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                        context, consentInfo.consentStatus()
                    )

                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk resetTCFConsent is ok: $status")
            } catch (e: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk resetTCFConsent error ${e.localizedMessage}")
            }
        }
    }

}
