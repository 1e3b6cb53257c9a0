/*
 * Turns xCMP SDK consent codes into the integer statuses used elsewhere in the library. Codes 0 to
 * 2 pass through unchanged, and unknown codes become -1. Code 3 is resolved by reading the consent
 * type stored in the FADS_XCMP_TCF_KEY_STORAGE preferences file. When the stored type is neither
 * known value, the decision goes to FAdsTCFConsentStateParser's IAB TCF purpose reader. The two
 * predicates report whether a form call ended without an error and whether the status means
 * consent is still required.
 */
package com.almedex.fadscontroler.tcfconsentxcmp

import android.content.Context
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.tcfconsent.FAdsTCFConsentStateParser
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.domain.ConsentInformation

internal class FAdsTCFxCMPConsentStateParser {
    companion object {

        fun isFormProcessedCorrectly(error: FormError?): Boolean {
            return error == null
        }

        fun isConsentRequiredForUser(info: ConsentInformation?): Boolean {
            info ?: return false
            // 2 is the xCMP "consent required" status
            return info.consentStatus() == 2
        }

        /**
         * Example: status 3 with "obtained-choices" stored gives 5, while status 4 gives -1
         * without touching storage. The context is only used on the 3 path.
         */
        fun convertConsentInformationToConsentStatus(
            context: Context?,
            status: Int
        ): Int = when (status) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> extractConsentStatusFromDisk(context)
            else -> -1 // new states
        }

        /**
         * Custom implementation for the xCMP SDK
         */
        fun extractConsentStatusFromDisk(context: Context?): Int {
            // Starts at 3, so an exception thrown before any branch assigns still returns that
            // default.
            var result = defaultTCFStatusInCaeOBTAINED()
            var onDisk: String? = null
            try {
                // With a null context both sp and onDisk stay null, which matches neither stored
                // value and so leads to the IAB TCF fallback.
                val sp =
                    context?.getSharedPreferences(FADS_XCMP_TCF_KEY_STORAGE, Context.MODE_PRIVATE)
                onDisk = sp?.getString(
                    FADS_XCMP_TCF_CONSENT_TYPE, FADS_XCMP_TCF_CONSENT_TYPE_NONE
                )
                if (onDisk == FADS_XCMP_TCF_KEY_OBTAINED_ALL) {
                    result = 6
                } else if (onDisk == FADS_XCMP_TCF_KEY_OBTAINED_CHOICES) {
                    result = 5
                } else {
                    // Also reached when the key is absent, because the missing-key default
                    // FADS_XCMP_TCF_CONSENT_TYPE_NONE matches neither obtained value.
                    FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk protection,error in extractConsentStatusFromDisk!")
                    result = FAdsTCFConsentStateParser.extractIABTCFPurposeConsentStatusFromDisk(
                        context
                    )
                }
                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk extractConsentStatusFromDisk: onDisk: $onDisk, resultStatus: $result")
            } catch (e: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk error in extractConsentStatusFromDisk: ${e.localizedMessage}")
                // A failure inside the fallback reader also ends here, returning 3 instead of
                // propagating.
                result = defaultTCFStatusInCaeOBTAINED()
            }
            return result
        }

        /**
         * Status used when the stored consent type could not be read
         */
        fun defaultTCFStatusInCaeOBTAINED() = 3

    }
}
