/*
 * Implements IFAdsTCFCmpSDK by showing consent in FAdsTCFActivity, which it starts from the
 * model's activity. If the start throws, failure is reported to the consent delegate. Requests go
 * to FAdsTCFCmpSDK with the test-mode flag. The preference center reuses the consent dialog. A
 * reset runs on a background thread and, once it finishes, sets the manager's close-dialog value.
 */
package com.almedex.fadscontroler.tcfconsent

import android.content.Context
import android.content.Intent

import com.almedex.fadscontroler.ProxyTasksManager
import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentWrapper
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFDataModel
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFObjectActivity

class FAdsTCFCmpSDKController : IFAdsTCFCmpSDK {

    override fun fAdsShowTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        try {
            val intent = Intent(fAdsTCFDataModel.activity, FAdsTCFActivity::class.java)
            // With a null activity the start is skipped, and no failure is reported for that
            // reason.
            fAdsTCFDataModel.activity?.startActivity(intent)
        } catch (e: Exception) {
            // Any exception raised here becomes a failure callback, with status unknown.
            invokeCallbackTCFConsentStatusOnFailure(fAdsTCFDataModel.activity)
        }
    }

    override fun requestTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        FAdsTCFCmpSDK.requestTCFConsentDialog(FAdsTCFObjectActivity(fAdsTCFDataModel.activity), fAdsTCFDataModel.isTestModeEnabled)
    }

    /**
     * UMP has no separate preference center: its consent form is shown again.
     */
    override fun fAdsShowPreferenceCenter(fAdsTCFDataModel: FAdsTCFDataModel) = fAdsShowTCFConsentDialog(fAdsTCFDataModel)

    override fun resetTCFConsent(fAdsTCFDataModel: FAdsTCFDataModel) {
        fAdsTCFDataModel.activity?.let { context ->
            ProxyTasksManager.getInstance(context).executeOnBackgroundThread {
                // The lambda is run after the reset and signals the consent dialog to close for
                // this activity.
                FAdsTCFResetCmpState.resetTCFConsent(context) {
                    FAdsTCFObservableManager.fAdsCloseTCFConsentDialog = FAdsTCFObjectActivity(fAdsTCFDataModel.activity)
                }
            }
        }
    }

    private fun invokeCallbackTCFConsentStatusOnFailure(context: Context?) {
        // Does nothing if no delegate is registered. The failure data carries both flags as false,
        // the parsed unknown status, true, and "1000" as both codes.
        FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate()?.FAdsTCFConsentOnFailure(
            FAdsTCFConsentData(
            FADS_TCF_STATE_AGE_GATE_COLORING_PRODUCT,
            FADS_TCF_STATE_AGE_GATE_COLORING_PRODUCT,
            FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(context, KEY_TCF_STATUS_UNKNOWN),
            true,
            "1000",
            "1000"
          )
       )

    }
}
