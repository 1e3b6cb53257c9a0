/*
 * Wraps the OneTrust headless SDK behind the IFAdsTCFCmpSDK interface and reports each consent
 * outcome through FAdsTCFOneTrustProxy callbacks as FAdsTCFConsentData. The expected order is
 * requestTCFConsentDialog first, which creates and starts the SDK under a timeout.
 * fAdsShowTCFConsentDialog comes next and shows the banner fragment only after a successful start
 * has stored banner JSON in FAdsTCFOneTrustStorage. Banner clicks arrive either from the OneTrust
 * event listener or, through FAdsTCFOneTrustObservableManager, in onEvent, and most of them end in
 * dismissDialog and an on-dismissed callback carrying a fixed status number. The SDK instance and
 * the weak activity and dialog references are shared mutable state: reset, dismissal and timeout
 * all clear them, and later callbacks check for null before acting.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.lanbezo.fadscontroler.FadsProxyLogs
import com.lanbezo.fadscontroler.ProxyTasksManager
import com.almedex.fadscontroler.isNotBlankOrNotEmpty
import com.almedex.fadscontroler.isNotBlankOrNotEmptyOrNotNull
import com.almedex.fadscontroler.getSafeLengthString
import com.lanbezo.fadscontroler.tcfconsent.FAdsTCFTimeHandler
import com.lanbezo.fadscontroler.tcfconsent.IFAdsTCFCmpSDK
import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFGoogleConsentMode
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFDataModel
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustDelegate
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustObservableManager
import com.lanbezo.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.lanbezo.fadscontroler.tcfconsentonetrust.domain.FAdsTCFOneTrustConsentStatusUseCase
import com.lanbezo.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustBannerDialogFragment
import com.lanbezo.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustProxy
import com.onetrust.otpublishers.headless.Public.DataModel.OTSdkParams
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OneTrust CMP SDK Wrapper.
 * */
class FAdsTCFOneTrustCmpSDK : IFAdsTCFCmpSDK, FAdsTCFOneTrustDelegate {

    /**
     * Created anew by each requestTCFConsentDialog and set back to null by resetFAdsOneTrustState
     * and dismissDialog. Handlers that need it check for null first, so a call made after a
     * dismissal only logs or reports instead of acting.
     */
    private var oTPublishersHeadlessSDK: OTPublishersHeadlessSDK? = null;
    /**
     * Guards the start request: startTimerForTimeOutRequest arms it right before startSDK, and
     * both OTCallback handlers stop it.
     */
    private var fAdsTCFTimeHandler: FAdsTCFTimeHandler? = FAdsTCFTimeHandler()

    /**
     * Held weakly so this wrapper does not keep a dismissed dialog or a destroyed activity in
     * memory; a cleared reference reads as null.
     */
    private var dialogBannerSDK: WeakReference<DialogFragment?>? = null;
    private var activityWeakReference: WeakReference<FragmentActivity?>? = null

    /**
     * Set true in onSuccess, and false on reset and in onFailure.
     */
    private val isOneTrustCmpSDKStartOnSuccess: AtomicBoolean = AtomicBoolean()
    private val fAdsTCFOneTrustProxy: FAdsTCFOneTrustProxy = FAdsTCFOneTrustProxy()
    private val fAdsTCFOneTrustConsentStatusUseCase: FAdsTCFOneTrustConsentStatusUseCase = FAdsTCFOneTrustConsentStatusUseCase()
    /**
     * Marks that the preference center was opened on its own through fAdsShowPreferenceCenter, so
     * onHidePreferenceCenter knows to dismiss and report. It is cleared when that report is sent.
     */
    private val isOnlyPreferenceCenterInvoked: AtomicBoolean = AtomicBoolean()

