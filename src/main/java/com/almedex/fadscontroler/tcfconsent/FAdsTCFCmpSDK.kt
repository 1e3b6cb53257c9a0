/*
 * Runs the Google User Messaging Platform consent flow in two phases and reports each outcome to
 * the delegate returned by FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate(). The first phase,
 * requestTCFConsentDialog, goes through prepareTCFConsentInfoParams to requestConsentInfoUpdate,
 * and then either to loadConsentForm or straight to a not-applied result; the second phase,
 * fAdsShowTCFConsentDialog, shows the stored form. The singleton shares its state across both
 * phases: the ConsentInformation, the loaded ConsentForm, a timer handler, a close-screen callback
 * and a timeout flag. Each asynchronous step starts the timer and both of its result callbacks
 * stop it. If the timer callback runs first, the flag blocks every later non-timeout delegate
 * callback until the next requestTCFConsentDialog clears it.
 */
package com.almedex.fadscontroler.tcfconsent

import android.app.Activity
import android.content.Context
import com.almedex.fadscontroler.FAdsDeviceManager
import com.almedex.fadscontroler.FadsProxyLogs
import com.almedex.fadscontroler.getSafeLengthString
import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentWrapper
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFObjectActivity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/**
 * FAdsTCFCmpSDK is responsible for operations with TCF Consent form and relative business logic.
 * All startup logic is inside this class.
 */
object FAdsTCFCmpSDK {


    /** Fields */
    private var consentForm: ConsentForm? = null
    /**
     * Set in prepareTCFConsentInfoParams and read later for status conversion and the "consent
     * required" check, so fAdsShowTCFConsentDialog relies on a request having run first;
     * clearTCFConsentFormData nulls it.
     */
    private var consentInformation: ConsentInformation? = null
    /**
     * Built eagerly but nulled by clearTCFConsentFormData, after which starting and stopping the
     * timer do nothing until requestTCFConsentDialog builds a new handler.
     */
    private var fAdsTCFTimeHandler: FAdsTCFTimeHandler? = FAdsTCFTimeHandler()
    /**
     * Starts as a no-op lambda. setUpCloseScreenCallback replaces it, and clearing sets it to
     * null, so every `?.invoke()` after a clear is skipped.
     */
    private var closeActivityFunction: (() -> Unit)? = { }
    /**
     * True once a timeout has fired; the success, dismissed, failure and not-applied callbacks all
     * check it and stay silent while it is set. Only resetTimeOutStateData sets it back to false.
     */
    private val isTimeOutState = AtomicBoolean()


    /** Methods */

    // Clear inside context data
    private fun clearTCFConsentFormData() {
        // Nulling the timer handler here means a stopTimerRequestTimeout call made after this
        // point has no effect, so callers stop the timer before clearing.
        consentForm = null
        consentInformation = null
        setUpCloseScreenCallback(null)
        fAdsTCFTimeHandler = null
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK invoke clearTCFConsentFormData.")
    }

    // First step, creating Consent info param
    private fun createConsentRequestParams(
        context: Activity,
        debugSettings: ConsentDebugSettings?
    ): Pair<ConsentRequestParameters, ConsentInformation> {
        val params = ConsentRequestParameters.Builder()
        // Debug settings are non-null only on the test-mode path of requestTCFConsentDialog.
        debugSettings?.let {
            params.setConsentDebugSettings(it)
        }
        // Every request marks the user as not under the age of consent.
        params.setTagForUnderAgeOfConsent(false)
        val manager = UserMessagingPlatform.getConsentInformation(context)
        return Pair(params.build(), manager)
    }

