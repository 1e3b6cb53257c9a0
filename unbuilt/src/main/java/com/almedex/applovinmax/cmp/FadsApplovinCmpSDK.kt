/*
 * Starts the AppLovin SDK and turns its consent dialog state into a FAdsApplovinMaxConsentData
 * result. fAdsConsentInitialize first sets the mediation provider and optional user id through
 * setApplovinSettings, then calls AppLovinSdk.initializeSdk. Its completion listener picks one of
 * four builders based on the reported state and the stored user consent. Each builder stores the
 * result in configConsent, passes it to the caller's function, and then passes it to the global
 * delegate, in that order.
 */
package com.almedex.applovinmax.cmp

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.almedex.applovinmax.cmp.api.FAdsApplovinMaxConsentDelegate
import com.almedex.applovinmax.cmp.api.FadsApplovinMaxCmpWrapper
import com.almedex.applovinmax.cmp.injection.CmpServiceLocator

internal class FadsApplovinCmpSDK(
    private val serviceLocator: CmpServiceLocator
) : IFadsApplovinCmpSDK {

    /**
     * Holds the latest consent result, replaced by every builder before callbacks run.
     */
    private var configConsent: FAdsApplovinMaxConsentData? = null

    /**
     * The delegate is read from the wrapper's static field at call time, and a null delegate means
     * only the caller's function is notified.
     */
    private fun callListenerCmpStatus(model: FAdsApplovinMaxConsentData) {
        val delegate: FAdsApplovinMaxConsentDelegate? = FadsApplovinMaxCmpWrapper.fAdsApplovinMaxConsentDelegate
        delegate?.FAdsConsentStatus(model)
    }

    /**
     * In the APPLIES state, the dialog is requested only when the repository reports that the user
     * has not granted consent.
     */
    private fun createCmpModelStateApplies(function: (FAdsApplovinMaxConsentData) -> Unit) {
        val data = createCmpStatusModel(
            isSuccess = true,
            isGDPRApply = true,
            shouldShowConsentDialog = !serviceLocator.cmpManagerRepository().isConsentGrantedByUser(),
            consentState = AppLovinSdkConfiguration.ConsentDialogState.APPLIES.name
        )
        configConsent = data
        function(data)
        callListenerCmpStatus(data)
    }

    /**
     * This builder is used for a state other than APPLIES or DOES_NOT_APPLY when the user has no
     * stored consent. It is the only result with isSuccess false, and it always requests the
     * dialog.
     */
    private fun createCmpModelStateInCaseError(function: (FAdsApplovinMaxConsentData) -> Unit) {
        val data = createCmpStatusModel(
            isSuccess = false,
            isGDPRApply = true,
            shouldShowConsentDialog = true,
            consentState = AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN.name
        )
        configConsent = data
        function(data)
        callListenerCmpStatus(data)
    }

    /**
     * This builder handles the same unknown state when consent was already granted, reporting
     * success with no dialog while keeping the UNKNOWN state name.
     */
    private fun createCmpModelStateInCaseV1Migration(function: (FAdsApplovinMaxConsentData) -> Unit) {
        val data = createCmpStatusModel(
            isSuccess = true,
            isGDPRApply = true,
            shouldShowConsentDialog = false,
            consentState = AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN.name
        )
        configConsent = data
        function(data)
        callListenerCmpStatus(data)
    }

    private fun createCmpModelStateNotApply(function: (FAdsApplovinMaxConsentData) -> Unit) {
        val data = createCmpStatusModel(
            isSuccess = true,
            isGDPRApply = false,
            shouldShowConsentDialog = false,
            consentState = AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY.name
        )
        configConsent = data
        function(data)
        callListenerCmpStatus(data)
    }

    /**
     * The lock is held only while the data object is constructed. Storing the result in
     * configConsent and the callbacks run outside it.
     */
    @Synchronized
    private fun createCmpStatusModel(
        isSuccess: Boolean,
        isGDPRApply: Boolean,
        shouldShowConsentDialog: Boolean,
        consentState: String
    ): FAdsApplovinMaxConsentData {
        return FAdsApplovinMaxConsentData(
            isSuccess = isSuccess,
            isGDPRApply = isGDPRApply,
            shouldShowConsentDialog = shouldShowConsentDialog,
            consentState = consentState
        )
    }

    /**
     * When the settings carry appLovinSdkSettings and a user id is given, only the instance built
     * from those settings is configured.
     */
    private fun setApplovinSettings(
        appContext: Context,
        fAdsApplovinMaxSettings: FAdsApplovinMaxSettings?,
        provider: String,
        userIdFromClient: String?
    ) {
        var isSDKAvailable = false
        with(fAdsApplovinMaxSettings) {
            this?.appLovinSdkSettings?.let {
                AppLovinSdk.getInstance(it, appContext).apply {
                    mediationProvider = provider
                    userIdFromClient?.let { client -> userIdentifier = client }
                }
                // Without a user id the default instance is configured as well
                isSDKAvailable = userIdFromClient != null
            }
        }
        // This configures the default instance when there are no settings or no user id.
        if (!isSDKAvailable) {
            AppLovinSdk.getInstance(appContext).apply {
                mediationProvider = provider
                userIdFromClient?.let { userIdentifier = it }
            }
        }
    }

    override fun fAdsConsentInitialize(
        provider: String,
        userIdFromClient: String?,
        fAdsApplovinMaxSettings: FAdsApplovinMaxSettings?,
        function: (FAdsApplovinMaxConsentData) -> Unit
    ) {
        try {
            // If there is no activity, the method returns without ever calling function.
            val activity = this.serviceLocator.activity ?: return
            val applicationContext = activity.applicationContext
            // If the application context is null, nothing is set up and function is also never
            // called.
            if (applicationContext != null) {
                setApplovinSettings(
                    appContext = applicationContext,
                    fAdsApplovinMaxSettings = fAdsApplovinMaxSettings,
                    provider = provider,
                    userIdFromClient = userIdFromClient
                )
                // The provider and user id are applied before initialization starts.
                AppLovinSdk.initializeSdk(applicationContext) {
                    Log.d("ApplovinMax[F]", "CMP, fAdsConsentInitialize is done")
                    // For example, DOES_NOT_APPLY gives isGDPRApply false with no dialog. Any
                    // state other than the two named ones falls to the consent check below.
                    when (it.consentDialogState) {
                        AppLovinSdkConfiguration.ConsentDialogState.APPLIES -> createCmpModelStateApplies(function)
                        AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY -> createCmpModelStateNotApply(function)
                        else -> {
                            if (serviceLocator.cmpManagerRepository().isConsentGrantedByUser()) {
                                createCmpModelStateInCaseV1Migration(function)
                            } else {
                                createCmpModelStateInCaseError(function)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(
                "FadsApplovinCmpSDK: ",
                e.localizedMessage ?: "fAdsConsentInitialize error."
            )
        }
    }
}
