/*
 * Gives the OneTrust consent flow its SDK parameters, built from the data model's country and
 * region codes, and its UI locale. It also stores the IAB vendor list for the banner text and
 * hands each consent outcome to the delegate held by the OneTrust wrapper. The proxy keeps no
 * state of its own, and each callback looks the delegate up at call time. A delegate set or
 * cleared later is therefore honoured, and with no delegate every callback does nothing.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.presentation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFDataModel
import com.almedex.fadscontroler.tcfconsentonetrust.api.FAdsTCFOneTrustConsentWrapper
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason

/**
 * The OneTrust flow's link to the SDK's parameters and to the wrapper's delegate, which hears each
 * outcome.
 */
internal class FAdsTCFOneTrustProxy {

    fun createLogs(fAdsTCFDataModel: FAdsTCFDataModel) =
        FadsProxyLogs.writeLogs("$FADS_TCF_ONE_TRUST_TAG requestTCFConsentDialog: %s", fAdsTCFDataModel.toString())

    /**
     * Returns the builder rather than built parameters, so the caller can add further settings
     * before building.
     */
    fun createOneTrustSDKParams(fAdsTCFDataModel: FAdsTCFDataModel): OTSdkParams.SdkParamsBuilder =
        OTSdkParams.SdkParamsBuilder.newInstance()
            .setOTCountryCode(fAdsTCFDataModel.oneTrustCountryCode)
            .setOTRegionCode(fAdsTCFDataModel.oneTrustRegionCode)

    /**
     * The game's language, or English when it gives none or forces English.
     */
    fun createOnTrustISOCodeLocale(fAdsTCFDataModel: FAdsTCFDataModel): String =
        fAdsTCFDataModel.oneTrustLanguage.takeIf { it.isNotBlank() && !fAdsTCFDataModel.oneTrustFAdsForceEnLocale }
            ?: FADS_TCF_DEFAULT_LOCALE

    /**
     * Keeps the IAB vendor list, whose size the banner text names.
     */
    fun setUPVendorListUI(oTPublishersHeadlessSDK: OTPublishersHeadlessSDK?) =
        FAdsTCFOneTrustStorage.setOneTrustJSONVendorListUI(oTPublishersHeadlessSDK?.getVendorListData("IAB"))

    /**
     * Opens the vendor list from the preference center once its first screen is shown.
     */
    fun findVendorListViewAndClick() = object : FragmentManager.FragmentLifecycleCallbacks() {
        // Once registered on a fragment manager, this fires for the first fragment view created
        // there.
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            // Unregistering first limits the click to a single time, so later fragment views, such
            // as the vendor list it opens, are left alone.
            fm.unregisterFragmentLifecycleCallbacks(this)
            // Nothing happens when that first view has no child tagged vendor_list.
            v.findViewWithTag<View>("vendor_list")?.performClick()
        }
    }

    /**
     * Read on every call, so each callback reaches whatever delegate the wrapper holds now, and a
     * null delegate turns the call into a no-op.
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

    fun invokeCallbackTCFShowConsentScreen(status: Int) {
        // Only the status is known here, so the data carries the OneTrust type with no error flag
        // and no error code or message.
        delegate()?.FAdsTCFShowConsentScreen(FAdsTCFConsentData(status, FADS_TCF_TYPE_ONETRUST, false, null, null))
    }

    fun invokeCallbackTCFConsentStatusOnShowPreferenceCenter(status: Int, reason: OTUIDisplayReason?) {
        // reason may be null, and toString on it then logs the text null.
        FadsProxyLogs.writeLogs("$FADS_TCF_ONE_TRUST_TAG onShowPreferenceCenter: %s", reason.toString())
        delegate()?.FAdsTCFShowPreferenceCenter(FAdsTCFConsentData(status, FADS_TCF_TYPE_ONETRUST, false, null, null))
    }
}
