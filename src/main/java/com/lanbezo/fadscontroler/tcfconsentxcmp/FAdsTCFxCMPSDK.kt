/*
 * Implements IFAdsTCFCmpSDK on xCMP. requestTCFConsentDialog must run before the show, since only
 * its successful form load fills consentDialog. Each outcome is reported with consent data rebuilt
 * from the SDK's current consent info. Every entry point needs the data model's activity; without
 * it the call ends early.
 */
package com.lanbezo.fadscontroler.tcfconsentxcmp

import android.app.Activity
import com.dalmelio.xcmp.XCmpSDK
import com.dalmelio.xcmp.data.ConsentRequestParameters
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.data.state.remote.Store
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.tcfconsent.IFAdsTCFCmpSDK
import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFGoogleConsentMode
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFDataModel
import com.lanbezo.fadscontroler.tcfconsentxcmp.api.FAdsTCFxCMPConsentWrapper

/**
 * The consent flow through the xCMP SDK: the request loads the form when the server asks for one,
 * the show presents it, and each outcome reaches the wrapper's delegate with the consent status,
 * the xCMP user id and, on an error, the SDK's error code.
 */
class FAdsTCFxCMPSDK : IFAdsTCFCmpSDK {
    /**
     * Filled only by a successful form load in requestTCFConsentDialog and cleared only when a
     * shown form is processed correctly, so a failed show keeps it for another try.
     */
    private var consentDialog: ConsentDialog? = null

    private fun delegate() = FAdsTCFxCMPConsentWrapper.getFAdsTCFConsentDelegate()

    /**
     * Reads the consent info anew on each call, so the status and user id are those at report
     * time; isConsentMandatory is true exactly when an error is passed in.
     */
    private fun consentData(activity: Activity, error: FormError? = null): FAdsTCFConsentData {
        val info = XCmpSDK.consentInfo(activity)
        return FAdsTCFConsentData(
            consentStatus = FAdsTCFxCMPConsentStateParser.convertConsentInformationToConsentStatus(activity, info.consentStatus()),
            tcfCmpSdkName = "TCF_XCMP",
            isConsentMandatory = error != null,
            errorCode = error?.errorCode?.toString(),
            errorMessage = error?.message,
            cmpUserId = info.cmpUserId()
        )
    }

    override fun requestTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        val activity = fAdsTCFDataModel.activity ?: return logNullActivity()
        try {
            // The store is matched to the enum name; anything else is Google Play.
            XCmpSDK.setStore(Store.entries.firstOrNull { it.name.equals(fAdsTCFDataModel.store?.trim(), true) } ?: Store.GOOGLE)
            val params = ConsentRequestParameters.Builder()
                .setLogEnabled(fAdsTCFDataModel.isTestModeEnabled)
                .setAbTestInfo(fAdsTCFDataModel.xCmpAbTestName, fAdsTCFDataModel.xCmpAbTestGroup)
                .build()
            val info = XCmpSDK.consentInfo(activity)
            info.requestConsentInfo(activity, params, {
                // A form is loaded only when the user needs consent and the server has a form
                // available; if either is missing, the request ends as not applied.
                if (FAdsTCFxCMPConsentStateParser.isConsentRequiredForUser(info) && info.isConsentFormAvailable()) {
                    XCmpSDK.loadConsentForm(activity, { dialog ->
                        consentDialog = dialog
                        // Success is reported after the dialog is stored, so a show started from
                        // this callback finds it.
                        delegate()?.FAdsTCFConsentOnSuccess(consentData(activity))
                    }, { error -> delegate()?.FAdsTCFConsentOnFailure(consentData(activity, error)) })
                } else {
                    delegate()?.FAdsTCFConsentNotApplied(consentData(activity))
                }
            }, { error -> delegate()?.FAdsTCFConsentOnFailure(consentData(activity, error)) })
        } catch (e: Exception) {
            // Exceptions thrown inside the try are logged, and no outcome reaches the delegate for
            // them.
            FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk requestTCFConsentDialog error ${e.localizedMessage}")
        }
    }

    /**
     * Without a loaded form the consent is reported as not applied.
     */
    override fun fAdsShowTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        val activity = fAdsTCFDataModel.activity ?: return logNullActivity()
        // With no loaded form, not applied is reported; the elvis to Unit keeps the early return
        // typed when no delegate is set.
        val dialog = consentDialog ?: return delegate()?.FAdsTCFConsentNotApplied(consentData(activity)) ?: Unit
        delegate()?.FAdsTCFShowConsentScreen(consentData(activity))
        // The dismiss callback reports Dismissed whether or not an error came back; the error, if
        // any, fills the error fields.
        dialog.show(activity) { error ->
            if (FAdsTCFxCMPConsentStateParser.isFormProcessedCorrectly(error)) consentDialog = null
            delegate()?.FAdsTCFConsentOnDismissed(consentData(activity, error))
        }
    }

    override fun fAdsShowPreferenceCenter(fAdsTCFDataModel: FAdsTCFDataModel) {
        val activity = fAdsTCFDataModel.activity ?: return logNullActivity()
        XCmpSDK.showPreferenceCenter(activity, {
            delegate()?.FAdsTCFShowPreferenceCenter(consentData(activity))
        }, { error -> delegate()?.FAdsTCFConsentOnDismissed(consentData(activity, error)) })
    }

    override fun resetTCFConsent(fAdsTCFDataModel: FAdsTCFDataModel) {
        fAdsTCFDataModel.activity?.let { FAdsTCFResetxCMPState.resetTCFConsent(it) } ?: logNullActivity()
    }

    override fun googleConsentMode(fAdsTCFDataModel: FAdsTCFDataModel): FAdsTCFGoogleConsentMode {
        // Without an activity, the default mode is returned without a log, unlike the other entry
        // points, which log it.
        val activity = fAdsTCFDataModel.activity ?: return FAdsTCFGoogleConsentMode()
        return try {
            // The four consent types are passed positionally in this order, so it must match the
            // constructor's parameters.
            val type = XCmpSDK.consentInfo(activity).googleConsentMode().getConsentType()
            FAdsTCFGoogleConsentMode(
                type.adStorage.toValue(),
                type.adUserData.toValue(),
                type.adPersonalization.toValue(),
                type.analyticsStorage.toValue()
            )
        } catch (e: Exception) {
            FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk googleConsentMode error ${e.localizedMessage}")
            FAdsTCFGoogleConsentMode()
        }
    }

    private fun logNullActivity() = FadsProxyLogs.writeLogs("FAdsTCFxCMPsdk error, activity is null")
}
