/*
 * Turns the xCMP SDK's numeric consent status into this library's TCF status codes, refining an
 * obtained status from what was saved to SharedPreferences. The obtained case first reads the xCMP
 * consent type from its private preferences file. When that holds none of the three known strings,
 * it falls back to the IAB purpose-consent string in the default preferences. Every failing path,
 * including a null context or a thrown exception, ends at TCF_STATUS_OBTAINED instead of
 * propagating an error.
 */
package com.lanbezo.tcf

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.domain.ConsentInformation

const val KEY_IABTCF_PURPOUSE_CONSENT = "IABTCF_PurposeConsents"
/**
 * Split point for the purpose-consent string: the first this many characters are checked as one
 * block and any characters past it as a second.
 */
const val KEY_IABTCF_PURPOUSE_CONSENT_LENGTH = 11
private const val XCMP_TCF_KEY_STORAGE = "xCMP_internal"
private const val XCMP_TCF_CONSENT_TYPE = "x_consent_type"
private const val XCMP_TCF_CONSENT_TYPE_NONE = ""
private const val XCMP_TCF_KEY_DECLINE = "reject-all"
private const val XCMP_TCF_KEY_OBTAINED_ALL = "obtained-all"
private const val XCMP_TCF_KEY_OBTAINED_CHOICES = "obtained-choices"
/**
 * Codes returned by convertConsentInformationToConsentStatus; 5, 6 and 7 refine an obtained
 * status.
 */
const val TCF_STATUS_UNDEFINED = -1
const val TCF_STATUS_UNKNOWN = 0
const val TCF_STATUS_NOT_REQUIRED = 1
const val TCF_STATUS_REQUIRED = 2
const val TCF_STATUS_OBTAINED = 3
const val TCF_STATUS_CUSTOM_CHOICES = 5
const val TCF_STATUS_OBTAINED_ALL = 6
const val TCF_STATUS_REJECT_ALL = 7

class TCFxCMPConsentStateParser private constructor() {
    companion object {
        fun isFormProcessedCorrectly(formError: FormError?): Boolean {
            return formError == null
        }

        fun isConsentRequiredForUser(information: ConsentInformation?): Boolean {
            // Null information yields false.
            return information?.let { it.consentStatus() == 2 } ?: false
        }

        // Maps the xCMP SDK consent status codes (0 unknown, 1 not required, 2 required, 3 obtained)
        fun convertConsentInformationToConsentStatus(context: Context?, consentStatus: Int): Int {
            return when (consentStatus) {
                2 -> TCF_STATUS_REQUIRED
                3 -> extractConsentStatusFromDisk(context)
                1 -> TCF_STATUS_NOT_REQUIRED
                0 -> TCF_STATUS_UNKNOWN
                else -> TCF_STATUS_UNDEFINED
            }
        }

        /**
         * Reads the IAB purpose-consent string from the default SharedPreferences, treating a
         * missing key as empty; a null context or any exception yields TCF_STATUS_OBTAINED.
         */
        fun extractIABTCFPurposeConsentStatusFromDisk(context: Context?): Int {
            return try {
                context?.let {
                    val onDisk = PreferenceManager.getDefaultSharedPreferences(it.applicationContext)
                        .getString(KEY_IABTCF_PURPOUSE_CONSENT, "")
                    createTCFStatusFromBinaryString(onDisk).also { status ->
                        TCFLogs.writeLogs("[TCF] IABTCF_PurposeConsents, onDisk: $onDisk, resultStatus: $status")
                    }
                } ?: defaultTCFStatusInCaeOBTAINED()
            } catch (exception: Exception) {
                TCFLogs.writeLogs("[TCF] Extract IABTCFPurposeConsent status from disk, error: ${exception.localizedMessage}")
                defaultTCFStatusInCaeOBTAINED()
            }
        }

        @VisibleForTesting
        fun createTCFStatusFromBinaryString(purposeConsentString: String?): Int {
            // With nothing saved there is no detail to refine, so the plain obtained status is
            // kept.
            if (purposeConsentString.isNullOrEmpty()) return TCF_STATUS_OBTAINED

            // True when any of the first 11 characters is not '1'; for a string shorter than 11,
            // take checks all of it.
            val basicConsentPackPurposeIsFalse = purposeConsentString
                .take(KEY_IABTCF_PURPOUSE_CONSENT_LENGTH)
                .any { it != '1' }

            val isAdvancedConsentPackPresent = purposeConsentString.length >= KEY_IABTCF_PURPOUSE_CONSENT_LENGTH
            val advancedConsentPackPurposeIsFalse = if (isAdvancedConsentPackPresent) {
                purposeConsentString.substring(KEY_IABTCF_PURPOUSE_CONSENT_LENGTH).any { it != '1' }
            } else false

            // Worked cases: "11111111111" is present with all ones, giving 6; "11111111110" has a
            // zero in the first block, giving 5; "111" is shorter than 11, so the block is not
            // present and the result is 5.
            return when {
                isAdvancedConsentPackPresent && !basicConsentPackPurposeIsFalse && !advancedConsentPackPurposeIsFalse -> TCF_STATUS_OBTAINED_ALL
                checkIsCustomChoice(
                    isAdvancedConsentPackPresent,
                    basicConsentPackPurposeIsFalse,
                    advancedConsentPackPurposeIsFalse
                ) -> TCF_STATUS_CUSTOM_CHOICES

                else -> defaultTCFStatusInCaeOBTAINED()
            }
        }

        private fun extractConsentStatusFromDisk(context: Context?): Int {
            return try {
                // A null context gives null preferences and a null value, which falls into the
                // else branch and ends at TCF_STATUS_OBTAINED through the purpose-consent reader.
                val sharedPreferences = context?.getSharedPreferences(XCMP_TCF_KEY_STORAGE, Context.MODE_PRIVATE)
                val onDisk = sharedPreferences?.getString(XCMP_TCF_CONSENT_TYPE, XCMP_TCF_CONSENT_TYPE_NONE)
                // Only these three exact strings are recognised; anything else, including the
                // empty default, defers to the IAB purpose-consent string.
                val status = when (onDisk) {
                    XCMP_TCF_KEY_OBTAINED_ALL -> TCF_STATUS_OBTAINED_ALL
                    XCMP_TCF_KEY_OBTAINED_CHOICES -> TCF_STATUS_CUSTOM_CHOICES
                    XCMP_TCF_KEY_DECLINE -> TCF_STATUS_REJECT_ALL
                    else -> {
                        TCFLogs.writeLogs("[TCF] Extract consent status from disk protection. Error")
                        extractIABTCFPurposeConsentStatusFromDisk(context)
                    }
                }
                TCFLogs.writeLogs("[TCF] Extract consent status from disk, onDisk: $onDisk, resultStatus: $status")
                status
            } catch (exception: Exception) {
                TCFLogs.writeLogs("[TCF] Extract consent status from disk, error: ${exception.localizedMessage}")
                defaultTCFStatusInCaeOBTAINED()
            }
        }

        private fun checkIsCustomChoice(
            isAdvancedConsentPackPresent: Boolean,
            basicConsentPackPurposeIsFalse: Boolean,
            advancedConsentPackPurposeIsFalse: Boolean
        ): Boolean {
            return !isAdvancedConsentPackPresent || basicConsentPackPurposeIsFalse || advancedConsentPackPurposeIsFalse
        }

        private fun defaultTCFStatusInCaeOBTAINED(): Int = TCF_STATUS_OBTAINED
    }
}
