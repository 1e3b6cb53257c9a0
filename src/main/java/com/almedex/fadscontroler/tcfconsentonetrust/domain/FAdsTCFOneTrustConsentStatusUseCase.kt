/*
 * Turns OneTrust SDK and stored TCF state into an integer status: 2 means the banner is pending, 1
 * means consent is not required, otherwise the parser's disk result or 0.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.domain

import android.content.Context
import com.almedex.fadscontroler.tcfconsent.FAdsTCFConsentStateParser
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK

internal class FAdsTCFOneTrustConsentStatusUseCase {

    fun getConsentStatus(context: Context?, sdk: OTPublishersHeadlessSDK?): Int {
        // With no SDK the result is 0, before any banner or storage check.
        if (sdk == null) return 0
        // case 1 banner has to be shown
        if (sdk.shouldShowBanner()) {
            return 2
        }

        if (hasUserPreviouslyGivenConsentAndIsThatConsentStoredAtDisk(sdk)) {

            // case 2  consentNotRequired == true
            if (isNotRequiredConsentStatus(context)) {
                return 1
            }

            // case 3  consentNotRequired == false
            if (context != null) {
                // Reached only when the region needs consent or a TC string already exists.
                return FAdsTCFConsentStateParser.extractIABTCFPurposeConsentStatusFromDisk(context)
            }
        }
        // A null context also ends here.
        return 0
    }

    // case 2
    fun isNotRequiredConsentStatus(context: Context?): Boolean {
        // Needs both a stored notice flag equal to false and no stored TC string.
        return isNotRequiredForThisRegion() && !FAdsTCFConsentStateParser.isIABTCFTCStringExists(
            context
        )
    }

    // case 2
    fun isNotRequiredForThisRegion(): Boolean {
        return FAdsTCFOneTrustStorage.getShowAlertNotice() == false
    }

    fun hasUserPreviouslyGivenConsentAndIsThatConsentStoredAtDisk(sdk: OTPublishersHeadlessSDK): Boolean {
        // Only the negation of shouldShowBanner; nothing is read from disk.
        return !sdk.shouldShowBanner()
    }
}
