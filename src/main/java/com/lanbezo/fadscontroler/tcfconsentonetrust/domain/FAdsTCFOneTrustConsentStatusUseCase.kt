package com.lanbezo.fadscontroler.tcfconsentonetrust.domain

import android.content.Context
import com.lanbezo.fadscontroler.tcfconsent.FAdsTCFConsentStateParser
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK

/**
 * Class to get Consent Status. Will return one of the consent status to proceed.
 *
 * */
internal class FAdsTCFOneTrustConsentStatusUseCase {

    /**
     * Gets Consent Status from SDK
     *
     * @param context Context required to access data on device
     * @param sdk OneTrust SDK
     *
     * @return integer value of consent status
     * */
    fun getConsentStatus(context: Context?, sdk: OTPublishersHeadlessSDK?): Int =
        when {
            // Without an SDK no status can be read, so the fallback 0 is used.
            sdk == null -> 0
            sdk.shouldShowBanner() ->
                2 //User didn't save any consent/reject/accept in his selected flow ui, show ui
            // Reached only when shouldShowBanner() returned false, and this repeats that check
            // with a second call.
            hasUserPreviouslyGivenConsentAndIsThatConsentStoredAtDisk(sdk) ->
                when {
                    // 1 only when showAlertNotice is explicitly false, not null, and no IAB TC
                    // string is stored.
                    isNotRequiredConsentStatus(context) -> 1 //not required
                    // A null context falls through to 0.
                    context != null -> FAdsTCFConsentStateParser.extractIABTCFPurposeConsentStatusFromDisk(context) //return currently saved tcf string consent status
                    else -> 0
                }
            else -> 0
        }

    @Suppress("MagicNumber")
    private fun isNotRequiredConsentStatus(context: Context?): Boolean =
        isNotRequiredForThisRegion() && !FAdsTCFConsentStateParser.isIABTCFTCStringExists(context)

    private fun isNotRequiredForThisRegion(): Boolean =
        FAdsTCFOneTrustStorage.getShowAlertNotice() == false

    private fun hasUserPreviouslyGivenConsentAndIsThatConsentStoredAtDisk(sdk: OTPublishersHeadlessSDK): Boolean =
        !sdk.shouldShowBanner()
}
