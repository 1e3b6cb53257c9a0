/*
 * Runs a OneTrust headless consent flow for the ad proxy. requestTCFConsentDialog builds an
 * OTPublishersHeadlessSDK for the activity, starts it behind a timeout guard, and reports success,
 * failure or timeout through FAdsTCFOneTrustProxy. After a successful start the response JSON is
 * kept in FAdsTCFOneTrustStorage. fAdsShowTCFConsentDialog shows the custom banner fragment only
 * when the SDK wants a banner and that JSON is present. Banner clicks return through onEvent and
 * SDK UI events through the OTEventListener, where each final choice closes the session and
 * reports a fixed status. The SDK, activity and banner references are shared state that
 * dismissDialog drops after an outcome, so a new request is needed before the next show.
 */
package com.almedex.fadscontroler.tcfconsentonetrust

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.getSafeLengthString
import com.almedex.fadscontroler.isNotBlankOrNotEmpty
import com.almedex.fadscontroler.isNotBlankOrNotEmptyOrNotNull
import com.almedex.fadscontroler.ProxyTasksManager
import com.almedex.fadscontroler.tcfconsent.FAdsTCFTimeHandler
import com.almedex.fadscontroler.tcfconsent.IFAdsTCFCmpSDK
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFDataModel
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustDelegate
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustObservableManager
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustStorage
import com.almedex.fadscontroler.tcfconsentonetrust.domain.FAdsTCFOneTrustConsentStatusUseCase
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustBannerDialogFragment
import com.almedex.fadscontroler.tcfconsentonetrust.presentation.FAdsTCFOneTrustProxy
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTEventListener
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason
import com.onetrust.otpublishers.headless.Public.Response.OTResponse

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves both as the TCF CMP the proxy calls and as the delegate that receives banner click
 * states, and it holds one SDK session at a time.
 */
class FAdsTCFOneTrustCmpSDK : IFAdsTCFCmpSDK, FAdsTCFOneTrustDelegate {

    /**
     * Held weakly so this object does not keep a finished activity alive. dismissDialog sets it to
     * null, after which getConsentStatus receives a null activity.
     */
    private var activityWeakReference: WeakReference<FragmentActivity>? = null
    /**
     * Weak handle to the banner shown by showNewBannerFragmentDialog, which dismissDialog reads to
     * close it.
     */
    private var dialogBannerSDK: WeakReference<DialogFragment>? = null
    /**
     * The current SDK session. It is null before a request, after a reset and after an outcome
     * passes through dismissDialog, and the start callback checks it for that reason.
     */
    private var oTPublishersHeadlessSDK: OTPublishersHeadlessSDK? = null
    /**
     * Timer whose expiry runs invokeProtectionInCaseTimeOut when startSDK has not answered.
     */
    private var fAdsTCFTimeHandler: FAdsTCFTimeHandler? = FAdsTCFTimeHandler()
    /**
     * Set true by onSuccess, and set false by onFailure and by resetFAdsOneTrustState.
     */
    private val isOneTrustCmpSDKStartOnSuccess = AtomicBoolean(false)
    private val fAdsTCFOneTrustProxy = FAdsTCFOneTrustProxy()
    private val fAdsTCFOneTrustConsentStatusUseCase = FAdsTCFOneTrustConsentStatusUseCase()
    /**
     * True only between a standalone fAdsShowPreferenceCenter call and the next
     * onHidePreferenceCenter.
     */
    private val isOnlyPreferenceCenterInvoked = AtomicBoolean(false)

    init {
        // Registers this object so that FAdsTCFOneTrustClickedStates published through
        // FAdsTCFOneTrustObservableManager arrive in onEvent.
        FAdsTCFOneTrustObservableManager.subscribeOn(this)
    }

