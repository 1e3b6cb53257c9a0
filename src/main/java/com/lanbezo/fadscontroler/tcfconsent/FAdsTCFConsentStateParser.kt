/*
 * Turns the User Messaging Platform consent state into small integer status codes for the ads
 * layer. Each UMP ConsentStatus value maps straight to a code, except OBTAINED, whose code comes
 * from the IABTCF_PurposeConsents string stored in the default SharedPreferences. That string is
 * read from disk on each call and graded into 3, 5 or 6 by createTCFStatusFromBinaryString. The
 * helpers accept null inputs and return false or the default code 3 instead of throwing.
 */
package com.lanbezo.fadscontroler.tcfconsent

import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager

import com.lanbezo.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.isNotBlankOrNotEmptyOrNotNull
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

class FAdsTCFConsentStateParser private constructor() {
    companion object {

        /**
         * True only when UMP reports REQUIRED; a null ConsentInformation counts as not required.
         */
        fun isConsentRequiredForUser(consentInformation: ConsentInformation?): Boolean {
            return consentInformation?.let {
                it.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
            } ?: false
        }

        /**
         * Codes: 1 not required, 2 required, 0 unknown, -1 for any other value, and 3, 5 or 6 from
         * the stored purpose string when consent was obtained.
         */
        fun convertConsentInformationToConsentStatus(context: Context?, status: Int): Int {
            return when (status) {
                ConsentInformation.ConsentStatus.OBTAINED -> {
                    extractIABTCFPurposeConsentStatusFromDisk(context)
                }
                ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                    1
                }
                ConsentInformation.ConsentStatus.REQUIRED -> {
                    2
                }
                ConsentInformation.ConsentStatus.UNKNOWN -> {
                    0
                }
                else -> {
                    -1
                }
            }
        }

        /**
         * Checks the stored TC string; a missing key is read as "" and a null context gives false.
         */
        fun isIABTCFTCStringExists(context: Context?): Boolean =
            context?.let {
                PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                        .getString("IABTCF_TCString", "").isNotBlankOrNotEmptyOrNotNull()
            } ?: false

        /**
         * A null context, a missing key (read as "") and any exception all end in 3. The
         * application context is used, so the same default preferences file is read whichever
         * context is passed.
         */
        fun extractIABTCFPurposeConsentStatusFromDisk(context: Context?): Int =
            try {
                context?.run {
                    PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                            .getString("IABTCF_PurposeConsents", "")
                            .run {
                                createTCFStatusFromBinaryString(this)
                                        .apply {
                                            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK IABTCF_PurposeConsents: " + "onDisk: ${this@run}, " + "resultStatus: $this")
                                        }
                            }
                } ?: defaultTCFStatusInCaeOBTAINED()
            } catch (e: Exception) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpSDK error in " + "extractIABTCFPurposeConsentStatusFromDisk " + e.localizedMessage)
                defaultTCFStatusInCaeOBTAINED()
            }


        /**
         * Each character is one purpose, the first being purpose 1, and any character other than
         * '1' counts as refused. Examples: "" gives 3, "1111111111" (10 long) gives 5, and
         * "11111111111" gives 6. "111111111110" gives 5, as a later purpose is refused.
         * "10111111111" gives 5.
         */
        @VisibleForTesting()
        fun createTCFStatusFromBinaryString(binaryString: String?): Int {
            // Null or empty means no purpose choices are on disk, graded as the default 3.
            if (binaryString.isNullOrEmpty() || binaryString.isEmpty()) return 3

            // take copes with strings shorter than 11 by returning the whole string.
            val subStringFirstNumberTillIndex10 = binaryString.take(11)

            var foundFirst0InFirstNumbers = false

            subStringFirstNumberTillIndex10.forEach { c ->
                if (c != '1') {
                    foundFirst0InFirstNumbers = true
                    // return@forEach only moves on to the next character; the flag stays true
                    // either way.
                    return@forEach
                }
            }

            // Eleven or more characters cover purposes 1 to 11; any shorter non-empty string gives
            // 5, even when it is all '1'.
            val isCustomConsent = binaryString.length >= 11
            var foundFirst0InRemainingString = false

            if (isCustomConsent) {
                @Suppress("SpellCheckingInspection")
                val subStringFrom11IndexTillLastIndex = binaryString.substring(11)
                subStringFrom11IndexTillLastIndex.forEach { c ->
                    if (c != '1') {
                        foundFirst0InRemainingString = true
                        return@forEach
                    }
                }
            }
            // 6 needs at least 11 characters, all of them '1'; every other non-empty string ends
            // in 5, for example "111" gives 5.
            return if (isCustomConsent && !foundFirst0InFirstNumbers && !foundFirst0InRemainingString) 6
            else (if (!checkIsCustomChoice(isCustomConsent, foundFirst0InFirstNumbers, foundFirst0InRemainingString)) defaultTCFStatusInCaeOBTAINED()
            else 5)
        }

        /**
         * True when the choice is not full consent: the string is too short, or it has a character
         * other than '1' anywhere.
         */
        private fun checkIsCustomChoice(
            isCustomConsent: Boolean,
            foundFirst0InFirstNumbers: Boolean,
            foundFirst0InRemainingString: Boolean
        ) = !isCustomConsent || foundFirst0InFirstNumbers || foundFirst0InRemainingString

        private fun defaultTCFStatusInCaeOBTAINED() = 3

        /**
         * A form counts as processed only when no FormError was reported.
         */
        fun isFormProcessedCorrectly(formError: FormError?): Boolean = formError == null
    }
}
