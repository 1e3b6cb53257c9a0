package com.almedex.fadscontroler.tcfconsent

import android.content.Context
import com.almedex.fadscontroler.FadsProxyLogs
import com.google.android.ump.UserMessagingPlatform

/**
 * Utility that provides reset of the User`s consent`s state of the IAB.
 */
internal class FAdsTCFResetCmpState private constructor() {


    companion object {
        /***
         * Resets the consent state stored locally by the UMP SDK
         * and logs the resulting status.
         */
        @Synchronized
        fun resetTCFConsent(context: Context, onReset: () -> Unit) {
            // @Synchronized locks the companion object, so concurrent resets run one at a time.
            // Any exception is only logged, so callers never see a failure.
            try {
                val statusInformation = UserMessagingPlatform.getConsentInformation(context)
                statusInformation.reset()

                // The status is read after reset(), so the log shows the state the reset left
                // behind.
                val resultStatus = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                        context = context,
                        status = statusInformation.consentStatus
                )

                FadsProxyLogs.writeLogs("FAdsTCFCmpSDK resetTCFConsent is ok: $resultStatus")
                onReset()
            } catch (exception: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpSDK resetTCFConsent error ${exception.localizedMessage}")
            }
        }
    }
}
