/*
 * Connects a Flutter method channel to `XCmpSDK` so Dart code can run the consent flow on Android.
 * `onMethodCall` answers most calls at once with 0. The real outcome comes later, when this class
 * calls back on the same channel: `XcmpTCFCompleted` for the request-and-load flow, and
 * `XcmpTCFDismissed` for showing, resetting, the preference center and query failures. Two fields
 * are shared between calls. `activity` is set and cleared by the ActivityAware callbacks, and
 * `consentDialog` is stored when a form loads. `requestTcfConsentDialog` must therefore finish
 * loading a form before `showTcfConsentDialog` can work.
 */
package com.dalmelio.xcmp.flutter

import android.app.Activity
import com.dalmelio.xcmp.XCmpSDK
import com.dalmelio.xcmp.data.ConsentRequestParameters
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.data.state.remote.Store
import com.dalmelio.xcmp.domain.ConsentInformation
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class XcmpPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Assigned in `onAttachedToEngine`. Every `send*` helper calls `invokeMethod` on it, so
     * sending before the plugin is attached throws `UninitializedPropertyAccessException`.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null while no activity is attached. Each handler checks it and sends an "activity is null"
     * error instead of calling the SDK.
     */
    private var activity: Activity? = null
    /**
     * Written by `onConsentFormLoaded` and read by `showTcfConsentDialog`. It is cleared only
     * after a dismissal without error, so after a failed dismissal the same dialog can be shown
     * again.
     */
    private var consentDialog: ConsentDialog? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must use this exact channel name for calls to reach this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "app.xcmp/channel")
        channel.setMethodCallHandler(this)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This only stops incoming calls; the `channel` field stays assigned.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * During a configuration change, calls that arrive before reattachment get the "activity is
     * null" error codes.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * `result.success(0)` is sent right after the action starts, not after it finishes. Dart must
     * listen for the `XcmpTCF*` callbacks for the outcome. `initialize` does nothing here apart
     * from replying, and unknown method names get `notImplemented`.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> result.success(0)
            "requestTcfConsentDialog" -> {
                requestTcfConsentDialog(call)
                result.success(0)
            }
            "resetTcfConsentState" -> {
                resetTcfConsentState()
                result.success(0)
            }
            "showTcfConsentDialog" -> {
                showTcfConsentDialog()
                result.success(0)
            }
            "showPreferenceCenter" -> {
                showPreferenceCenter()
                result.success(0)
            }
            "getUserRegion" -> result.success(getUserRegion())
            "getGoogleConsentMode" -> result.success(getGoogleConsentMode())
            else -> result.notImplemented()
        }
    }

    /**
     * Serialises the four consent categories into a JSON string using each status's `toValue()`.
     * On failure it returns an empty string and also sends an `XcmpTCFDismissed` error. The
     * `return` inside `let` leaves the function directly with the JSON text.
     */
    private fun getGoogleConsentMode(): String {
        return try {
            activity?.let {
                val consentType = XCmpSDK.consentInfo(it).googleConsentMode().getConsentType()
                return JSONObject().apply {
                    put("adStorage", consentType.adStorage.toValue())
                    put("adPersonalization", consentType.adPersonalization.toValue())
                    put("adUserData", consentType.adUserData.toValue())
                    put("analyticsStorage", consentType.analyticsStorage.toValue())
                }.toString()
            } ?: run {
                // Codes 5031 and 5032 are the same ones `resetTcfConsentState` sends, so the code
                // alone does not show which call failed.
                sendTCFDismissedError(5032, "activity is null")
                ""
            }
        } catch (e: Exception) {
            sendTCFDismissedError(5031, e.localizedMessage ?: "getGoogleConsentMode exception")
            ""
        }
    }

    /**
     * Returns the region status as an `Int`, or -1 when there is no activity (5042) or the SDK
     * throws (5041).
     */
    private fun getUserRegion(): Int {
        return try {
            activity?.let {
                XCmpSDK.consentInfo(it).userRegion().getRegionStatus().toValue()
            } ?: run {
                sendTCFDismissedError(5042, "activity is null")
                -1
            }
        } catch (e: Exception) {
            sendTCFDismissedError(5041, e.localizedMessage ?: "getUserRegion exception")
            -1
        }
    }

    /**
     * Without an activity, `consentStatus` falls back to 0 and `cmpUserId` is null.
     * `JSONObject.put` with a null value removes the key, so `cmpUserId` is then absent from the
     * payload.
     */
    private fun sendTCFDismissedError(errorCode: Int, errorMessage: String?) {
        val consentInformation = activity?.let { XCmpSDK.consentInfo(it) }
        val payload = JSONObject().apply {
            put("consentStatus", consentInformation?.extendedConsentStatus() ?: 0)
            put("isError", true)
            put("errorCode", errorCode)
            put("errorMessage", errorMessage)
            put("cmpUserId", consentInformation?.cmpUserId())
        }
        channel.invokeMethod("XcmpTCFDismissed", payload.toString())
    }

    /**
     * Sends the same payload shape as the error variant, but with `isError` false and no
     * `errorCode` or `errorMessage`.
     */
    private fun sendTCFDismissed() {
        val consentInformation = activity?.let { XCmpSDK.consentInfo(it) }
        val payload = JSONObject().apply {
            put("consentStatus", consentInformation?.extendedConsentStatus() ?: 0)
            put("isError", false)
            put("cmpUserId", consentInformation?.cmpUserId())
        }
        channel.invokeMethod("XcmpTCFDismissed", payload.toString())
    }

    /**
     * Mirrors `sendTCFDismissedError` but targets `XcmpTCFCompleted`, the event for the
     * request-and-load flow.
     */
    private fun sendTCFCompletedError(errorCode: Int, errorMessage: String?) {
        val consentInformation = activity?.let { XCmpSDK.consentInfo(it) }
        val payload = JSONObject().apply {
            put("consentStatus", consentInformation?.extendedConsentStatus() ?: 0)
            put("isError", true)
            put("errorCode", errorCode)
            put("errorMessage", errorMessage)
            put("cmpUserId", consentInformation?.cmpUserId())
        }
        channel.invokeMethod("XcmpTCFCompleted", payload.toString())
    }

    /**
     * Reports a successful request-and-load outcome, including the case where no form was needed.
     */
    private fun sendTCFCompleted() {
        val consentInformation = activity?.let { XCmpSDK.consentInfo(it) }
        val payload = JSONObject().apply {
            put("consentStatus", consentInformation?.extendedConsentStatus() ?: 0)
            put("isError", false)
            put("cmpUserId", consentInformation?.cmpUserId())
        }
        channel.invokeMethod("XcmpTCFCompleted", payload.toString())
    }

    /**
     * Sets the store, builds the request parameters and requests consent info. Success continues
     * to `showConsentFormIfAvailable` and failure goes to `onConsentInfoError`, so every outcome
     * ends in an `XcmpTCFCompleted` event.
     */
    private fun requestTcfConsentDialog(call: MethodCall) {
        try {
            activity?.let {

                XCmpSDK.setStore(
                    run {
                        // The argument is trimmed and matched case-insensitively against enum
                        // names, not `value()` strings. For example, " amazon " gives AMAZON,
                        // while "amazon-app-store", an unknown name or a missing value falls back
                        // to GOOGLE.
                        val storeNameOrNull: String? =
                            call.argument<String?>("store")?.trim()

                        Store.entries.firstOrNull {
                            storeNameOrNull != null && it.name.equals(storeNameOrNull, ignoreCase = true)
                        } ?: Store.GOOGLE
                    }
                )

                // All arguments are optional. `true == isTestModeEnabled` turns null into false,
                // and the language and A/B test values are passed through even when null.
                val isTestModeEnabled: Boolean? = call.argument<Boolean?>("isTestModeEnabled")
                val language: String? = call.argument<String?>("language")
                val abTestName: String? = call.argument<String?>("xCmpAbTestName")
                val abTestGroup: String? = call.argument<String?>("xCmpAbTestGroup")
                val params = ConsentRequestParameters.Builder()
                    .setLogEnabled(true == isTestModeEnabled)
                    .setLanguage(language)
                    .setAbTestInfo(abTestName, abTestGroup)
                    .build()
                // The success lambda takes no parameter, so the `it` used inside it is this
                // `let`'s activity, captured when the request is made.
                val consentInformation = XCmpSDK.consentInfo(it)
                consentInformation.requestConsentInfo(
                    it, params,
                    {
                        showConsentFormIfAvailable(consentInformation, it)
                    },
                    { formError ->
                        onConsentInfoError(formError)
                    })
            } ?: run {
                sendTCFCompletedError(5006, "activity is null")
            }
        } catch (e: Exception) {
            // Only exceptions thrown synchronously arrive here as 5003. Failures reported by the
            // SDK arrive through `onConsentInfoError` with the SDK's own code.
            sendTCFCompletedError(5003, e.localizedMessage ?: "requestTcfConsentDialog exception")
        }
    }

    /**
     * Needs a `consentDialog` stored by an earlier successful form load. Without one it sends
     * 5017, and without an activity it sends 5016.
     */
    private fun showTcfConsentDialog() {
        try {
            activity?.let { act ->
                consentDialog?.show(act, { formError ->
                    onConsentDialogDismissed(formError)
                }) ?: run {
                    sendTCFDismissedError(5017, "consentDialog is null")
                }
            } ?: run {
                sendTCFDismissedError(5016, "activity is null")
            }
        } catch (e: Exception) {
            sendTCFDismissedError(5013, e.localizedMessage ?: "showTcfConsentDialog exception")
        }
    }

    /**
     * An error keeps the dialog so it can be shown again. A clean dismissal reports success and
     * clears it, so the next show needs a new `requestTcfConsentDialog`.
     */
    private fun onConsentDialogDismissed(formError: FormError?) {
        formError?.let { sendTCFDismissedError(it.errorCode, it.message) }
            ?: run {
                sendTCFDismissed()
                consentDialog = null
            }
    }

    /**
     * The close callback does nothing. Only the dismiss callback sends an event, either an error
     * or a plain dismissal.
     */
    private fun showPreferenceCenter() {
        try {
            activity?.let {
                XCmpSDK.showPreferenceCenter(
                    it, {
                        onPreferenceCenterClosed()
                    },
                    { formError ->
                        onPreferenceCenterDismissed(formError)
                    }
                )
            } ?: run {
                sendTCFDismissedError(5022, "activity is null")
            }
        } catch (e: Exception) {
            sendTCFDismissedError(5021, e.localizedMessage ?: "showPreferenceCenter exception")
        }
    }

    private fun onPreferenceCenterClosed() {
        // do nothing.
    }

    private fun onPreferenceCenterDismissed(formError: FormError?) {
        // A null `formError` means a normal dismissal and produces the event without an error.
        formError?.let { sendTCFDismissedError(it.errorCode, it.message) } ?: run { sendTCFDismissed() }
    }

    /**
     * The dismissed event is sent right after `reset()`, so its `consentStatus` and `cmpUserId`
     * reflect the state after the reset.
     */
    private fun resetTcfConsentState() {
        try {
            activity?.let {
                val consentInformation = XCmpSDK.consentInfo(it)
                consentInformation.reset()
                sendTCFDismissed()
            } ?: run {
                sendTCFDismissedError(5032, "activity is null")
            }
        } catch (e: Exception) {
            sendTCFDismissedError(5031, e.localizedMessage ?: "resetTcfConsentState exception")
        }
    }

    private fun onConsentInfoError(formError: FormError) {
        // Passes the SDK's own error code and message through unchanged.
        sendTCFCompletedError(formError.errorCode, formError.message)
    }

    /**
     * When no form is available, the flow completes at once without an error and `consentDialog`
     * keeps its previous value.
     */
    private fun showConsentFormIfAvailable(
        consentInformation: ConsentInformation,
        activity: Activity
    ) {
        if (consentInformation.isConsentFormAvailable()) {
            try {
                XCmpSDK.loadConsentForm(
                    activity,
                    {
                        onConsentFormLoaded(it)
                    },
                    consentFormLoadFailureListener = { formError ->
                        onConsentFormLoadError(formError)
                    }
                )
            } catch (e: Exception) {
                // The exception's message is dropped, and Dart receives code 5005 with an empty
                // message.
                sendTCFCompletedError(5005, "")
            }
        } else {
            sendTCFCompleted()
        }
    }

    private fun onConsentFormLoaded(consentDialog: ConsentDialog) {
        // The dialog is stored before the completed event is sent, so a Dart handler that reacts
        // to `XcmpTCFCompleted` by calling `showTcfConsentDialog` finds it.
        this.consentDialog = consentDialog
        sendTCFCompleted()
    }

    private fun onConsentFormLoadError(formError: FormError) {
        // Load failures from the SDK are reported as completed-with-error events that carry the
        // SDK's code.
        sendTCFCompletedError(formError.errorCode, formError.message)
    }

}