    /**
     * Main initial call of the OneTrust CMP SDK.
     */
    override fun requestTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        // Any throwable during setup is only logged, so the caller receives no consent callback
        // for it.
        try {
            // State is reset before anything else, so a dialog from a previous request is
            // dismissed and a stale SDK can no longer pass the null check in onSuccess.
            fAdsTCFDataModel.activity?.let { activity ->
                resetFAdsOneTrustState()
                // A non-FragmentActivity is reported through the failure callback.
                val fragmentActivity = activity as? FragmentActivity ?: return handleInvalidFragmentActivity()
                // The activity is held weakly for later preference center calls and consent status
                // reads; the SDK is built from the same activity object.
                activityWeakReference = WeakReference(fragmentActivity)
                oTPublishersHeadlessSDK = OTPublishersHeadlessSDK(activity)

                // The model is logged before validation, so this runs even when startOneTrustSDK
                // then rejects the mandatory fields.
                fAdsTCFOneTrustProxy.createLogs(fAdsTCFDataModel)
                startOneTrustSDK(fAdsTCFDataModel, fragmentActivity)
            } ?: run {
                invokeErrorInCaseNullActivity()
            }
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(TAG + " + requestTCFConsentDialog error: %s", e.localizedMessage)
        }
    }

    /**
     * When either mandatory field fails validation, the SDK built by the caller is kept but never
     * started and no timer is armed. Only a log line is written, so no consent callback follows.
     */
    private fun startOneTrustSDK(fAdsTCFDataModel: FAdsTCFDataModel, activity: FragmentActivity) {
        val isValid: Boolean = checkIsMandatoryFieldsAreValid(fAdsTCFDataModel)
        if (isValid) {
            val otSdkParams: OTSdkParams =
                fAdsTCFOneTrustProxy.createOneTrustSDKParams(fAdsTCFDataModel).build()
            // The listener is attached before startSDK so banner and preference center events
            // reach createOTEventListener. The timer starts just before the start call, so a reply
            // that never arrives ends in invokeProtectionInCaseTimeOut.
            oTPublishersHeadlessSDK?.let { otPublishersHeadlessSDK ->
                otPublishersHeadlessSDK.addEventListener(activity, createOTEventListener())
                startTimerForTimeOutRequest()
                // Startup takes the CDN location, the domain and a locale code built by the proxy;
                // its result arrives later in createOTCallback.
                otPublishersHeadlessSDK.startSDK(
                    fAdsTCFDataModel.oneTrustCdnLocation,
                    fAdsTCFDataModel.oneTrustDomain,
                    fAdsTCFOneTrustProxy.createOnTrustISOCodeLocale(fAdsTCFDataModel),
                    otSdkParams,
                    createOTCallback()
                )
            }

            FadsProxyLogs.writeLogs(TAG + " + requestTCFConsentDialog: %s", fAdsTCFDataModel.toString())
        } else {
            FadsProxyLogs.writeLogs(
                TAG + " + requestTCFConsentDialog error in FAdsTCFDataModel: %s",
                fAdsTCFDataModel.toString()
            )
        }
    }

    /**
     * fAdsShowTCFConsentDialog - this method will show the banner
     */
    override fun fAdsShowTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        // Shows the banner only when an activity is present. Anything thrown while deciding or
        // showing is logged through handleGenericException and reaches no callback.
        try {
            fAdsTCFDataModel.activity?.let {
                createBannerDataFromResponse(fAdsTCFDataModel)
            } ?: run {
                invokeErrorInCaseNullActivity()
            }
        } catch (e: Throwable) {
            handleGenericException(e)
        }
    }

    /**
     * fAdsShowPreferenceCenter - this method will show the preference center
     */
    override fun fAdsShowPreferenceCenter(fAdsTCFDataModel: FAdsTCFDataModel) {
        // Opens the OneTrust preference center directly, without the banner fragment. Setting
        // isOnlyPreferenceCenterInvoked lets onHidePreferenceCenter later dismiss and send an
        // on-dismissed callback.
        try {
            fAdsTCFDataModel.activity?.let {
                // The activity must be an AppCompatActivity. Any other type throws, and the catch
                // below only logs it. The flag is not set when the SDK is null.
                oTPublishersHeadlessSDK?.let { sdk ->
                    isOnlyPreferenceCenterInvoked.set(true)
                    sdk.showPreferenceCenterUI(fAdsTCFDataModel.activity as AppCompatActivity)
                }
            } ?: run {
                invokeErrorInCaseNullActivity()
            }
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(TAG + " + fAdsShowPreferenceCenter error: %s", e.localizedMessage)
        }
    }

    /**
     * Clears OneTrust's stored data inside a ProxyTasksManager task, creating an SDK instance when
     * none exists yet. Without an activity nothing happens and nothing is logged.
     */
    override fun resetTCFConsent(fAdsTCFDataModel: FAdsTCFDataModel) {
        fAdsTCFDataModel.activity?.let { activity ->
            ProxyTasksManager.getInstance(activity).execute {
                if (oTPublishersHeadlessSDK == null) {
                    oTPublishersHeadlessSDK = OTPublishersHeadlessSDK(activity)
                }
                oTPublishersHeadlessSDK?.let {
                    it.clearOTSDKData()
                }
                FadsProxyLogs.writeLogs(TAG + " + clearOTSDKData is ok.")
            }
        }
    }

    /**
     * Returns the default Google consent mode.
     */
    override fun googleConsentMode(fAdsTCFDataModel: FAdsTCFDataModel): FAdsTCFGoogleConsentMode {
        return FAdsTCFGoogleConsentMode()
    }

    /**
     * Implemented with FAdsTCFOneTrustObservableManager Observable design pattern.
     */
    override fun onEvent(state: FAdsTCFOneTrustClickedStates) {
        // Every branch needs a live SDK. After dismissDialog has cleared it, any state only writes
        // the null log below.
        oTPublishersHeadlessSDK?.let {
            when (state) {
                FAdsTCFOneTrustClickedStates.MANAGE_VENDORS -> {
                    // MANAGE_VENDORS registers the proxy's lifecycle callbacks on the activity's
                    // fragment manager and then opens the preference center. The callbacks are
                    // registered non-recursively, so only fragments added directly to that manager
                    // are observed.
                    activityWeakReference?.get()?.let { fragmentActivity ->
                        val fMgr: FragmentManager = fragmentActivity.supportFragmentManager
                        fMgr.registerFragmentLifecycleCallbacks(
                            fAdsTCFOneTrustProxy.findVendorListViewAndClick(), false
                        )
                        it.showPreferenceCenterUI(fragmentActivity)
                    } ?: invokeErrorInCaseNullActivity()
                }
                // MANAGE_SETTINGS opens the preference center without registering the lifecycle
                // callbacks.
                FAdsTCFOneTrustClickedStates.MANAGE_SETTINGS -> {
                    activityWeakReference?.get()?.let { fragmentActivity ->
                        it.showPreferenceCenterUI(fragmentActivity)
                    } ?: invokeErrorInCaseNullActivity()
                }
                // Consent is saved first because invokeOnBannerClickedAcceptAll calls
                // dismissDialog, which sets the SDK to null.
                FAdsTCFOneTrustClickedStates.ACCEPT_ALL -> {
                    it.saveConsent("Banner - Allow All")
                    invokeOnBannerClickedAcceptAll()
                }
                else -> FadsProxyLogs.writeLogs(TAG + "onEvent is empty.")
            }
        } ?: run {
            FadsProxyLogs.writeLogs(TAG + "onEvent error, oTPublishersHeadlessSDK is null")
        }
    }

    /**
     * There are three outcomes: the banner is shown; failure 1051 is reported when no banner JSON
     * is stored; or a not-applied result is sent when OneTrust says no banner is needed or the SDK
     * is null. onSuccess writes the JSON and dismissDialog wipes it, so a show call before a
     * successful start, or after a dismissal, takes the failure or not-applied path.
     */
    private fun createBannerDataFromResponse(fAdsTCFDataModel: FAdsTCFDataModel) {
        oTPublishersHeadlessSDK?.let { otPublishersHeadlessSDK ->
            val shouldShowBanner: Boolean = otPublishersHeadlessSDK.shouldShowBanner()
            if (shouldShowBanner) {
                val isNotEmptyOrBlank: Boolean =
                    FAdsTCFOneTrustStorage.getOneTrustJSONDBannerData().isNotBlankOrNotEmptyOrNotNull()
                if (isNotEmptyOrBlank) {
                    showDialog(fAdsTCFDataModel)
                } else {
                    handleOneTrustJsonDataEmptyError()
                }
            } else {
                handleShouldShowBannerError()
            }
        } ?: handleShouldShowBannerError()
    }

    /**
     * A finishing activity and a non-FragmentActivity are both reported as failures before any
     * fragment transaction is attempted.
     */
    private fun showDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        fAdsTCFDataModel.activity?.let { activity ->
            if (activity.isFinishing) {
                handleInvalidActivity()
                return
            }
            if (activity is FragmentActivity) {
                val fragMgr: FragmentManager = activity.supportFragmentManager
                // The lookup uses the same tag as showNewBannerFragmentDialog, so a second show
                // call while the banner is attached only logs instead of adding another dialog.
                val existingFragment: Fragment? =
                    fragMgr.findFragmentByTag("fads_one_trust_banner_fragment")

                if (existingFragment != null) {
                    handleExistingFragmentError()
                } else {
                    showNewBannerFragmentDialog(fragMgr)
                }
            } else {
                handleInvalidFragmentActivity()
            }
        } ?: handleInvalidActivity()
    }

    /**
     * The banner is made non-cancelable, so back press and outside touch do not close it and it
     * closes through dismissDialog. Once show is called, the show-consent-screen callback receives
     * the current consent status.
     */
    private fun showNewBannerFragmentDialog(fragMgr: FragmentManager) {
        val dialogFragment: DialogFragment =
            FAdsTCFOneTrustBannerDialogFragment.newInstance()
        dialogFragment.isCancelable = false
        // A new fragment is created on each call and kept weakly, so dismissDialog can close it
        // later.
        dialogBannerSDK = WeakReference(dialogFragment)
        dialogFragment.show(fragMgr, "fads_one_trust_banner_fragment")

        fAdsTCFOneTrustProxy.invokeCallbackTCFShowConsentScreen(
            fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                activityWeakReference?.get(), oTPublishersHeadlessSDK
            )
        )
    }

    /**
     * Sends failure code 1050; showDialog also routes a finishing activity here.
     */
    private fun handleInvalidActivity() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
            createFailureConsentData("1050", "Activity is null.")
        )
    }

    /**
     * Sends failure code 1052; both requestTCFConsentDialog and showDialog reach it.
     */
    private fun handleInvalidFragmentActivity() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
            createFailureConsentData("1052", "Activity is not FragmentActivity")
        )
    }

    /**
     * Only logged; no consent callback is sent for a duplicate show.
     */
    private fun handleExistingFragmentError() =
        FadsProxyLogs.writeLogs("$TAG + error, dialog already showing.")


    /**
     * Builds a failure payload that still carries the current consent status and marks consent as
     * mandatory.
     */
    private fun createFailureConsentData(code: String, message: String): FAdsTCFConsentData {
        return FAdsTCFConsentData(
            consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                activityWeakReference?.get(), oTPublishersHeadlessSDK
            ),
            tcfCmpSdkName = TCF_ONETRUST,
            isConsentMandatory = true,
            errorCode = code,
            errorMessage = message
        )
    }


    /**
     * Reported as not applied rather than as a failure, with consent marked not mandatory and no
     * error fields. It is also used when the SDK is null.
     */
    private fun handleShouldShowBannerError() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusNotApplied(
            FAdsTCFConsentData(
                consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                    activityWeakReference?.get(), oTPublishersHeadlessSDK
                ),
                tcfCmpSdkName = TCF_ONETRUST,
                isConsentMandatory = false,
                errorCode = null,
                errorMessage = null
            )
        )

        FadsProxyLogs.writeLogs("$TAG + fAdsShowTCFConsentDialog error in shouldShowBanner")
    }


    /**
     * Code 1051 is sent when the SDK asks for a banner but no banner JSON was stored by onSuccess.
     */
    private fun handleOneTrustJsonDataEmptyError() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
            FAdsTCFConsentData(
                consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                    activityWeakReference?.get(), oTPublishersHeadlessSDK
                ),
                tcfCmpSdkName = TCF_ONETRUST,
                isConsentMandatory = true,
                errorCode = "1051",
                errorMessage = "ResponseData from tcf is null."
            )
        )
    }

    private fun handleGenericException(e: Throwable) {
        FadsProxyLogs.writeLogs("$TAG + fAdsShowTCFConsentDialog error: %s", e.localizedMessage)
    }


    /**
     * Both the CDN location and the domain must pass isNotBlankOrNotEmpty; a single failing field
     * blocks startup.
     */
    private fun checkIsMandatoryFieldsAreValid(model: FAdsTCFDataModel): Boolean {
        val isOneTrustCdnLocationEmptyOrNull: Boolean =
            model.oneTrustCdnLocation.isNotBlankOrNotEmpty()
        val isOneTrustDomainNotEmptyOrNotBlank: Boolean =
            model.oneTrustDomain.isNotBlankOrNotEmpty()
        return isOneTrustCdnLocationEmptyOrNull && isOneTrustDomainNotEmptyOrNotBlank
    }

    /**
     * dismissDialog already nulls the SDK, activity and dialog. The explicit null keeps the SDK
     * cleared even when dismissDialog throws and its catch skips that clearing.
     */
    private fun resetFAdsOneTrustState() {
        dismissDialog()
        oTPublishersHeadlessSDK = null
        isOneTrustCmpSDKStartOnSuccess.set(false)
    }

    private fun invokeErrorInCaseNullActivity() =
        FadsProxyLogs.writeLogs("$TAG error, invokeErrorInCaseNullActivity")

    /**
     * Both handlers stop the timeout timer before sending their result to the proxy.
     */
    private fun createOTCallback(): OTCallback {
        return object : OTCallback {
            override fun onSuccess(otResponse: OTResponse) {
                // The SDK is null when a reset or a timeout ran after startSDK. A late success is
                // then dropped instead of storing banner data for a discarded session.
                if (oTPublishersHeadlessSDK == null) {
                    FadsProxyLogs.writeLogs(TAG + "startSDK onSuccess after reset, ignored.")
                    return
                }
                // Banner JSON must be stored before fAdsShowTCFConsentDialog is called, because
                // that method treats an empty value as failure 1051.
                FAdsTCFOneTrustStorage.setOneTrustJSONDBannerData(
                    otResponse.responseData
                )
                fAdsTCFOneTrustProxy.setUPVendorListUI(oTPublishersHeadlessSDK)
                isOneTrustCmpSDKStartOnSuccess.set(true)

                stopTimerRequestTimeout()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnSuccess(
                    FAdsTCFConsentData(
                        consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                            activityWeakReference?.get(), oTPublishersHeadlessSDK
                        ),
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )

                FadsProxyLogs.writeLogs(
                    TAG + "startSDK onSuccess: %s", otResponse.responseData ?: ""
                )
            }

            /**
             * A failed start clears the success flag and reports a mandatory failure with
             * OneTrust's response code and message. The callback gets the message through
             * getSafeLengthString, while the log keeps it unchanged.
             */
            override fun onFailure(otResponse: OTResponse) {
                isOneTrustCmpSDKStartOnSuccess.set(false)
                stopTimerRequestTimeout()
                val errorCode: String = otResponse.responseCode.toString()
                val errorMessage: String = otResponse.responseMessage.toString()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
                    FAdsTCFConsentData(
                        consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                            activityWeakReference?.get(), oTPublishersHeadlessSDK
                        ),
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = true,
                        errorCode = errorCode,
                        errorMessage = errorMessage.getSafeLengthString()
                    )
                )
                FadsProxyLogs.writeLogs(
                    TAG + "startSDK onFailure: %s, %s", errorCode, errorMessage
                )
            }
        }
    }

    //Trigger automatic when click button in OneTrust Banner.
    private fun createOTEventListener(): OTEventListener {
        // Each decision handler dismisses the banner and then reports a fixed status number:
        // banner accept all 6, banner reject all 7, preference center reject all 8, accept all 9,
        // confirm choices 10, vendor confirm 11. onShowPreferenceCenter forwards the live status
        // and display reason, and the remaining events only log.
        return object : OTEventListener {
            override fun onHidePreferenceCenter() {
                FadsProxyLogs.writeLogs(TAG + "onHidePreferenceCenter")
                // Acts only when the preference center was opened through
                // fAdsShowPreferenceCenter; otherwise a hide leaves state untouched. The flag is
                // cleared first, so a repeated hide event does not report twice.
                if (isOnlyPreferenceCenterInvoked.get()) {
                    isOnlyPreferenceCenterInvoked.set(false)
                    // Read before dismissDialog clears the activity and the SDK.
                    val currentConsentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                        activityWeakReference?.get(), oTPublishersHeadlessSDK
                    )
                    dismissDialog()
                    fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                        FAdsTCFConsentData(
                            consentStatus = currentConsentStatus,
                            tcfCmpSdkName = TCF_ONETRUST,
                            isConsentMandatory = false,
                            errorCode = null,
                            errorMessage = null
                        )
                    )
                }
            }

            override fun onPreferenceCenterPurposeConsentChanged(purposeId: String?, status: Int) {
                FadsProxyLogs.writeLogs(TAG + "onPreferenceCenterPurposeConsentChanged")
            }

            override fun onPreferenceCenterPurposeLegitimateInterestChanged(
                purposeId: String?, status: Int
            ) {
                FadsProxyLogs.writeLogs(TAG + "onPreferenceCenterPurposeLegitimateInterestChanged")
            }

            /**
             * Dismissal runs before the report, so the banner is closed and the SDK reference is
             * cleared by the time the caller receives status 9.
             */
            override fun onPreferenceCenterAcceptAll() {
                FadsProxyLogs.writeLogs(TAG + "onPreferenceCenterAcceptAll")
                dismissDialog()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 9,
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onPreferenceCenterRejectAll() {
                FadsProxyLogs.writeLogs(TAG + "onPreferenceCenterRejectAll")
                dismissDialog()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 8,
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onPreferenceCenterConfirmChoices() {
                FadsProxyLogs.writeLogs(TAG + "onPreferenceCenterConfirmChoices")
                dismissDialog()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 10,
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onShowBanner(reason: OTUIDisplayReason) {
                FadsProxyLogs.writeLogs(TAG + "onShowBanner")
            }

            override fun onHideBanner() {
                FadsProxyLogs.writeLogs(TAG + "onHideBanner")
            }

            /**
             * Shares invokeOnBannerClickedAcceptAll with the ACCEPT_ALL branch of onEvent.
             */
            override fun onBannerClickedAcceptAll() {
                invokeOnBannerClickedAcceptAll()
            }

            override fun onBannerClickedRejectAll() {
                FadsProxyLogs.writeLogs(TAG + "onBannerClickedRejectAll")
                dismissDialog()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 7,
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            /**
             * Reads the status through the weak activity and the current SDK, either of which may
             * already be null after a dismissal.
             */
            override fun onShowPreferenceCenter(reason: OTUIDisplayReason) {
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnShowPreferenceCenter(
                    consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                        activityWeakReference?.get(), oTPublishersHeadlessSDK
                    ), displayReason = reason
                )
            }

            override fun onShowVendorList() {
                FadsProxyLogs.writeLogs(TAG + "onShowVendorList")
            }

            override fun onHideVendorList() {
                FadsProxyLogs.writeLogs(TAG + "onHideVendorList")
            }

            override fun onVendorConfirmChoices() {
                FadsProxyLogs.writeLogs(TAG + "onVendorConfirmChoices")
                dismissDialog()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 11,
                        tcfCmpSdkName = TCF_ONETRUST,
                        isConsentMandatory = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun allSDKViewsDismissed(interactionType: String?) {
                FadsProxyLogs.writeLogs(TAG + "allSDKViewsDismissed")
            }

            override fun onVendorListVendorConsentChanged(vendorId: String?, status: Int) {
                FadsProxyLogs.writeLogs(TAG + "onVendorListVendorConsentChanged")
            }

            override fun onVendorListVendorLegitimateInterestChanged(
                vendorId: String?,
                status: Int
            ) {
                FadsProxyLogs.writeLogs(TAG + "onVendorListVendorLegitimateInterestChanged")
            }
        }
    }

    /**
     * Storage is cleared only when the dialog is still reachable through the weak reference. The
     * dialog, activity and SDK references are cleared on each run that does not throw, so a later
     * request must create a new SDK.
     */
    private fun dismissDialog() {
        try {
            dialogBannerSDK?.let {
                it.get()?.let { dialog ->
                    dialog.dismiss()
                    FAdsTCFOneTrustStorage.clearAllFields()
                }
            }
            dialogBannerSDK = null
            activityWeakReference = null
            oTPublishersHeadlessSDK = null
        } catch (e: Throwable) {
            FadsProxyLogs.writeLogs(TAG + "dismissDialog error: %s", e.localizedMessage)
        }
    }

    /**
     * The block passed to startRequest calls invokeProtectionInCaseTimeOut;
     * stopTimerRequestTimeout is called from both OTCallback handlers.
     */
    private fun startTimerForTimeOutRequest() {
        fAdsTCFTimeHandler?.startRequest {
            invokeProtectionInCaseTimeOut()
        }
    }

    private fun stopTimerRequestTimeout() {
        fAdsTCFTimeHandler?.stopRequest()
        FadsProxyLogs.writeLogs(TAG + " stop timeout protection in case loadConsentForm.")
    }

    /**
     * Resets first, which nulls the SDK so a late onSuccess is ignored. It then reports a timeout
     * with status 4, code 5555 and consent marked mandatory.
     */
    private fun invokeProtectionInCaseTimeOut() {
        resetFAdsOneTrustState()
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnTimeOut(
            FAdsTCFConsentData(
                consentStatus = 4,
                tcfCmpSdkName = TCF_ONETRUST,
                isConsentMandatory = true,
                errorCode = "5555",
                errorMessage = "timeout"
            )
        )
    }

    /**
     * Registers this instance with FAdsTCFOneTrustObservableManager at construction, so clicked
     * states published there arrive in onEvent.
     */
    init {
        FAdsTCFOneTrustObservableManager.subscribeOn(this)
    }

    /**
     * Dismisses before reporting status 6. The ACCEPT_ALL branch of onEvent saves consent before
     * calling here, because the SDK is null afterwards.
     */
    private fun invokeOnBannerClickedAcceptAll() {
        FadsProxyLogs.writeLogs(TAG + "onBannerClickedAcceptAll")
        dismissDialog()
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
            FAdsTCFConsentData(
                consentStatus = 6,
                tcfCmpSdkName = TCF_ONETRUST,
                isConsentMandatory = false,
                errorCode = null,
                errorMessage = null
            )
        )
    }

}

/**
 * Prefix for every log line written by this class.
 */
private const val TAG = "FAdsTCFCmpOneTrustSDK: "
/**
 * Placed as tcfCmpSdkName in every FAdsTCFConsentData built here.
 */
private const val TCF_ONETRUST = "TCF_ONETRUST"
