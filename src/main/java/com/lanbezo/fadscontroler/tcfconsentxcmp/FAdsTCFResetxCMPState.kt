/*
 * Clears the stored consent state through the xCMP SDK, then reads back the new status and maps it
 * with FAdsTCFxCMPConsentStateParser, using the mapped value only for logging. Any exception is
 * caught and logged, so callers never see a failure, and @Synchronized keeps concurrent resets
 * from overlapping.
 */
package com.lanbezo.fadscontroler.tcfconsentxcmp

import android.app.Activity

import com.lanbezo.fadscontroler.FadsProxyLogs
import com.dalmelio.xcmp.XCmpSDK
import com.dalmelio.xcmp.domain.ConsentInformation

class FAdsTCFResetxCMPState private constructor() {

    companion object {

        /**
         * Сбросить состояние GDPR,кноггик нужно отображение,повторно
         * @param context - контекст приложения
         */
        @Synchronized
        fun resetTCFConsent(context: Activity) {
            try {
                val consentInformation: ConsentInformation = XCmpSDK.consentInfo(context)

                consentInformation.reset()

                val resultResetGDPR: Int = consentInformation.consentStatus()
                // A raw status of 3 makes the parser read the stored consent type from disk; 0, 1
                // and 2 map directly, and any other value gives -1.
                val resultStatus: Int =
                    FAdsTCFxCMPConsentStateParser.convertConsentInformationToConsentStatus(
                        context, resultResetGDPR
                    )

                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk resetTCFConsent is ok: $resultStatus")

            } catch (e: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk resetTCFConsent error ${e.localizedMessage}")
            }
        }
    }
}
