/*
 * Bridges the OneTrust consent flow to the SDK and the wrapper. It logs requests, starts SDK
 * parameter builders, picks the UI language and stores the IAB vendor list. It hands each consent
 * outcome to the delegate registered with FAdsTCFOneTrustConsentWrapper. The show callbacks build
 * their consent data from a bare status code; the other outcomes arrive with their data already
 * built.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.presentation

import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustProxy as AlmedexOneTrustProxy
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFDataModel
import com.lanbezo.fadscontroler.tcfconsentonetrust.api.FAdsTCFOneTrustConsentWrapper
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason

/**
 * The OneTrust flow's link to the SDK's parameters and to the wrapper's delegate, which hears each
 * outcome.
 */
internal class FAdsTCFOneTrustProxy {

    /**
     * Logs the whole data model through its toString, tagged with the request step.
     */
    fun createLogs(fAdsTCFDataModel: FAdsTCFDataModel) =
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: requestTCFConsentDialog: %s", fAdsTCFDataModel.toString())

    /**
     * Starts a fresh SDK parameter builder on each call; nothing from the data model is set on it
     * here.
     */
    fun createOneTrustSDKParams(fAdsTCFDataModel: FAdsTCFDataModel): OTSdkParams.SdkParamsBuilder =
        OTSdkParams.SdkParamsBuilder.newInstance()

    /**
     * The game's language, or English when it gives none.
     */
    fun createOnTrustISOCodeLocale(fAdsTCFDataModel: FAdsTCFDataModel): String =
        fAdsTCFDataModel.oneTrustLanguage.ifBlank { "en" }

    /**
     * Keeps the IAB vendor list, whose size the banner text names.
     */
    fun setUPVendorListUI(oTPublishersHeadlessSDK: OTPublishersHeadlessSDK?) =
        FAdsTCFOneTrustStorage.setOneTrustJSONVendorListUI(oTPublishersHeadlessSDK?.getVendorListData("IAB"))

    /**
     * Opens the vendor list from the preference center once its first screen is shown.
     */
    fun findVendorListViewAndClick() = AlmedexOneTrustProxy().findVendorListViewAndClick()

    /**
     * Looked up on every call, so a delegate set or replaced later is used, and while none is set
     * each outcome below is dropped without a log.
     */
    private fun delegate() = FAdsTCFOneTrustConsentWrapper.getFAdsTCFConsentDelegate()

    fun invokeCallbackTCFConsentStatusOnSuccess(consentData: FAdsTCFConsentData) {
        delegate()?.FAdsTCFConsentOnSuccess(consentData)
    }

    fun invokeCallbackTCFConsentStatusOnFailure(consentData: FAdsTCFConsentData) {
        delegate()?.FAdsTCFConsentOnFailure(consentData)
    }

    fun invokeCallbackTCFConsentStatusNotApplied(consentData: FAdsTCFConsentData) {
        delegate()?.FAdsTCFConsentNotApplied(consentData)
    }

    fun invokeCallbackTCFConsentStatusOnDismissed(consentData: FAdsTCFConsentData) {
        delegate()?.FAdsTCFConsentOnDismissed(consentData)
    }

    fun invokeCallbackTCFConsentStatusOnTimeOut(consentData: FAdsTCFConsentData) {
        delegate()?.FAdsTCFConsentOnTimeOut(consentData)
    }

    /**
     * Builds the consent data from the status alone: the SDK name is TCF_ONETRUST, the flag is
     * false and the other two fields are null.
     */
    fun invokeCallbackTCFShowConsentScreen(consentStatus: Int) {
        delegate()?.FAdsTCFShowConsentScreen(FAdsTCFConsentData(consentStatus, "TCF_ONETRUST", false, null, null))
    }

    fun invokeCallbackTCFConsentStatusOnShowPreferenceCenter(consentStatus: Int, displayReason: OTUIDisplayReason?) {
        // A null display reason is logged as the text null, since Kotlin's toString on a nullable
        // value gives that.
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onShowPreferenceCenter: %s", displayReason.toString())
        delegate()?.FAdsTCFShowPreferenceCenter(FAdsTCFConsentData(consentStatus, "TCF_ONETRUST", false, null, null))
    }
}
