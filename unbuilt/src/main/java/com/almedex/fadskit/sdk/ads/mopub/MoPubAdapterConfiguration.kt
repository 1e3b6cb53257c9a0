/*
 * Connects the MoPub SDK to the Fads mediation layer. initializeNetwork reads the adUnitId from
 * the configuration map, builds a SdkConfiguration and starts MoPub with this object as its
 * SdkInitializationListener. onInitializationFinished then reports back through the listener
 * stored earlier. The companion's grantMopubConsent applies the GDPR settings from FadsSdk to
 * MoPub's personal information manager, and it can be called on its own, without initializeNetwork
 * having run. Errors on either path are logged rather than thrown.
 */
package com.almedex.fadskit.sdk.ads.mopub

import android.content.Context
import com.almedex.fadskit.b.f.FadsSdk
import com.almedex.fadskit.sdk.baseadapters.FadsBaseAdapterConfiguration
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.logs.FadsLogger
import com.almedex.fadskit.sdk.logs.LogMessages
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog

class MoPubAdapterConfiguration : FadsBaseAdapterConfiguration(), SdkInitializationListener {

    override val networkSdkVersion: String = "5.17.0"

    /**
     * Set by initializeNetwork and read only in onInitializationFinished, so initialization must
     * go through initializeNetwork before MoPub calls back.
     */
    private var listenerFads: FadsOnNetworkInitializationFinishedListener? = null

    companion object {

        fun grantMopubConsent() {
            try {
                FadsSdk.instance()?.run {
                    MoPub.getPersonalInformationManager()
                        ?.let { personalInfoManager ->

                            if (settings().isEnabled("fAdsKitSetGDPRisApply")) {
                                val status = if (settings().isEnabled("fAdsKitSetGDPRisConsented")) {
                                    // да
                                    personalInfoManager.grantConsent()
                                    "MoPub grantConsent KEY_GDPR_IS_CONSENTED true: %s"
                                } else {
                                    //нет
                                    personalInfoManager.revokeConsent()
                                    "MoPub revokeConsent KEY_GDPR_IS_CONSENTED false: %s"
                                }

                                FadsLogger.log(
                                    status,
                                    personalInfoManager.personalInfoConsentStatus
                                )
                            }
                        }

                }
            } catch (e: Exception) {
                FadsLogger.log("Error init %s", e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                FadsLogger.log("Error init %s", e.localizedMessage)
            }
        }
    }

    override fun initializeNetwork(
        context: Context,
        configuration: Map<String, String>?,
        listenerFads: FadsOnNetworkInitializationFinishedListener
    ) {
        this.listenerFads = listenerFads
        var adUnitId: String? = null
        val logEnabled = FadsSdk.instance()?.settings()?.isLogEnabled() ?: false

        try {
            configuration?.let {
                // getValue throws when the key is missing; that is caught below and leaves
                // adUnitId null.
                adUnitId = it.getValue("adUnitId")
            }
        } catch (e: Exception) {
            FadsLogger.log(LogMessages.ADAPTER_CONFIGURATION_ERROR.getText() + e.localizedMessage)
        }

        // A missing adUnitId is reported to the listener with the error text, and no MoPub
        // initialization is attempted.
        if (adUnitId == null) {
            listenerFads.onNetworkInitializationFinished(
                MoPubAdapterConfiguration::class.java,
                LogMessages.ADAPTER_CONFIGURATION_ERROR.getText()
            )
        }

        adUnitId?.let { adUnitIdVal ->
            val sdkConfiguration = SdkConfiguration.Builder(adUnitIdVal, false)
                .withLogLevel(if (logEnabled) MoPubLog.LogLevel.DEBUG else MoPubLog.LogLevel.NONE)
                .withLegitimateInterestAllowed(true)
                .build()
            try {
                // Passing this registers onInitializationFinished as MoPub's completion callback.
                MoPub.initializeSdk(context, sdkConfiguration, this)
            } catch (e: Exception) {
                FadsLogger.log("Error init %s", adUnitIdVal)
            }
        }
    }

    override fun onInitializationFinished() {
        listenerFads?.let {
            it.onNetworkInitializationFinished(
                MoPubAdapterConfiguration::class.java,
                LogMessages.ADAPTER_CONFIGURATION.getText()
            )
        }
    }

    override fun getBidding(context: Context): String? {
        return null
    }
}
