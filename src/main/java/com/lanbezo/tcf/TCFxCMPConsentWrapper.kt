/*
 * Exposes static entry points through which callers drive the xCMP consent SDK via an ITCFCmpSDK
 * controller. On first access the object checks, without loading it, whether the xCMP class
 * exists. Only then does it create the controller and wire in the Unity plugin's delegate;
 * otherwise every controller call is a no-op and GetGoogleConsentMode returns a default. Dialog
 * requests and delegate changes are posted to the main thread through a lazily created Handler,
 * while reset and Google consent mode run on the caller's thread.
 */
package com.lanbezo.tcf

import android.app.Activity
import android.os.Handler
import android.os.Looper

object TCFxCMPConsentWrapper {
    @Volatile
    private var tcfCmpSDKController: ITCFCmpSDK? = null

    @Volatile
    private var handler: Handler? = null

    @Volatile
    private var consentDelegate: TCFConsentDelegate? = null

    @JvmStatic
    fun setConsentDelegate(consentDelegate: TCFConsentDelegate?) {
        this.consentDelegate = consentDelegate
    }

    @JvmStatic
    fun getFAdsTCFConsentDelegate(): TCFConsentDelegate? {
        return consentDelegate
    }

    @JvmStatic
    fun FAdsConsentSetDelegate(delegate: TCFConsentDelegate?) {
        // Unlike setConsentDelegate, the change takes effect only when the main thread runs the
        // posted action.
        runOnUiThread {
            setConsentDelegate(delegate)
        }
    }

    @JvmStatic
    @Synchronized
    fun RequestTCFConsentDialog(
        activity: Activity,
        isTestModeEnabled: Boolean,
        abTestName: String,
        abTestGroup: String,
        store: String
    ) {
        runOnUiThread {
            // Stores the TasksManager synchronously before the request can produce callbacks, and
            // returns at once when the bridge is already ready.
            TCFUnityPlugin.unityInitialize(activity)

            tcfCmpSDKController?.requestTCFConsentDialog(
                TCFDataModel.Builder()
                    .activity(activity)
                    .setUpIsTestModeEnabled(isTestModeEnabled)
                    .xCmpAbTestName(abTestName)
                    .xCmpAbTestGroup(abTestGroup)
                    .store(store)
                    .build()
            )
        }
    }

    @JvmStatic
    @Synchronized
    fun ShowTCFConsentDialog(activity: Activity) {
        runOnUiThread {
            tcfCmpSDKController?.showTCFConsentDialog(
                TCFDataModel.Builder().activity(activity).build()
            )
        }
    }

    @JvmStatic
    @Synchronized
    fun ShowPreferenceCenter(activity: Activity) {
        runOnUiThread {
            tcfCmpSDKController?.showPreferenceCenter(
                TCFDataModel.Builder().activity(activity).build()
            )
        }
    }

    @JvmStatic
    @Synchronized
    fun ResetTCFConsentState(activity: Activity) {
        tcfCmpSDKController?.resetTCFConsent(TCFDataModel.Builder().activity(activity).build())
    }

    @JvmStatic
    @Synchronized
    fun GetGoogleConsentMode(activity: Activity): TCFGoogleConsentMode {
        val googleConsentMode = tcfCmpSDKController?.googleConsentMode(
            TCFDataModel.Builder().activity(activity).build()
        )
        return googleConsentMode ?: TCFGoogleConsentMode()
    }

    /**
     * Declared after the null field initializers, so the controller and delegate it sets are not
     * overwritten by them.
     */
    init {
        initWrapperClass()
    }

    private fun initWrapperClass() {
        if (tcfCmpSDKController == null) {
            initTCFxCMPSDKifClassExist()
        }
    }

    private fun initTCFxCMPSDKifClassExist() {
        // Class.forName with initialize false checks presence without running static initializers;
        // a missing class, or an error constructing TCFxCMPSDK, is caught and leaves the
        // controller null.
        try {
            // Only set up the controller when the xCMP SDK is on the classpath
            Class.forName(
                "com.dalmelio.xcmp.domain.ConsentInformation",
                false,
                TCFxCMPConsentWrapper::class.java.classLoader
            )
            tcfCmpSDKController = TCFxCMPSDK()
            setConsentDelegate(TCFUnityPlugin.FAdsTCFConsentDelegate)
        } catch (throwable: Throwable) {
            TCFLogs.writeLogs("[TCF] Init TCF xCMP SDK, error: ${throwable.localizedMessage}")
        }
    }

    @JvmStatic
    @Synchronized
    fun runOnUiThread(action: () -> Unit) {
        // @Synchronized serialises only the posting and the lazy Handler creation; the action
        // itself runs later on the main looper.
        handlerInstance().post(action)
    }

    private fun handlerInstance(): Handler {
        return handler ?: Handler(Looper.getMainLooper()).also { handler = it }
    }
}
