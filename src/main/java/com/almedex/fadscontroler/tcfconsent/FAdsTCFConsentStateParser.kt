/*
 * Maps the UMP SDK consent status to an integer code. When consent is obtained, it refines that
 * code by reading the IAB TCF purpose-consent string from default shared preferences.
 * convertConsentInformationToConsentStatus is the entry point: it returns 0, 1 or 2 directly and
 * hands OBTAINED to extractIABTCFPurposeConsentStatusFromDisk. That method reads the stored string
 * and passes it to createTCFStatusFromBinaryString, which yields 3, 5 or 6, so the two sets of
 * codes never overlap. Every member is a stateless companion function whose only shared input is
 * the default preference store.
 */
package com.almedex.fadscontroler.tcfconsent

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.isNotBlankOrNotEmptyOrNotNull
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

internal class FAdsTCFConsentStateParser private constructor() {

    companion object {
        /**
         * The first eleven characters form one range of purposes and are checked separately from
         * the rest of the string.
         */
        private const val KEY_PURPOSE_FROM_ONE_TO_ELEVEN_COUNT = 11

        /**
         * Result codes from the purpose parser; 3 is also the fallback when the string is missing
         * or reading it fails.
         */
        private const val KEY_TCF_STATUS_OBTAINED = 3
        private const val KEY_TCF_STATUS_ALL_CONSENTED = 6
        private const val KEY_TCF_STATUS_CUSTOM_CHOICE = 5

        private const val KEY_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        private const val KEY_IABTCF_TC_STRING = "IABTCF_TCString"

        /**
         * A purpose counts as accepted only when its character is exactly '1'; any other character
         * marks it refused.
         */
        private const val KEY_ACCEPTED_TCF = '1'

        private fun defaultTCFStatusInCaeOBTAINED() = KEY_TCF_STATUS_OBTAINED

        /**
         * A null error is the only case treated as success.
         */
        fun isFormProcessedCorrectly(formError: FormError?) = (formError == null)

        fun isConsentRequiredForUser(consentInformation: ConsentInformation?): Boolean =
                (consentInformation != null)
                        && consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED

        fun convertConsentInformationToConsentStatus(
                context: Context?,
                @ConsentInformation.ConsentStatus status: Int
        ): Int = when (status) {
            ConsentInformation.ConsentStatus.UNKNOWN -> 0
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> 1
            ConsentInformation.ConsentStatus.REQUIRED -> 2
            // Only OBTAINED reads from disk and returns 3, 5 or 6; statuses not listed here give
            // -1.
            ConsentInformation.ConsentStatus.OBTAINED -> extractIABTCFPurposeConsentStatusFromDisk(context)
            else -> -1
        }

        fun isIABTCFTCStringExists(context: Context?): Boolean {
            context ?: return false

            val tcfTCString = PreferenceManager
                    .getDefaultSharedPreferences(context.applicationContext)
                    .getString(KEY_IABTCF_TC_STRING, "")

            return tcfTCString.isNotBlankOrNotEmptyOrNotNull()
        }

        fun extractIABTCFPurposeConsentStatusFromDisk(context: Context?): Int {
            return try {
                // A null context and any exception while reading both fall back to 3, so the
                // caller always receives a code.
                if (context == null) {
                    defaultTCFStatusInCaeOBTAINED()
                } else {
                    val purposeConsents = PreferenceManager.
                        getDefaultSharedPreferences(context.applicationContext).
                        getString(KEY_PURPOSE_CONSENTS, "")

                    val resultStatus = createTCFStatusFromBinaryString(purposeConsents)

                    FadsProxyLogs.writeLogs("FAdsTCFCmpSDK IABTCF_PurposeConsents: onDisk: $purposeConsents, resultStatus: $resultStatus")

                    resultStatus
                }
            } catch (exception: Exception){
                FadsProxyLogs.writeLogs("FAdsTCFCmpSDK error in extractIABTCFPurposeConsentStatusFromDisk ${exception.localizedMessage}")
                defaultTCFStatusInCaeOBTAINED()
            }
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun createTCFStatusFromBinaryString(purposeConsents: String?): Int {
            // Null or empty input gives 3 before any parsing happens.
            if (purposeConsents.isNullOrEmpty()) {
                return KEY_TCF_STATUS_OBTAINED
            }

            val oneToEleven = purposeConsents.take(KEY_PURPOSE_FROM_ONE_TO_ELEVEN_COUNT)
            val isCollapsedPurposes = !oneToEleven.all { it == KEY_ACCEPTED_TCF }
            // Exactly eleven characters still counts as present. The remainder is then empty, and
            // all on an empty string is true, so that range is not collapsed.
            val isTwelveToTwentyFourExists = purposeConsents.length >= KEY_PURPOSE_FROM_ONE_TO_ELEVEN_COUNT

            val twelveToTwentyFour = if (isTwelveToTwentyFourExists)
                purposeConsents.substring(KEY_PURPOSE_FROM_ONE_TO_ELEVEN_COUNT)
            else ""

            val isTwelveToTwentyFourPurposesCollapsed = !twelveToTwentyFour.all { it == KEY_ACCEPTED_TCF }
            
            // Example: twenty-four '1's give 6. '10' followed by twenty-two '1's gives 5, because
            // purpose two is refused. Ten '1's give 5, because the second range is absent.
            return when {
                isTwelveToTwentyFourExists && !isCollapsedPurposes && !isTwelveToTwentyFourPurposesCollapsed -> KEY_TCF_STATUS_ALL_CONSENTED
                checkIsCustomChoice(
                        isTwelveToTwentyFourExists,
                        isCollapsedPurposes,
                        isTwelveToTwentyFourPurposesCollapsed
                ) -> KEY_TCF_STATUS_CUSTOM_CHOICE
                else -> defaultTCFStatusInCaeOBTAINED()
            }
        }

        /**
         * True when the string is shorter than eleven characters or when either range holds a
         * character other than '1'.
         */
        private fun checkIsCustomChoice(
                isTwelveToTwentyFourExists: Boolean,
                isCollapsedPurposes: Boolean,
                isTwelveToTwentyFourPurposesCollapsed: Boolean
        ): Boolean = !isTwelveToTwentyFourExists || isCollapsedPurposes || isTwelveToTwentyFourPurposesCollapsed
    }
}