    /**
     * Starts a fresh SDK session. A null activity only writes a log, and any thrown error is only
     * logged, so neither case reaches the consent callbacks.
     */
    override fun requestTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        try {
            fAdsTCFDataModel.activity?.let { activity ->
                resetFAdsOneTrustState()
                // A non-FragmentActivity is reported through the failure callback.
                val fragmentActivity = activity as? FragmentActivity ?: return handleInvalidFragmentActivity()
                // Stored after the type check so later callbacks and banner actions use this same
                // FragmentActivity.
                activityWeakReference = WeakReference(fragmentActivity)
                // resetFAdsOneTrustState has just dropped the previous session, so each request
                // builds a new SDK instance for this activity.
                oTPublishersHeadlessSDK = OTPublishersHeadlessSDK(activity)
                fAdsTCFOneTrustProxy.createLogs(fAdsTCFDataModel)
                startOneTrustSDK(fAdsTCFDataModel, fragmentActivity)

            } ?: invokeErrorInCaseNullActivity()

        } catch (ex: Throwable) {
            FadsProxyLogs.writeLogs(
                "FAdsTCFCmpOneTrustSDK:  + requestTCFConsentDialog" +
                        " error: %s", ex.localizedMessage
            )
        }
    }

    /**
     * Validates the CDN location and domain, then wires up the listener, the timer and the start
     * call. If either field fails, no SDK call is made and no timer starts, and the only result is
     * a log line.
     */
    private fun startOneTrustSDK(fAdsTCFDataModel: FAdsTCFDataModel, activity: FragmentActivity) {
        if (checkIsMandatoryFieldsAreValid(fAdsTCFDataModel)) {

            val params = fAdsTCFOneTrustProxy
                    .createOneTrustSDKParams(fAdsTCFDataModel)
                    .build()
            // The listener is added before startSDK so no UI event of this session is missed, and
            // the timer starts right before the call it guards.
            oTPublishersHeadlessSDK?.apply {
                addEventListener(activity, createOTEventListener())
                startTimerForTimeOutRequest()
                startSDK(
                        fAdsTCFDataModel.oneTrustCdnLocation,
                        fAdsTCFDataModel.oneTrustDomain,
                        fAdsTCFOneTrustProxy.createOnTrustISOCodeLocale(fAdsTCFDataModel),
                        params,
                        createOTCallback()
                )
            }
            // Written as soon as startSDK returns; the outcome arrives later in the OTCallback.
            FadsProxyLogs.writeLogs(
                    "FAdsTCFCmpOneTrustSDK:  + requestTCFConsentDialog: %s",
                    fAdsTCFDataModel.toString()
            )
        } else FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  + requestTCFConsentDialog" +
                " error in FAdsTCFDataModel: %s", fAdsTCFDataModel.toString())
    }

    /**
     * Works only after a successful start, because the banner JSON that
     * createBannerDataFromResponse checks is stored by onSuccess.
     */
    override fun fAdsShowTCFConsentDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        try {
            fAdsTCFDataModel.activity?.let {
                createBannerDataFromResponse(fAdsTCFDataModel)
            } ?: invokeErrorInCaseNullActivity()

        } catch (ex: Throwable) {
            handleGenericException(ex)
        }
    }

    override fun fAdsShowPreferenceCenter(fAdsTCFDataModel: FAdsTCFDataModel) {
        try {

            // A null activity is logged only; no consent callback fires.
            if (fAdsTCFDataModel.activity == null) {
                invokeErrorInCaseNullActivity()
                return
            }

            // Set before opening the preference center so onHidePreferenceCenter can tell a
            // standalone call from one opened through the banner's manage settings. Only the
            // standalone case reports a dismissal there. The flag is not set when the SDK
            // reference is null and nothing is shown.
            oTPublishersHeadlessSDK?.let { sdk ->
                isOnlyPreferenceCenterInvoked.set(true)
                // The cast throws ClassCastException for an activity that is not an
                // AppCompatActivity, and the catch below only logs it.
                sdk.showPreferenceCenterUI((fAdsTCFDataModel.activity as AppCompatActivity))
            }
        } catch (ex: Throwable) {
            FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  + fAdsShowPreferenceCenter" +
                    " error: %s", ex.localizedMessage)
        }
    }

    /**
     * Clears the stored OneTrust data in a background task. It first builds an SDK instance when
     * none is held, as after dismissDialog dropped it. A null activity does nothing.
     */
    override fun resetTCFConsent(fAdsTCFDataModel: FAdsTCFDataModel) {
        fAdsTCFDataModel.activity?.let { activity ->
            ProxyTasksManager.getInstance(activity).executeOnBackgroundThread {
                if (oTPublishersHeadlessSDK == null) {
                    oTPublishersHeadlessSDK = OTPublishersHeadlessSDK(activity)
                }
                oTPublishersHeadlessSDK?.clearOTSDKData()
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  + clearOTSDKData is ok.")
            }
        }
    }

    /**
     * Handles banner clicks from the delegate. With no SDK held, as after an outcome has already
     * closed the session, every state is only logged.
     */
    override fun onEvent(state: FAdsTCFOneTrustClickedStates) {
        oTPublishersHeadlessSDK?.let { oTPublishersHeadlessSDK ->
            when (state) {
                FAdsTCFOneTrustClickedStates.ACCEPT_ALL -> {
                    // Saves consent in the SDK with this interaction label before the shared
                    // accept path reports the result.
                    oTPublishersHeadlessSDK.saveConsent("Banner - Allow All")
                    invokeOnBannerClickedAcceptAll()
                }
                FAdsTCFOneTrustClickedStates.MANAGE_SETTINGS -> {
                    // Unlike fAdsShowPreferenceCenter, this path leaves
                    // isOnlyPreferenceCenterInvoked false, so closing a preference center opened
                    // here reports nothing from onHidePreferenceCenter.
                    activityWeakReference?.get()?.let {
                        oTPublishersHeadlessSDK.showPreferenceCenterUI(it)
                    } ?: invokeErrorInCaseNullActivity()
                }
                FAdsTCFOneTrustClickedStates.MANAGE_VENDORS -> {
                    activityWeakReference?.get()?.let {
                        // The proxy's lifecycle callback is registered before
                        // showPreferenceCenterUI so it already observes the fragments that call
                        // adds. Passing false limits it to fragments of this FragmentManager
                        // itself, not their child fragments.
                        it.supportFragmentManager.registerFragmentLifecycleCallbacks(
                            fAdsTCFOneTrustProxy.findVendorListViewAndClick(),
                            false
                        )
                        oTPublishersHeadlessSDK.showPreferenceCenterUI(it)
                    } ?: invokeErrorInCaseNullActivity()
                }
                else -> FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onEvent is empty.")
            }
        } ?: FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onEvent" +
                " error, oTPublishersHeadlessSDK is null")
    }

    /**
     * Chooses the outcome. With no SDK, or shouldShowBanner false, it sends a not-applied report.
     * With empty stored JSON it sends failure 1051. The banner is shown only when both checks
     * pass.
     */
    private fun createBannerDataFromResponse(fAdsTCFDataModel: FAdsTCFDataModel) {
        if (oTPublishersHeadlessSDK?.shouldShowBanner() == true) {
            if (FAdsTCFOneTrustStorage.getOneTrustJSONDBannerData().isNotBlankOrNotEmptyOrNotNull()) {
                showDialog(fAdsTCFDataModel)
            } else handleOneTrustJsonDataEmptyError()
        } else handleShouldShowBannerError()
    }

    /**
     * A missing or finishing activity reports failure 1050 before any fragment work, so no
     * fragment transaction runs on it.
     */
    private fun showDialog(fAdsTCFDataModel: FAdsTCFDataModel) {
        val activity = fAdsTCFDataModel.activity
        if (activity == null || activity.isFinishing) {
            handleInvalidActivity()
        } else {
            if (activity !is FragmentActivity) {
                handleInvalidFragmentActivity()
                return
            }
            val fm = activity.supportFragmentManager
            // The fixed tag lets a second call find a banner still on screen. In that case nothing
            // new is shown and only a log is written, with no callback.
            val fragment = fm.findFragmentByTag("fads_one_trust_banner_fragment")
            if (fragment != null) handleExistingFragmentError()
            else showNewBannerFragmentDialog(fm)
        }
    }

    /**
     * Builds the banner fragment, then reports the show event with the consent status at that
     * moment.
     */
    private fun showNewBannerFragmentDialog(fm: FragmentManager) {

        FAdsTCFOneTrustBannerDialogFragment.newInstance().apply {
            // Not cancelable, so back presses and outside taps do not close it; it closes through
            // dismissDialog after a choice.
            isCancelable = false
            // Stored before show so dismissDialog can reach this instance.
            dialogBannerSDK = WeakReference(this)
            show(fm, "fads_one_trust_banner_fragment")
        }.also {
            fAdsTCFOneTrustProxy.invokeCallbackTCFShowConsentScreen(
                fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                    activityWeakReference?.get(),
                    oTPublishersHeadlessSDK
                )
            )
        }
    }

    /**
     * Used when the activity is null or finishing at show time.
     */
    private fun handleInvalidActivity() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
            consentData = createFailureConsentData("1050", "Activity is null.")
        )
    }

    private fun handleInvalidFragmentActivity() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
            consentData = createFailureConsentData("1052", "Activity is not FragmentActivity")
        )
    }

    private fun handleExistingFragmentError() {
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:  + error, dialog already showing.")
    }

    /**
     * Shared failure payload: the current status from the use case plus the given code and
     * message, with isError true.
     */
    private fun createFailureConsentData(
        errorCode: String,
        errorMessage: String
    ): FAdsTCFConsentData {
        return FAdsTCFConsentData(
            consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(activityWeakReference?.get(), oTPublishersHeadlessSDK),
            tcfType = "TCF_ONETRUST",
            isError = true,
            errorCode = errorCode,
            errorMessage = errorMessage
        )
    }

    /**
     * Not treated as an error. The SDK is absent or does not want a banner, so the not-applied
     * callback fires with isError false.
     */
    private fun handleShouldShowBannerError() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusNotApplied(
            FAdsTCFConsentData(
                consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                    activityWeakReference?.get(),
                    oTPublishersHeadlessSDK
                ),
                tcfType = "TCF_ONETRUST",
                isError = false,
                errorCode = null,
                errorMessage = null
            )
        )
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: " +
                " + fAdsShowTCFConsentDialog error in shouldShowBanner")
    }

    /**
     * Fires when the SDK wants a banner but no non-blank start response JSON is stored.
     */
    private fun handleOneTrustJsonDataEmptyError() {
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
            consentData = FAdsTCFConsentData(
                consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                    activityWeakReference?.get(),
                    oTPublishersHeadlessSDK
                ),
                tcfType = "TCF_ONETRUST",
                isError = true,
                errorCode = "1051",
                errorMessage = "ResponseData from tcf is null."
            )
        )
    }

    private fun handleGenericException(ex: Throwable) {
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: " +
                " + fAdsShowTCFConsentDialog error: %s", ex.localizedMessage)
    }

    /**
     * Both checks must pass; a blank CDN location or domain stops the start.
     */
    private fun checkIsMandatoryFieldsAreValid(model: FAdsTCFDataModel): Boolean {
        return model.oneTrustCdnLocation.isNotBlankOrNotEmpty() &&
                model.oneTrustDomain.isNotBlankOrNotEmpty()
    }

    private fun resetFAdsOneTrustState() {
        dismissDialog()
        // dismissDialog also nulls this field, but if dismissDialog throws, its catch skips that
        // step. This line keeps the reset complete in that case.
        oTPublishersHeadlessSDK = null
        isOneTrustCmpSDKStartOnSuccess.set(false)
    }

    private fun invokeErrorInCaseNullActivity() {
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: " +
                " error, invokeErrorInCaseNullActivity")
    }

    /**
     * Builds the start callback. What it reports depends on the shared state at the moment the SDK
     * answers.
     */
    private fun createOTCallback() =
            object : OTCallback {
                override fun onSuccess(data: OTResponse) {
                    // A reset or timeout nulls the SDK field, so an answer that arrives while it
                    // is null is dropped without touching storage or callbacks.
                    if (oTPublishersHeadlessSDK == null) {
                        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: startSDK onSuccess after reset, ignored.")
                        return
                    }
                    // Stored for createBannerDataFromResponse, which shows the banner only when
                    // this data is non-blank.
                    FAdsTCFOneTrustStorage.setOneTrustJSONDBannerData(data.responseData)
                    fAdsTCFOneTrustProxy.setUPVendorListUI(oTPublishersHeadlessSDK)
                    isOneTrustCmpSDKStartOnSuccess.set(true)
                    // Stops the timeout guard started in startOneTrustSDK now that the SDK has
                    // answered.
                    stopTimerRequestTimeout()
                    fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnSuccess(
                        FAdsTCFConsentData(
                            consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                                activityWeakReference?.get(),
                                oTPublishersHeadlessSDK
                            ),
                            tcfType = "TCF_ONETRUST",
                            isError = false,
                            errorCode = null,
                            errorMessage = null
                        )
                    )
                    FadsProxyLogs.writeLogs(
                        "FAdsTCFCmpOneTrustSDK: startSDK onSuccess: %s",
                        data.responseData.orEmpty()
                    )
                }

                // Reports failure with the SDK's response code as text and its message passed
                // through getSafeLengthString.
                override fun onFailure(data: OTResponse) {
                    isOneTrustCmpSDKStartOnSuccess.set(false)
                    stopTimerRequestTimeout()
                    val errorCode = data.responseCode
                    // The string template turns a null message into the text "null" rather than
                    // passing null on.
                    val message = "${data.responseMessage}"
                    fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnFailure(
                        FAdsTCFConsentData(
                            consentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                                activityWeakReference?.get(),
                                oTPublishersHeadlessSDK
                            ),
                            tcfType = "TCF_ONETRUST",
                            isError = true,
                            errorCode = "$errorCode",
                            errorMessage = message.getSafeLengthString()
                        )
                    )
                    FadsProxyLogs.writeLogs(
                        "FAdsTCFCmpOneTrustSDK: " +
                                "startSDK onFailure: %s, %s",
                        "$errorCode",
                        message
                    )
                }
            }

    /**
     * Handles events from the SDK's own UI. Each banner, preference-center and vendor choice
     * closes the session and reports a fixed status; the other events only log.
     */
    private fun createOTEventListener(): OTEventListener =
        object : OTEventListener {
            override fun allSDKViewsDismissed(on: String?) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: allSDKViewsDismissed")
            }

            override fun onBannerClickedAcceptAll() {
                invokeOnBannerClickedAcceptAll()
            }

            override fun onBannerClickedRejectAll() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onBannerClickedRejectAll")
                // Closes the banner and drops the session before reporting, as every choice
                // handler in this listener does.
                dismissDialog()
                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 7,
                        tcfType = "TCF_ONETRUST",
                        isError = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onHideBanner() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onHideBanner")
            }

            // Reports only for a standalone preference center. It clears the flag so a later hide
            // does not report again.
            override fun onHidePreferenceCenter() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onHidePreferenceCenter")
                if (isOnlyPreferenceCenterInvoked.get()) {
                    isOnlyPreferenceCenterInvoked.set(false)
                    // Read before dismissDialog, which nulls the activity reference and the SDK
                    // that getConsentStatus receives.
                    val currentConsentStatus = fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                        activityWeakReference?.get(),
                        oTPublishersHeadlessSDK
                    )
                    dismissDialog()

                    fAdsTCFOneTrustProxy
                        .invokeCallbackTCFConsentStatusOnDismissed(
                            FAdsTCFConsentData(
                                consentStatus = currentConsentStatus,
                                tcfType = "TCF_ONETRUST",
                                isError = false,
                                errorCode = null,
                                errorMessage = null
                            )
                        )
                }
            }

            override fun onHideVendorList() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onHideVendorList")
            }

            override fun onPreferenceCenterAcceptAll() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onPreferenceCenterAcceptAll")
                dismissDialog()
                // Reports this outcome's fixed status after the session is dropped, like the other
                // choice handlers.
                fAdsTCFOneTrustProxy
                    .invokeCallbackTCFConsentStatusOnDismissed(
                        FAdsTCFConsentData(
                            consentStatus = 9,
                            tcfType = "TCF_ONETRUST",
                            isError = false,
                            errorCode = null,
                            errorMessage = null
                        )
                    )
            }

            override fun onPreferenceCenterConfirmChoices() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onPreferenceCenterConfirmChoices")
                dismissDialog()

                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 10,
                        tcfType = "TCF_ONETRUST",
                        isError = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onPreferenceCenterPurposeConsentChanged(purposeId: String?, status: Int) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onPreferenceCenterPurposeConsentChanged")

            }

            override fun onPreferenceCenterPurposeLegitimateInterestChanged(
                    purposeId: String?, status: Int
            ) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onPreferenceCenterPurposeLegitimateInterestChanged")

            }

            override fun onPreferenceCenterRejectAll() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onPreferenceCenterRejectAll")
                dismissDialog()

                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 8,
                        tcfType = "TCF_ONETRUST",
                        isError = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onShowBanner(data: OTUIDisplayReason?) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onShowBanner")

            }

            // Passes on the current status and the SDK's display reason; the session stays open.
            override fun onShowPreferenceCenter(data: OTUIDisplayReason?) {
                fAdsTCFOneTrustProxy
                    .invokeCallbackTCFConsentStatusOnShowPreferenceCenter(
                        fAdsTCFOneTrustConsentStatusUseCase.getConsentStatus(
                            activityWeakReference?.get(),
                            oTPublishersHeadlessSDK
                        ),
                        data
                    )
            }

            override fun onShowVendorList() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onShowVendorList")
            }

            override fun onVendorConfirmChoices() {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onVendorConfirmChoices")
                dismissDialog()

                fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
                    FAdsTCFConsentData(
                        consentStatus = 11,
                        tcfType = "TCF_ONETRUST",
                        isError = false,
                        errorCode = null,
                        errorMessage = null
                    )
                )
            }

            override fun onVendorListVendorConsentChanged(vendorId: String?, status: Int) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onVendorListVendorConsentChanged")

            }

            override fun onVendorListVendorLegitimateInterestChanged(vendorId: String?, status: Int) {
                FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onVendorListVendorLegitimateInterestChanged")
            }

        }

    /**
     * Closes the banner if it still exists, and clears the stored OneTrust fields only in that
     * case. It then drops all three references, so later calls need a new requestTCFConsentDialog.
     * If dismiss throws, the error is logged and the references stay as they were.
     */
    private fun dismissDialog() {
        try {
            dialogBannerSDK?.get()?.apply {
                dismiss()
                FAdsTCFOneTrustStorage.clearAllFields()
            }
            dialogBannerSDK = null
            activityWeakReference = null
            oTPublishersHeadlessSDK = null
        } catch (ex: Throwable) {
            FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK:" +
                    " dismissDialog error: %s", ex.localizedMessage)
        }
    }

    private fun startTimerForTimeOutRequest() {
        // The handler runs invokeProtectionInCaseTimeOut when its timer fires.
        fAdsTCFTimeHandler?.startRequest {
            invokeProtectionInCaseTimeOut()
        }
    }

    private fun stopTimerRequestTimeout() {
        fAdsTCFTimeHandler?.stopRequest()
        FadsProxyLogs.writeLogs(
            "FAdsTCFCmpOneTrustSDK: " +
                    " stop timeout protection in case loadConsentForm."
        )
    }

    /**
     * Resets the session first, so a later onSuccess finds a null SDK and is ignored. It then
     * reports the timeout with a fixed status and code.
     */
    private fun invokeProtectionInCaseTimeOut() {
        resetFAdsOneTrustState()
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnTimeOut(
            consentData = FAdsTCFConsentData(
                consentStatus = 4,
                tcfType = "TCF_ONETRUST",
                isError = true,
                errorCode = "5555",
                errorMessage = "timeout"
            )
        )
    }

    /**
     * Shared by the SDK listener's accept event and the ACCEPT_ALL click, so both close the
     * session and report the same status.
     */
    private fun invokeOnBannerClickedAcceptAll() {
        FadsProxyLogs.writeLogs("FAdsTCFCmpOneTrustSDK: onBannerClickedAcceptAll")
        dismissDialog()
        fAdsTCFOneTrustProxy.invokeCallbackTCFConsentStatusOnDismissed(
            FAdsTCFConsentData(
                consentStatus = 6,
                tcfType = "TCF_ONETRUST",
                isError = false,
                errorCode = null,
                errorMessage = null
            )
        )
    }

}