    // Consent form completed with errors state
    private fun formProcessedWithError(context: Context?, formError: FormError?) {
        // A null FormError yields code "-1" and an empty message.
        val errorCode = formError?.errorCode?.toString() ?: "-1"
        val errorMessage = formError?.message ?: ""
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF state, Consent Form Dismissed with errors: $errorCode / $errorMessage")
        // This closes the screen once, and invokeCallbackTCFConsentStatusOnDismissed closes it
        // again when no timeout has happened, so the close callback can run twice.
        closeActivityFunction?.invoke()
        val tcfConsentData = FAdsTCFConsentData(
            isRequired = false,
            isRequestCompleted = false,
            consentStatus = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                context = context,
                status = consentInformation?.consentStatus ?: -1
            ),
            hasError = true,
            errorCode = errorCode,
            errorMessage = errorMessage.getSafeLengthString()
        )
        invokeCallbackTCFConsentStatusOnDismissed(tcfConsentData)
    }

    // Callback strategy in case consent not applied
    private fun invokeCallbackTCFConsentStatusNotApplied(fAdsTCFConsentData: FAdsTCFConsentData) {
        // Same guard as the other result callbacks: once a timeout has been reported, neither the
        // close callback nor the delegate is called.
        if (isProtectionTimeOutDisabled()) {
            closeActivityFunction?.invoke()
            FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate()?.FAdsTCFConsentNotApplied(fAdsTCFConsentData) // GDPR Does not apply, result: NOT_REQUIRED
        }
    }

    // Callback closedScreen Finished.
    private fun invokeCallbackTCFConsentStatusOnDismissed(fAdsTCFConsentData: FAdsTCFConsentData) {
        if (isProtectionTimeOutDisabled()) {
            closeActivityFunction?.invoke()
            FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate()?.FAdsTCFConsentOnDismissed(fAdsTCFConsentData) // closedScreen Finished.
        }
    }

    // Callback failure
    private fun invokeCallbackTCFConsentStatusOnFailure(fAdsTCFConsentData: FAdsTCFConsentData) {
        if (isProtectionTimeOutDisabled()) {
            closeActivityFunction?.invoke()
            FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate()?.FAdsTCFConsentOnFailure(fAdsTCFConsentData) // Failure.
        }
    }

    // Callback completed successfully
    private fun invokeCallbackTCFConsentStatusOnSuccess(fAdsTCFConsentData: FAdsTCFConsentData) {
        if (isProtectionTimeOutDisabled()) {
            // Unlike the other result callbacks this one does not close the screen, because the
            // loaded form is still waiting to be shown by fAdsShowTCFConsentDialog.
            FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate()?.FAdsTCFConsentOnSuccess(fAdsTCFConsentData)
        }
    }

    // Callback in case time-out
    private fun invokeCallbackTCFConsentStatusOnTimeOut(fAdsTCFConsentData: FAdsTCFConsentData) {
        // No timeout guard here: the timeout result is always delivered, and the flag is set
        // before this runs.
        closeActivityFunction?.invoke()
        FAdsTCFConsentWrapper.getFAdsTCFConsentDelegate()?.FAdsTCFConsentOnTimeOut(fAdsTCFConsentData)
    }

    // Callback strategy in case activity null
    private fun invokeErrorInCaseNullActivity() {
        // Only logs, so the delegate gets no result when requestTCFConsentDialog receives a null
        // activity.
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK invokeErrorInCaseNullActivity error, activity is null")
    }

    /**
     * When consentInformation is null the status passed in is 0, not the -1 used elsewhere. The
     * data is built before clearTCFConsentFormData nulls consentInformation, and the close
     * callback runs before the clear, so the one inside the failure callback is then a null-safe
     * no-op.
     */
    private fun invokeErrorOnCompleteTCFFormState(context: Context?, errorCode: String, errorMessage: String) {
        closeActivityFunction?.invoke()
        val fAdsTCFConsentData = FAdsTCFConsentData(
            isRequired = false,
            isRequestCompleted = false,
            consentStatus = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                context = context,
                status = consentInformation?.consentStatus ?: 0
            ),
            hasError = true,
            errorCode = errorCode,
            errorMessage = errorMessage
        )
        clearTCFConsentFormData()
        invokeCallbackTCFConsentStatusOnFailure(fAdsTCFConsentData)
    }

    // Completed state callback in case loadConsentForm successfully completed
    private fun invokeOnConsentFormLoadSuccess(context: Context, consentStatus: Int) {
        // When consent is required the load counts as a completed request and success is reported,
        // keeping the form for display. Otherwise not-applied is reported with isRequestCompleted
        // false. Both branches convert the status captured before the load.
        if (FAdsTCFConsentStateParser.isConsentRequiredForUser(consentInformation)) {
            val fAdsTCFConsentData = FAdsTCFConsentData(
                isRequired = true,
                isRequestCompleted = true,
                consentStatus = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                    context = context,
                    status = consentStatus
                ),
                hasError = false,
                errorCode = null,
                errorMessage = null
            )
            invokeCallbackTCFConsentStatusOnSuccess(fAdsTCFConsentData)
        } else {
            val fAdsTCFConsentData = FAdsTCFConsentData(
                isRequired = true,
                isRequestCompleted = false,
                consentStatus = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                    context = context,
                    status = consentStatus
                ),
                hasError = false,
                errorCode = null,
                errorMessage = null
            )
            invokeCallbackTCFConsentStatusNotApplied(fAdsTCFConsentData)
        }
    }

    // IN case timeout
    internal fun invokeProtectionInCaseTimeOut(){
        // The flag is set before the delegate call so that any callback still in flight from the
        // UMP SDK finds it set and stays silent.
        isTimeOutState.set(true)
        // A timeout always reports the fixed status 4 with error code "5555" and message
        // "timeout".
        invokeCallbackTCFConsentStatusOnTimeOut(FAdsTCFConsentData(
            isRequired = false,
            isRequestCompleted = false,
            consentStatus = 4,
            hasError = true,
            errorCode = "5555",
            errorMessage = "timeout"
        ))
        clearTCFConsentFormData()
    }

    // Calling strategy for Queue consent available flow, calling loadConsentForm.
    private fun invokeStrategyConsentFormAvailable(activity: Activity,
                                                   consentInformationBeforeRequest: ConsentInformation) {
        // The status is read from the same ConsentInformation instance that
        // requestConsentInfoUpdate just refreshed.
        val status = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
            context = activity,
            status = consentInformationBeforeRequest.consentStatus
        )
        val formAvailable = consentInformationBeforeRequest.isConsentFormAvailable
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK TCF consent state info updated success: $status")
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK TCF consent state info updated success, isConsentFormAvailable: $formAvailable")
        try {
            // A second timer guards the form load; each of the two load callbacks stops it before
            // doing anything else.
            startTimerForTimeOutRequest()
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK start timeout protection in case loadConsentForm.")
            UserMessagingPlatform.loadConsentForm(activity,
                    { form ->
                        stopTimerRequestTimeout()
                        // Stored for the later fAdsShowTCFConsentDialog call, which treats a null
                        // form as "not required".
                        consentForm = form
                        invokeOnConsentFormLoadSuccess(activity, consentInformationBeforeRequest.consentStatus)
                    },
                    {error ->
                        stopTimerRequestTimeout()
                        val errorCode = error.errorCode.toString()
                        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF state, loadConsentForm error: $errorCode / ${error.message}")
                        val errorMessage = error.message.getSafeLengthString()
                        // A null message from getSafeLengthString becomes an empty string.
                        invokeErrorOnCompleteTCFFormState(activity, errorCode, errorMessage ?: "")
                    })
        } catch (e: Exception) {
            // This catches exceptions thrown synchronously by loadConsentForm and reports them
            // with code "-100" and an empty message.
            stopTimerRequestTimeout()
            invokeErrorOnCompleteTCFFormState(activity, "-100", "")
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK loadAvailableTCFForm error ${e.localizedMessage}")
        }
    }

    // Strategy in case consent form is not available.
    private fun invokeStrategyConsentFormIsNotAvailable(context: Context,
                                                        consentInformationBeforeRequest: ConsentInformation) {
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK TCF consent state info updated success consentFormNotAvailable.")
        // GDPR Does not apply, result: NOT_REQUIRED
        invokeCallbackTCFConsentStatusNotApplied(FAdsTCFConsentData(
            isRequired = true,
            isRequestCompleted = false,
            consentStatus = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                context = context,
                status = consentInformationBeforeRequest.consentStatus
            ),
            hasError = false,
            errorCode = null,
            errorMessage = null
        ))
    }

    // Util method. Checker state protection.
    private fun isProtectionTimeOutDisabled() = isTimeOutState.get().not()

    // Second step, creating Consent info params. Next step is "requestConsentInfoUpdate()".
    internal fun prepareTCFConsentInfoParams(context: Activity, debugSettings: ConsentDebugSettings?) {
        val requestParamsPair = createConsentRequestParams(context, debugSettings)
        val requestParams = requestParamsPair.first
        // The instance is stored before the update request so the rest of the flow reads the same
        // object that the update refreshes.
        consentInformation = requestParamsPair.second
        val status = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
                context = context,
                status = consentInformation?.consentStatus ?: -1
        )
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF status before the request: $status")
        // The second element of the pair is the very ConsentInformation just stored, so the
        // form-availability check works on the updated instance.
        requestConsentInfoUpdate(context, requestParams, requestParamsPair.second)
    }

    // Strategy request consent info. Here will be calling "Consent form is available" or "not Available".
    private fun requestConsentInfoUpdate(activity: Activity,
                                         params: ConsentRequestParameters,
                                         consentInformationBeforeRequest: ConsentInformation) {
        try {
            // The timer covers the info-update call; both the success and the error callbacks stop
            // it first.
            startTimerForTimeOutRequest()
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK start timeout protection in case requestConsentInfoUpdate.")
            consentInformationBeforeRequest.requestConsentInfoUpdate(
                    activity,
                    params,
                    {
                        stopTimerRequestTimeout()
                        // Availability is read after the update completes, which decides between
                        // loading the form and reporting not-applied at once.
                        if (consentInformationBeforeRequest.isConsentFormAvailable) {
                            invokeStrategyConsentFormAvailable(activity, consentInformationBeforeRequest)
                        } else {
                            invokeStrategyConsentFormIsNotAvailable(activity, consentInformationBeforeRequest)
                        }
                    },
                    { error ->
                        stopTimerRequestTimeout()
                        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK TCF consent state info updated with error :${error.errorCode} / ${error.message}")
                        val errorCode = error.errorCode.toString()
                        val errorMessage = error.message.getSafeLengthString()
                        invokeErrorOnCompleteTCFFormState(activity, errorCode, errorMessage ?: "")
                    }
            )
        } catch (e: Exception) {
            stopTimerRequestTimeout()
            val errorMessage = e.localizedMessage.getSafeLengthString()
            // Synchronous exceptions from the update call are reported with code "1111" and the
            // shortened exception message.
            invokeErrorOnCompleteTCFFormState(activity, "1111", errorMessage ?: "")
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK updateTCFStatus error ${e.localizedMessage}")
        }
    }

    // Setter default state
    private fun resetTimeOutStateData() {
        // Called at the start of every requestTCFConsentDialog so that a timeout from an earlier
        // request does not silence this one.
        isTimeOutState.set(false)
    }

    private fun startTimerForTimeOutRequest() {
        // The lambda routes into invokeProtectionInCaseTimeOut; when the handler is null no timer
        // is started.
        fAdsTCFTimeHandler?.startRequest {
            invokeProtectionInCaseTimeOut()
        }
    }

    private fun stopTimerRequestTimeout() {
        fAdsTCFTimeHandler?.stopRequest()
        // The same log text is written whichever step's timer is stopped.
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK stop timeout protection in case loadConsentForm.")
    }

    private fun strategyInCaseEmptyContextOrTCFnotRequired(
        fAdsTCFObjectActivity: FAdsTCFObjectActivity
    ) {
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF state, Consent Form is null: ${consentForm == null}")
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF state, Activity is null: ${fAdsTCFObjectActivity.activity == null}")
        // With no consentInformation the parser receives -1. The result feeds both the log line
        // and the reported status.
        val can = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
            context = fAdsTCFObjectActivity.activity,
            status = consentInformation?.consentStatus ?: -1
        )
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF state, Consent Information Status is: $can")
        // Carries code "4444" while hasError is false, which tells this path apart from the other
        // not-applied results.
        val fAdsTCFConsentData = FAdsTCFConsentData(
            isRequired = true,
            isRequestCompleted = false,
            consentStatus = can,
            hasError = false,
            errorCode = "4444",
            errorMessage = null
        )
        // The callback runs before clearTCFConsentFormData, so the close function is still set
        // when it is invoked.
        invokeCallbackTCFConsentStatusNotApplied(fAdsTCFConsentData)
        clearTCFConsentFormData()
    }

    private fun strategyInCaseTCFProcessedWithoutErrors(context: Context?) {
        // Reads the status after the form is dismissed, so it reflects the user's choice; -1 is
        // used if the info was cleared.
        val canResultCallback = FAdsTCFConsentStateParser.convertConsentInformationToConsentStatus(
            context = context,
            status = consentInformation?.consentStatus ?: -1
        )
        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK Current TCF state, Consent Form Dismissed without errors: $canResultCallback")
        // Reported as dismissed, not as success, and the state is cleared only after the delegate
        // call.
        invokeCallbackTCFConsentStatusOnDismissed(FAdsTCFConsentData(
            isRequired = true,
            isRequestCompleted = false,
            consentStatus = canResultCallback,
            hasError = false,
            errorCode = null,
            errorMessage = null
        ))
        clearTCFConsentFormData()
    }

    /** Public methods */

    /**
     * Reset TCF Consent form data.
     */
    fun clearTCFConsentScreenData() {
        try {
            // The timer is stopped before clearing, because clearing nulls the handler and a stop
            // call afterward would do nothing.
            stopTimerRequestTimeout()
            clearTCFConsentFormData()
        } catch (e: Exception) {
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK resetTCFConsent error ${e.localizedMessage}")
        }
    }

    /**
     * Method to show consent form if required.
     */
    fun fAdsShowTCFConsentDialog(fAdsTCFObjectActivity: FAdsTCFObjectActivity) {
        try {
            // Any one of the three conditions sends the flow to the not-applied result instead of
            // showing a form, for example when this is called before a request has loaded a form.
            if (fAdsTCFObjectActivity.activity == null ||
                !FAdsTCFConsentStateParser.isConsentRequiredForUser(consentInformation) ||
                consentForm == null
            ) {
                strategyInCaseEmptyContextOrTCFnotRequired(fAdsTCFObjectActivity)
            } else {
                // A local copy keeps the form reference that show() uses unchanged if a callback
                // clears the shared field.
                val form = consentForm
                form?.show(fAdsTCFObjectActivity.activity) { formError ->
                    if (FAdsTCFConsentStateParser.isFormProcessedCorrectly(formError)) {
                        strategyInCaseTCFProcessedWithoutErrors(fAdsTCFObjectActivity.activity)
                    } else {
                        formProcessedWithError(fAdsTCFObjectActivity.activity, formError)
                        // State is cleared only after the error result has been delivered.
                        clearTCFConsentFormData()
                    }
                }
            }
        } catch (e: Exception) {
            // An exception here only closes the screen and logs; the delegate receives no result.
            closeActivityFunction?.invoke()
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK showTCFForm error ${e.localizedMessage}")
        }
    }

    /**
     * Perform TCF form request flow.
     */
    fun requestTCFConsentDialog(
        fAdsTCFObjectActivity: FAdsTCFObjectActivity,
        isTestModeEnabled: Boolean
    ) {
        try {
            // The flag is reset before anything else so that the guarded callbacks of this request
            // can fire.
            resetTimeOutStateData()
            // The handler is rebuilt when an earlier clear nulled it; without this, no timeout
            // protection would run.
            if (fAdsTCFTimeHandler == null) {
                fAdsTCFTimeHandler = FAdsTCFTimeHandler()
            }
            val activity = fAdsTCFObjectActivity.activity
            if (activity == null) {
                invokeErrorInCaseNullActivity()
            } else {
                if (isTestModeEnabled) {
                    // In test mode the request starts only inside this callback, after the device
                    // id is ready, and the debug settings force the EEA geography for that hashed
                    // id.
                    FAdsDeviceManager.createAdvertisingIdOnlyForTestMode(activity) {
                        FadsProxyLogs.writeLogs("FAdsTCFCmpSDK _____!!!!____ATTENTION, test mode is enabled! :$it  _____!!!!____")
                        val debugSettings = ConsentDebugSettings.Builder(activity)
                            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                            .addTestDeviceHashedId(it)
                            .build()
                        prepareTCFConsentInfoParams(activity, debugSettings)
                    }
                } else {
                    prepareTCFConsentInfoParams(activity, null)
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting the request are reported with code "2222" and an
            // empty message.
            invokeErrorOnCompleteTCFFormState(fAdsTCFObjectActivity.activity, "2222", "")
            FadsProxyLogs.writeLogs("FAdsTCFCmpSDK ${e.localizedMessage ?: "fAdsConsentInitialize error."}")
        }
    }

    /**
     * Setter for the internal consent screen closure callback.
     * For internal SDK use only.
     */
    fun setUpCloseScreenCallback(closeFunction: (() -> Unit)?) {
        // A null value turns off screen closing until a new callback is set, and
        // clearTCFConsentFormData passes null here.
        closeActivityFunction = closeFunction
    }
}
