/*
 * The consent flow through the xCMP SDK: the request loads the form when the server asks for one,
 * the show presents it, and each outcome reaches the wrapper's delegate with the consent status,
 * the xCMP user id and, on an error, the SDK's error code.
 */
package com.lanbezo.tcf

import android.app.Activity
import com.dalmelio.xcmp.XCmpSDK
import com.dalmelio.xcmp.data.ConsentRequestParameters
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.data.state.remote.Store
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog

/**
 * requestTCFConsentDialog has to run before showTCFConsentDialog, since only a successful form
 * load stores the dialog the show presents; every outcome goes to the delegate that
 * TCFxCMPConsentWrapper holds at that moment.
 */
class TCFxCMPSDK : ITCFCmpSDK {
    /**
     * Cleared only when the shown form is processed correctly, so after a failed or interrupted
     * show the same form can be shown again.
     */
    private var consentDialog: ConsentDialog? = null

    private fun delegate(): TCFConsentDelegate? = TCFxCMPConsentWrapper.getFAdsTCFConsentDelegate()

    /**
     * Builds the report from the SDK's consent info read at this moment; isError is true exactly
     * when an error is passed.
     */
    private fun consentData(activity: Activity, error: FormError? = null): TCFConsentData {
        val info = XCmpSDK.consentInfo(activity)
        return TCFConsentData(
            consentStatus = TCFxCMPConsentStateParser.convertConsentInformationToConsentStatus(activity, info.consentStatus()),
            tcfType = "TCF_XCMP",
            isError = error != null,
            errorCode = error?.errorCode?.toString(),
            errorMessage = error?.message,
            cmpUserId = info.cmpUserId()
        )
    }

    override fun requestTCFConsentDialog(tcfDataModel: TCFDataModel) {
        // A null activity is only logged; the delegate hears nothing.
        val activity = tcfDataModel.activity ?: return logNullActivity()
        try {
            // The store is matched to the enum name; anything else is Google Play.
            XCmpSDK.setStore(Store.entries.firstOrNull { it.name.equals(tcfDataModel.store?.trim(), true) } ?: Store.GOOGLE)
            val params = ConsentRequestParameters.Builder()
                .setLogEnabled(tcfDataModel.isTestModeEnabled)
                .setAbTestInfo(tcfDataModel.xCmpAbTestName, tcfDataModel.xCmpAbTestGroup)
                .build()
            val info = XCmpSDK.consentInfo(activity)
            info.requestConsentInfo(activity, params, {
                // Consent required and a form available lead to loading the form; if either is
                // missing, the request ends as not applied.
                if (TCFxCMPConsentStateParser.isConsentRequiredForUser(info) && info.isConsentFormAvailable()) {
                    XCmpSDK.loadConsentForm(activity, { dialog ->
                        consentDialog = dialog
                        // Reported after the dialog is stored, so a show triggered by this success
                        // will find it.
                        delegate()?.TCFConsentOnSuccess(consentData(activity))
                    }, { error -> delegate()?.TCFConsentOnFailure(consentData(activity, error)) })
                } else {
                    delegate()?.TCFConsentNotApplied(consentData(activity))
                }
            }, { error -> delegate()?.TCFConsentOnFailure(consentData(activity, error)) })
        } catch (e: Exception) {
            // Catches what is thrown while setting up the request; the delegate is not told.
            TCFLogs.log { "requestTCFConsentDialog error ${e.localizedMessage}" }
        }
    }

    /**
     * Without a loaded form the consent is reported as not applied.
     */
    override fun showTCFConsentDialog(tcfDataModel: TCFDataModel) {
        val activity = tcfDataModel.activity ?: return logNullActivity()
        // No stored form means not applied; the elvis to Unit lets the early return compile when
        // the delegate is null.
        val dialog = consentDialog ?: return delegate()?.TCFConsentNotApplied(consentData(activity)) ?: Unit
        delegate()?.TCFShowConsentScreen(consentData(activity))
        // Dismissed is reported for every ending of the form, with the error fields filled when an
        // error came back.
        dialog.show(activity) { error ->
            if (TCFxCMPConsentStateParser.isFormProcessedCorrectly(error)) consentDialog = null
            delegate()?.TCFConsentOnDismissed(consentData(activity, error))
        }
    }

    override fun showPreferenceCenter(tcfDataModel: TCFDataModel) {
        val activity = tcfDataModel.activity ?: return logNullActivity()
        // The first callback means the preference center is shown; the error callback reports
        // Dismissed with the error.
        XCmpSDK.showPreferenceCenter(activity, {
            delegate()?.TCFShowPreferenceCenter(consentData(activity))
        }, { error -> delegate()?.TCFConsentOnDismissed(consentData(activity, error)) })
    }

    override fun resetTCFConsent(tcfDataModel: TCFDataModel) {
        tcfDataModel.activity?.let { TCFResetxCMPState.resetTCFConsent(it) } ?: logNullActivity()
    }

    override fun googleConsentMode(tcfDataModel: TCFDataModel): TCFGoogleConsentMode? {
        // Returns null, not an empty mode, when there is no activity or the read fails, and here
        // without a log.
        val activity = tcfDataModel.activity ?: return null
        return try {
            val type = XCmpSDK.consentInfo(activity).googleConsentMode().getConsentType()
            TCFGoogleConsentMode(
                type.adStorage.toValue(),
                type.adUserData.toValue(),
                type.adPersonalization.toValue(),
                type.analyticsStorage.toValue()
            )
        } catch (e: Exception) {
            TCFLogs.log { "googleConsentMode error ${e.localizedMessage}" }
            null
        }
    }

    private fun logNullActivity() = TCFLogs.log { "TCFxCMPSDK error, activity is null" }
}
